/*
 * Manages media files in one app folder on external storage, rootDir, and its video subfolder,
 * both fixed once in the static block. Factory methods name new files by the current time in
 * milliseconds and pass each one through recreateFile, so a returned path starts as an empty file.
 * compressImage uses these helpers to write smaller JPEG copies, and clearAll and clearTempFiles
 * empty the folders.
 */
package kr.pelvara.common.extensions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.pelvara.common.R;
import kr.pelvara.common.common.AppContext;

public class MediaFileUtils {
    /**
     * Absolute folder path set in the static block; the timestamped files and temp.jpg are built
     * under it.
     */
    private static final String rootDir;
    /**
     * Video subfolder under rootDir, used by createVideoFileInVideoDir, getFirstVideoFile and
     * clearVideoDir.
     */
    private static final String videoDir;

    // Halves the image size until the file is below 1 MB.
    public static File compressImage(File file) {
        // 1048576 bytes is 1 MB; a smaller file is returned unchanged, which also ends the
        // recursion.
        if (file.length() < 1048576) {
            return file;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes every second pixel in each direction, so a 4000x3000 image
        // comes back as 2000x1500.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // The copy keeps the source extension in its name, but compressBitmap writes JPEG data
        // into it.
        File resized = createFileWithExtension(getExtension(file.getName()));
        compressBitmap(bitmap, resized, 100);
        // Each pass works on the previous copy, and the copies made along the way stay in rootDir.
        return compressImage(resized);
    }

    public static String getExtension(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned: "a.b.jpg" gives "jpg"
        // and "README" gives "README".
        int dotIndex = fileName.lastIndexOf(".");
        return fileName.substring(dotIndex + 1);
    }

    public static void clearAll() {
        // Removes the files under rootDir first; clearTempFiles then recreates the video folder.
        deleteRecursively(new File(rootDir));
        clearTempFiles();
    }

    public static File createVideoFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(rootDir);
        sb.append("/");
        // The millisecond timestamp is the only varying part of the name, so two calls in the same
        // millisecond get one path and the later call replaces the earlier file.
        sb.append(System.currentTimeMillis());
        sb.append(".mp4");
        File file = new File(sb.toString());
        recreateFile(file);
        return file;
    }

    /**
     * Builds a bare name, the current millis plus the file's extension, without touching the disk
     * or rootDir.
     */
    public static String buildTimestampedName(File file) {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis());
        sb.append(".");
        sb.append(getExtension(file.getName()));
        return sb.toString();
    }

    public static File createFileWithExtension(String extension) {
        StringBuilder sb = new StringBuilder();
        sb.append(rootDir);
        sb.append("/");
        sb.append(System.currentTimeMillis());
        sb.append(".");
        sb.append(extension);
        File file = new File(sb.toString());
        recreateFile(file);
        return file;
    }

    /**
     * createNewFile does nothing when the file already exists, so the old one is deleted first. An
     * IOException is only printed, so callers may get a File that does not exist, for example when
     * its folder is missing.
     */
    private static void recreateFile(File file) {
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is created only if videoDir exists; clearTempFiles makes it with mkdirs.
     */
    public static File createVideoFileInVideoDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis());
        sb.append(".mp4");
        File file = new File(videoDir, sb.toString());
        recreateFile(file);
        return file;
    }

    public static File createTempImageFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(rootDir);
        sb.append("/");
        sb.append("temp.jpg");
        File file = new File(sb.toString());
        recreateFile(file);
        return file;
    }

    /**
     * Points at the same temp.jpg as createTempImageFile but neither deletes nor creates it.
     */
    public static File getTempImageFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(rootDir);
        sb.append("/");
        sb.append("temp.jpg");
        return new File(sb.toString());
    }

    public static void clearTempFiles() {
        // The video folder is made first so the file inside it below can be created and then
        // deleted.
        new File(videoDir).mkdirs();
        try {
            // Each call creates or replaces a file and deletes it at once, so temp.jpg is removed
            // while the two timestamped files exist only briefly.
            createTempImageFile().delete();
            createVideoFile().delete();
            createVideoFileInVideoDir().delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only files are deleted: directories, including the one passed in, are walked but left in
     * place. A null or missing path does nothing, and a directory whose listing returns null is
     * skipped.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                if (file.listFiles() == null) {
                    return;
                }
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
                return;
            }
            file.delete();
        }
    }

    /**
     * Writes JPEG at the given quality, 0 to 100, whatever the file's extension; on an I/O error
     * the same File is still returned.
     */
    public static File compressBitmap(Bitmap bitmap, File file, int quality) {
        // The stream is closed once the bitmap is written, which also flushes it to the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void clearVideoDir() {
        deleteRecursively(new File(videoDir));
    }

    public static File getFirstVideoFile() {
        // listFiles gives null when the folder is missing or unreadable, and the entry order is
        // not defined, so the first entry is whichever the listing returns first.
        File[] videoFiles = new File(videoDir).listFiles();
        if (videoFiles == null || videoFiles.length == 0) {
            return null;
        }
        return videoFiles[0];
    }

    static {
        StringBuilder sb = new StringBuilder();
        // Runs on the first use of the class and reads a string resource through AppContext, which
        // must be available by then.
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sb.append(File.separator);
        sb.append(AppContext.getString(R.string.path));
        rootDir = sb.toString();
        StringBuilder videoBuilder = new StringBuilder();
        videoBuilder.append(rootDir);
        videoBuilder.append(File.separator);
        videoBuilder.append("/video");
        videoDir = videoBuilder.toString();
    }
}
