package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Launches, installs and looks up other apps by package name.
 */
public class PackageUtils {

    private static Intent installIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /** A null className launches the package's launcher activity. */
    public static void launchActivity(Activity activity, String packageName, String className) {
        activity.startActivity(className == null
                ? activity.getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent().setClassName(packageName, className));
    }

    public static void openInstallPage(Activity activity, String packageName) {
        activity.startActivity(installIntent(packageName));
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /** The package with its activities, or null when it is not installed. */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A store app can take the install intent. */
    public static boolean canInstall(Context context) {
        return installIntent(context.getPackageName()).resolveActivity(context.getPackageManager()) != null;
    }
}
