/*
 * Wraps java.nio file and zip operations behind string paths, turning most IOExceptions into an
 * MLException with INTERNAL_SERVER_ERROR through ioFailure. getFileList and newOutputStream let
 * the IOException through unchanged, and newInputStream reports an open failure as MODEL_NOT_FOUND
 * instead. zipFolder and unzipFolder are inverses: entries are stored with '/' separators relative
 * to the packed folder, and unpacking resolves them under the destination and refuses any that
 * would land outside it. The writers create missing parent folders, so callers need not call
 * createDir first.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public enum Filename {
        MODEL_DIR("model");

        private final String name;

        Filename(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static List<String> convertFileToList(String path) throws MLException {
        try {
            // readAllLines strips line terminators, and bad UTF-8 also fails as an IOException;
            // copying into an ArrayList makes the result mutable.
            return new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ioFailure(path, e);
        }
    }

    public static void createDir(String path) throws MLException {
        try {
            // Missing parents are created too, and an existing directory is no error, but a
            // regular file at the path makes this fail.
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            throw ioFailure(path, e);
        }
    }

    /** Deletes a folder and all it holds; a missing one is no fault. */
    public static void deleteDirectory(String path) throws MLException {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts each path before its parent, e.g. root/a/b.txt, then root/a, then
            // root, so every directory is empty by the time it is deleted.
            for (Path each : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                // A failure partway leaves what was already deleted gone and the rest in place.
                Files.delete(each);
            }
        } catch (IOException e) {
            throw ioFailure(path, e);
        }
    }

    public static void deleteFile(String path) throws MLException {
        try {
            // A missing file is no error, but a non-empty directory fails here.
            Files.deleteIfExists(Paths.get(path));
        } catch (IOException e) {
            throw ioFailure(path, e);
        }
    }

    /** The paths of every regular file under the folder, at any depth. */
    public static List<String> getFileList(String path) throws IOException {
        // The walk includes the root, so a root that is itself a regular file yields just that
        // path, and a missing root throws NoSuchFileException; returned strings keep the given
        // prefix, e.g. "data" gives "data/x.csv".
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            return paths.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
        }
    }

    /** Unpacks a zip into the folder, over what is there; a missing zip leaves the folder as it is. */
    public static void unzipFolder(String zipPath, String destinationPath) throws MLException {
        // isFile is false both for a missing path and for a directory.
        if (!new File(zipPath).isFile()) {
            return;
        }
        // The normalized absolute form is the base of the containment check below; target is
        // normalized the same way, so both sides compare alike.
        Path destination = Paths.get(destinationPath).toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
            Files.createDirectories(destination);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // An entry named "../x" resolves to a sibling of the destination; normalize
                // removes the "..", and startsWith compares whole path components, so
                // "/out/model2/x" is not inside "/out/model".
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    // Entries unpacked before the refused one stay on disk.
                    throw new MLException(StatusCode.BAD_REQUEST, "Zip entry outside its folder: " + entry.getName(), null);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // File entries may come without a directory entry before them, so the parent
                    // is made here.
                    Files.createDirectories(target.getParent());
                    // ZipInputStream signals end of stream at the end of the current entry, so
                    // only that entry's bytes are copied.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw ioFailure(zipPath, e);
        }
    }

    /** Packs the files of a folder into a zip, named relative to that folder. */
    public static void zipFolder(String folderPath, String zipPath) throws MLException {
        Path folder = Paths.get(folderPath);
        // Closing the ZipOutputStream in the try writes the zip's central directory; without it
        // the file would not be a readable zip.
        try (Stream<Path> paths = Files.walk(folder);
                ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)))) {
            // Only regular files become entries, so an empty subfolder is not recorded.
            for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // relativize gives a name like "sub/file.bin"; replacing the platform separator
                // turns Windows backslashes into the '/' that zip names use.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw ioFailure(folderPath, e);
        }
    }

    public static void writeListAsFile(List<String> list, String path) throws MLException {
        // Every line, the last included, ends with the platform separator, so convertFileToList
        // reads the same lines back; an empty list writes an empty file.
        writeStringAsFile(list.stream().map(line -> line + System.lineSeparator()).collect(Collectors.joining()), path);
    }

    public static void writeStringAsFile(String content, String path) throws MLException {
        try {
            Path file = Paths.get(path);
            // toAbsolutePath gives a bare name like "out.txt" a parent, where the relative path's
            // getParent would be null.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // An existing file is truncated and overwritten.
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ioFailure(path, e);
        }
    }

    static OutputStream newOutputStream(String path) throws IOException {
        Path file = Paths.get(path);
        // The caller owns the returned stream and must close it.
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.newOutputStream(file);
    }

    static InputStream newInputStream(String path) throws MLException {
        try {
            // Every open failure, a permission error included, is reported as MODEL_NOT_FOUND.
            return Files.newInputStream(Paths.get(path));
        } catch (IOException e) {
            throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not found: " + path, e);
        }
    }

    private static MLException ioFailure(String path, IOException e) {
        return new MLException(StatusCode.INTERNAL_SERVER_ERROR, "File operation failed on " + path, e);
    }
}
