/*
 * Returns the activity's back-invoked dispatcher from a separate class, which MainActivity reaches
 * only behind its API 33 check.
 */
package com.nornerix.cinema;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

// Only called on API 33 or newer.
final class BackDispatcherHelper {
    private BackDispatcherHelper() {
    }

    static OnBackInvokedDispatcher backDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
