/*
 * Hides the status bar with the full-screen window flag and fixes the orientation; both touch only
 * the given activity, so each screen that needs them calls this itself.
 */
package elvetia.gamebox;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * Shows the activity full screen, in portrait when vertical and in landscape otherwise.
     */
    public static void setFullScreen(Activity activity, boolean vertical) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(vertical ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
