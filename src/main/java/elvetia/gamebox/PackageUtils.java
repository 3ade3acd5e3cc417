/*
 * Reads PackageManager data for this app or another package and turns failures into fallbacks:
 * null package info when the package isn't installed, -1 for a version code and an empty string
 * for a version name.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public class PackageUtils {
    public static int getVersionCode(@NonNull final Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    public static String getVersionName(@NonNull final Context context) {
        try {
            final PackageInfo info = getPackageInfo(context, context.getPackageName());
            return info == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any exception, not only a missing package, yields -1.
     */
    public static int getPackageVersionCode(@NonNull final Context context, @NonNull final String appPackage) {
        try {
            final PackageInfo info = getPackageInfo(context, appPackage);
            return info == null ? -1 : info.versionCode;
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 asks for the basic package info alone, which is all the version getters
            // need.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
