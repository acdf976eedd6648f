// Stand-in for ffmpeg4android's GeneralUtils: the file helpers the app calls, on plain java.io.
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GeneralUtils {

    /** Deletes the file at path if it exists; true when it is gone. */
    public static boolean deleteFileUtil(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /** Copies the file at filePath into the folder folderPath under the same name. */
    public static void copyFileToFolder(String filePath, String folderPath) throws IOException {
        File source = new File(filePath);
        Files.copy(source.toPath(), new File(folderPath, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
