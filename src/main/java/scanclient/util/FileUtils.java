/*
 * Replaces the file's whole content; the parent folder must exist, or an IOException is thrown.
 */
package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Writes the bytes over the file, creating it if needed.
     */
    public static void writeToFile(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

}
