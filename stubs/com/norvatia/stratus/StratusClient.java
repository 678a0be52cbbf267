/*
 * Stand-in for the client of Stratus, the remote file store (a cloud bucket) that can't be had
 * here. It keeps each object as a file under a folder of this machine, named by its key.
 */
package com.norvatia.stratus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class StratusClient {

    private final Path root;

    public StratusClient(String rootFolder) {
        this.root = Paths.get(rootFolder);
    }

    public void putObject(String key, String sourcePath) throws IOException {
        Path target = root.resolve(key);
        Files.createDirectories(target.getParent());
        Files.copy(Paths.get(sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies the object to the path; returns false, and writes nothing, when there is none. */
    public boolean getObject(String key, String targetPath) throws IOException {
        Path source = root.resolve(key);
        if (!Files.isRegularFile(source)) {
            return false;
        }
        Path target = Paths.get(targetPath);
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    public void deleteObject(String key) throws IOException {
        Files.deleteIfExists(root.resolve(key));
    }
}
