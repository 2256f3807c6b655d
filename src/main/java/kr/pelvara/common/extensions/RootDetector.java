package kr.pelvara.common.extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Looks for signs of an su binary, caching the outcome in preferences under "rooting.device".
 */
public class RootDetector {
    private static final String filesystemRoot;
    private static final String[] suPaths;

    public static boolean isRooted() {
        // A cached negative result skips the check.
        if (!PrefUtils.getBoolean("rooting.device", true)) {
            return false;
        }
        try {
            // The started shell is only a probe, so it is ended at once.
            Runtime.getRuntime().exec("su").destroy();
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
        Process search = null;
        try {
            search = Runtime.getRuntime().exec("find / -name su");
            // Waits for the first output line, or the end of the search when it finds nothing.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(search.getInputStream()))) {
                // Only the first output line is examined.
                String line = bufferedReader.readLine();
                found = line != null && line.contains("/su");
            }
        } catch (Exception ignored) {
        } finally {
            if (search != null) {
                search.destroy();
            }
        }
        // The fixed paths are checked only when the search found nothing or threw.
        return !found ? anyFileExists(suPaths) : found;
    }

    static {
        StringBuilder rootBuilder = new StringBuilder();
        // All four candidate paths start at the filesystem root.
        rootBuilder.append("");
        filesystemRoot = rootBuilder.toString();
        String[] paths = new String[4];
        StringBuilder binBuilder = new StringBuilder();
        binBuilder.append(filesystemRoot);
        binBuilder.append("/system/bin/su");
        paths[0] = binBuilder.toString();
        StringBuilder xbinBuilder = new StringBuilder();
        xbinBuilder.append(filesystemRoot);
        xbinBuilder.append("/system/xbin/su");
        paths[1] = xbinBuilder.toString();
        StringBuilder apkBuilder = new StringBuilder();
        apkBuilder.append(filesystemRoot);
        apkBuilder.append("/system/app/SuperUser.apk");
        paths[2] = apkBuilder.toString();
        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append(filesystemRoot);
        dataBuilder.append("/data/data/com.noshufou.android.su");
        paths[3] = dataBuilder.toString();
        suPaths = paths;
    }
}
