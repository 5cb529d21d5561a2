/*
 * Builds paths and File objects inside the app's internal files directory, which it takes from
 * Common.context. getOutputFile creates any missing parent directories before it returns a File.
 */
package hu.quavozo.ontrack.ontrackmobile.filemanagement;

import hu.quavozo.ontrack.ontrackmobile.Common;

import java.io.File;

public class FileManager {

    private static final String TAG = "MINIMO___FILE";

    /**
     * Only the directory chain is created here; the returned File is just a path, and the file
     * itself is not created.
     */
    public static File getOutputFile(String directoryName, String fileName) {
        File directory = new File(directoryName);
        if (!directory.isDirectory()) directory.mkdirs();
        return new File(directoryName, fileName);
    }

    public static File getOutputFileInInternalStorage(String directoryName, String fileName) {
        return getOutputFile(getDirPathOnInternalStorage(directoryName), fileName);
    }

    public static String getPathOnInternalStorage(String directoryName, String filename) {
        return getDirPathOnInternalStorage(directoryName) + File.separator + filename;
    }

    public static String getDirPathOnInternalStorage(String directoryName) {
        String result = "" + Common.context.getFilesDir();
        // A null or blank directory name yields the files directory itself, with no trailing
        // separator.
        if (directoryName != null && !directoryName.trim().equals("")) {
            result = result + File.separator + directoryName;
        }
        return result;
    }

}
