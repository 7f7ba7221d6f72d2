package com.elvator.support.net;

/**
 * Marks a dialog that stands for a request in progress: it is shown while the request runs and
 * speaks what is going on when touched.
 */
public interface IRC {
}
