/*
 * Builds plain-text error reports. The header holds the app name and version, the device maker and
 * model, and the Android release, codename and API level, with a rooted mark; the error text or a
 * stack trace follows. buildExceptionReport renders the throwable's trace and passes it through
 * buildReport. The rooted mark comes from checking a fixed list of su binary paths.
 */
package app.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.os.impl.EnvironmentData;

import com.ubiris.twdcompass.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/** Texts of error reports and the app's title. */
public class ReportHelper {
    /**
     * If any one of these exists as a file, the report marks the device as rooted.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su"
    };

    /** App name and version. */
    public static String getAppTitle(Context context) {
        String title = context.getString(R.string.app_name);
        try {
            return title + " " + context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Falls back to the bare app name if the package lookup fails.
            return title;
        }
    }

    /** App version, device, OS and the error text. */
    public static String buildReport(Context context, String error) {
        EnvironmentData.OsData os = EnvironmentData.create(
                Build.VERSION.RELEASE, Build.VERSION.CODENAME, isRooted());
        return getAppTitle(context) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "OS: Android " + os.getOsRelease() + " (" + os.getOsCodeName()
                + ", API " + Build.VERSION.SDK_INT + (os.isRooted() ? ", rooted" : "") + ")\n\n"
                + error;
    }

    /** The report with the stack trace as its error text. */
    public static String buildExceptionReport(Context context, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        return buildReport(context, trace.toString());
    }

    /** A TM2 easting or northing in whole metres. */
    public static String formatCoordinate(double metres) {
        // Math.round rounds halves up, so 250123.5 becomes "250124" and -0.5 becomes "0".
        return Long.toString(Math.round(metres));
    }

    private static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
