/*
 * Declares no members; implementing it adds no methods to a class.
 */
package com.elvator.rmbread;

public interface Marker {
}
