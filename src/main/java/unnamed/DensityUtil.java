/*
 * Converts dp to pixels with the system display density. It also reports whether a package is
 * installed by asking the package manager.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.galravia.voice.VoiceApplication;

/**
 * Density conversion and installed-app checks.
 */
public class DensityUtil {

    public static String storePackageName = "com.android.vending";

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws matters.
            VoiceApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
