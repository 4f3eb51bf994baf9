/*
 * Swaps the next activity transition for the platform's fade animations; a context that is not an
 * Activity is silently ignored.
 */
package common.ui.activity.util;

import android.app.Activity;
import android.content.Context;

public class ActivityStarter {

    /**
     * The transition after a screen is started or closed: a cross-fade, where the context is an
     * activity.
     */
    public static void afterStart(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
