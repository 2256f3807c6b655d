package kr.pelvara.common.extensions;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Looks for signs of an su binary, caching the outcome in preferences under "rooting.device".
 */
public class RootDetector {
    private static final String externalStorageDir;
    private static final String[] suPaths;

    public static boolean isRooted() {
        // A cached negative result skips the check.
        if (!PrefUtils.getBoolean("rooting.device", true)) {
            return false;
        }
        try {
            Runtime.getRuntime().exec("su");
            // A successful exec returns early and nothing is written to preferences.
            return true;
        } catch (Exception e) {
            boolean rooted = findSuBinary();
            PrefUtils.putBoolean("rooting.device", rooted);
            return rooted;
        }
    }

    private static boolean anyFileExists(String[] paths) {
        boolean found = false;
        for (String path : paths) {
            File file = new File(path);
            // Directories never match, so a data directory entry at one of the paths is not
            // counted.
            if (file.exists() && file.isFile()) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Searches for an su binary, falling back to the known paths.
    private static boolean findSuBinary() {
        boolean found = false;
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("find / -name su").getInputStream()));
            // ready() is checked once without waiting, so find output that has not arrived yet
            // gives false and the known paths are not tried.
            if (!bufferedReader.ready()) {
                return false;
            }
            // Only the first output line is examined.
            found = bufferedReader.readLine().contains("/su");
        } catch (Exception ignored) {
        }
        // The fixed paths are checked only when the search found nothing or threw.
        return !found ? anyFileExists(suPaths) : found;
    }

    static {
        StringBuilder rootBuilder = new StringBuilder();
        // All four candidate paths are prefixed with the external storage directory, not the
        // filesystem root.
        rootBuilder.append("");
        rootBuilder.append(Environment.getExternalStorageDirectory());
        externalStorageDir = rootBuilder.toString();
        String[] paths = new String[4];
        StringBuilder binBuilder = new StringBuilder();
        binBuilder.append(externalStorageDir);
        binBuilder.append("/system/bin/su");
        paths[0] = binBuilder.toString();
        StringBuilder xbinBuilder = new StringBuilder();
        xbinBuilder.append(externalStorageDir);
        xbinBuilder.append("/system/xbin/su");
        paths[1] = xbinBuilder.toString();
        StringBuilder apkBuilder = new StringBuilder();
        apkBuilder.append(externalStorageDir);
        apkBuilder.append("/system/app/SuperUser.apk");
        paths[2] = apkBuilder.toString();
        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append(externalStorageDir);
        dataBuilder.append("/data/data/com.noshufou.android.su");
        paths[3] = dataBuilder.toString();
        suPaths = paths;
    }
}
