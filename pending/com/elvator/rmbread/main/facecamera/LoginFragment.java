package com.elvator.rmbread.main.facecamera;

import com.elvator.support.ui.CommonListActivity;

/**
 * Placeholder so that OcrSettings builds before the "Account" issue brings the real LoginFragment
 * into the build. The real class, once built, replaces this one; then delete this file.
 */
public class LoginFragment {
    public LoginFragment(CommonListActivity parent) {
    }
}
