// Stand-in for the vendor toolkit class cfca.sadk.system.FileHelper,
// written for this project.
package cfca.sadk.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File utilities.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Reads a whole file.
     *
     * @param path file path, relative to the working directory or absolute
     * @return the file's bytes
     * @throws IOException if the file cannot be read
     */
    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
