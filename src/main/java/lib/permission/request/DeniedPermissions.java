/*
 * A list of refused permission names, copied from the given collection; only this package can
 * create one.
 */
package lib.permission.request;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The permissions of a request that the user refused.
 */
public class DeniedPermissions extends ArrayList<String> {
    DeniedPermissions(Collection<String> permissions) {
        super(permissions);
    }
}
