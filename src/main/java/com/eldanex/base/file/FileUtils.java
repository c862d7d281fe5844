/*
 * Static helpers that walk directory trees, describe files as string maps of metadata, derive
 * name-based UUID identifiers and checksums, copy, append, zip and delete files, and read the end
 * of text files backwards. collectMatching fills the path-keyed index built by indexFiles.
 * describeFiles turns each index entry into one map through describeFileNoPath, and totalSize and
 * createZip read such maps back through IFile keys. Most methods catch exceptions for each entry,
 * so one unreadable file ends only its own branch and not the whole walk.
 */
package com.eldanex.base.file;

import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.util.FileNotReadableException;
import com.eldanex.base.util.FolderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class used to perform various file tasks.
 */
public final class FileUtils {
    /**
     * Compares files by type (directories after files) and then by case-insensitive name.
     */
    public static final Comparator<File> fileOrder;
    /**
     * 1024 * 1024 * 50 = 52,428,800 bytes, an int product well below Integer.MAX_VALUE, so it does
     * not overflow before widening to long.
     */
    private static final long largeFileThreshold = 1024 * 1024 * 50;

    private static Comparator<Path> pathOrder;

    static {
        // Files sort before directories, and names within each kind compare lowercased; for
        // example dir "a", "b.txt" and "A.txt" sort as A.txt, b.txt, a. A path that does not exist
        // counts as a non-directory.
        fileOrder = new Comparator<File>() {
            @Override
            public int compare(final File entry1, final File entry2) {
                File path1 = entry1;
                File path2 = entry2;
                boolean dir1 = Files.isDirectory(entry1.toPath());
                boolean dir2 = Files.isDirectory(entry2.toPath());

                if (dir1 && !dir2) {
                    return 1;
                }
                if (!dir1 && dir2) {
                    return -1;
                }

                // toLowerCase uses the default locale, so ordering of non-ASCII names can vary
                // between locales.
                return path1.getName().toLowerCase().compareTo(path2.getName().toLowerCase());
            }
        };

        // the path comparator is created but never stored in pathOrder
        new Comparator<Path>() {
            @Override
            public int compare(final Path entry1, final Path entry2) {
                Path path1 = entry1;
                Path path2 = entry2;
                boolean dir1 = Files.isDirectory(entry1);
                boolean dir2 = Files.isDirectory(entry2);

                if (dir1 && !dir2) {
                    return 1;
                }
                if (!dir1 && dir2) {
                    return -1;
                }

                return path1.getFileName().compareTo(path2.getFileName());
            }
        };

    }

    /**
     * Each root is flattened by collectMatching with an empty prefix into one LinkedHashMap, which
     * keeps walk order; a later file with the same relative path replaces the earlier value but
     * keeps its position.
     */
    public static Map<String, File> indexFiles(final Collection<File> files) {
        Map<String, File> fmap = new LinkedHashMap<>();
        for (File f : files) {
            try {
                collectMatching("", f, fmap);
            } catch (Exception e) {
            }
        }
        return fmap;
    }

    /**
     * FILENAME is basePath + '/' + name, or the bare name when basePath is empty, and the same
     * string feeds computeFileId, so the id depends on where the file sits relative to the walk
     * root. A missing or unreadable file throws FileNotReadableException.
     */
    public static Map<String, String> describeFile(final String owner, final String basePath, final File file)
            throws Exception {
        if (isReadable(file)) {
            Map<String, String> description = new HashMap<>();
            String fileName = (basePath.length() <= 0 ? file.getName() : (basePath + '/' + file.getName()));
            description.put(FileConstants.FileField.FILENAME.name(), fileName);
            description.put(FileConstants.FileField.URI.name(), file.getAbsolutePath());
            description.put(FileConstants.FileField.SIZE.name(), Long.toString(file.length()));
            description.put(FileConstants.FileField.CREATED.name(), Long.toString(getCreationTime(file)));
            description.put(FileConstants.FileField.MODIFIED.name(), Long.toString(file.lastModified()));
            description.put(FileConstants.FileField.OWNER.name(), owner);
            description.put(FileConstants.FileField.FILEID.name(), computeFileId(file, fileName));
            return description;
        } else {
            throw new FileNotReadableException(file.getAbsolutePath() + " is not readable");
        }
    }

    /**
     * Index keys already hold the full relative path including the file name, so they are passed
     * as basePath and used as FILENAME unchanged. A file that fails to describe is dropped
     * silently, so the list can be shorter than the index.
     */
    public static List<Map<String, String>> describeFiles(final String owner, final Collection<File> input) {
        List<Map<String, String>> mapList = new LinkedList<>();
        String basePath;
        Map<String, File> fmap = indexFiles(input);
        for (String file : fmap.keySet()) {
            basePath = file;
            try {
                mapList.add(describeFileNoPath(owner, basePath, fmap.get(file)));
            } catch (Exception ignore) {
            }
        }
        return mapList;
    }

    /**
     * Unlike describeFile, a non-empty basePath is taken as the whole name, and FILEID is a
     * name-based UUID of the absolute path only. The same file gives the same id on every call,
     * and moving it changes the id.
     */
    public static Map<String, String> describeFileNoPath(final String owner, final String basePath, final File file)
            throws FileNotReadableException {
        if (isReadable(file)) {
            String name = (basePath.length() <= 0 ? file.getName() : (basePath));
            Map<String, String> map = new HashMap<>();
            map.put(FileConstants.FileField.FILENAME.name(), name);
            map.put(FileConstants.FileField.URI.name(), file.getAbsolutePath());
            map.put(FileConstants.FileField.SIZE.name(), Long.toString(file.length()));
            map.put(FileConstants.FileField.CREATED.name(), Long.toString(getCreationTime(file)));
            map.put(FileConstants.FileField.MODIFIED.name(), Long.toString(file.lastModified()));
            map.put(FileConstants.FileField.FILEID.name(), UUID.nameUUIDFromBytes((file.getAbsolutePath().getBytes())).toString());
            map.put(FileConstants.FileField.OWNER.name(), owner);
            return map;
        } else {
            throw new FileNotReadableException(file.getAbsolutePath() + " is not readable");
        }
    }

    /**
     * The id is built from names and size, not content: path "docs/a.txt" with length 120 hashes
     * "docs/a.txt120a.txt" through UUID.nameUUIDFromBytes. Two files with equal path and size
     * therefore share an id.
     */
    public static String computeFileId(final File file, String path) {
        if (path == null || path.isEmpty()) {
            // With an empty path the parent folder name stands in, so the file must have a parent;
            // getParentFile returns null for a bare name.
            path = file.getParentFile().getName() + "/" + file.getName();
        }
        final String chunk = file.length() > largeFileThreshold ? path + file.length() : path + file.length();
        return UUID.nameUUIDFromBytes((chunk + file.getName()).getBytes()).toString();
    }

    /**
     * Adds lastModified to path and length, so the id changes whenever the file is modified.
     */
    private static String computeFileIdFromTime(final File file, final String path) {
        final String chunk = path + file.length() + file.lastModified();
        return UUID.nameUUIDFromBytes((chunk).getBytes()).toString();
    }

    /**
     * Pre-order walk: the callback sees a folder before any of its subfolders, which come from the
     * FolderInfo built with the given comparator. Any failure while building FolderInfo or in the
     * callback ends that branch silently.
     */
    public static void walkFolders(final File rootDir, final ICallback<File, FolderInfo> callback,
            final Comparator fileOrder) {
        try {
            FolderInfo fInfo = new FolderInfo(rootDir, fileOrder);
            callback.handleEvent(rootDir, fInfo);
            for (File dir : fInfo.folders) {
                try {
                    walkFolders(dir, callback, fileOrder);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports only the direct children of rootDir. checkRoot continues into the root alone and
     * answers SKIP_SUBTREE for every other directory, so subdirectories are neither reported nor
     * entered. The callback receives the root's absolute path with each file.
     */
    public static void walkTree(final File rootDir, final ICallback<String, File> callback) throws Exception {
        Files.walkFileTree(rootDir.toPath(), new FileVisitor<Path>() {
            private FileVisitResult checkRoot(final Path dir) throws IOException {
                if (dir.equals(rootDir.toPath())) {
                    return FileVisitResult.CONTINUE;
                } else {
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }

            private FileVisitResult visitPath(final Path file) throws IOException {
                try {
                    callback.handleEvent(rootDir.getAbsolutePath(), file.toFile());
                } catch (Exception e) {
                    // A callback failure is printed and the walk goes on with the next entry.
                    e.printStackTrace();
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attr) throws IOException {
                return checkRoot(dir);
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attr) throws IOException {
                return visitPath(file);
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                // Entries that cannot be read are skipped without notice.
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                System.out.println(".postVisitDirectory()" + dir);

                // Only the root reaches this method, so the walk ends here whatever is returned.
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
    }

    /**
     * Walks filesystem and filters files using options provided.
     * 
     * @param basePath
     *            relative path prefix of the given file or directory
     * @param dir
     *            file or directory to walk
     * @param filterHidden
     *            whether or not to skip hidden files
     * @param callback
     *            callback to invoke when file system events occur
     * @param fileOrder
     *            comparator passed on to the recursive calls
     */
    public static void walkFiltered(final String basePath, final File dir, final boolean filterHidden,
            final ICallback<String, File> callback, final Comparator fileOrder) {

        try {
            // Directories are reported without the hidden filter; only regular files are checked
            // by filterHidden.
            if (!dir.isFile()) {
                try {
                    // The finally block still walks the children when the callback throws for this
                    // directory, and the exception then reaches the outer catch.
                    callback.handleEvent(basePath, dir);
                } finally {
                    try {
                        // listFiles returns null for an unreadable directory; the resulting
                        // exception lands in the Throwable catch and skips that directory. Its
                        // order is not the given comparator's, which is only passed along.
                        for (File file : dir.listFiles()) {

                            // Children receive their parent's relative path, not their own:
                            // walking "root" holding "a.txt" with basePath "" calls back ("",
                            // root) and then ("root", a.txt).
                            String path = basePath.length() <= 0 ? dir.getName() : (basePath + "/" + dir.getName());
                            walkFiltered(path, file, filterHidden, callback, fileOrder);
                        }
                    } catch (Throwable ignore) {
                    }
                }
            } else {
                try {
                    if (!filterHidden || !dir.isHidden()) {
                        callback.handleEvent(basePath, dir);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Build the relative path between a base path and a file.
     * 
     * @param basePath
     *            the base path
     * @param file
     *            a file derived from the base path
     * @return the relative folder path from the base to file, or an empty string on error
     */
    public static String relativePath(final File basePath, final File file) {
        try {
            // For base /data and file /data/docs/a.txt, relativize gives "docs/a.txt", the name is
            // stripped to "docs/", and the trailing slash to "docs". A file outside the base is
            // returned unchanged by URI.relativize, so its full path comes back.
            String result = basePath.toURI().relativize(file.toURI()).getPath();
            // The name is stripped only for an existing regular file, so a directory /data/docs
            // yields its own path "docs".
            if (file.isFile() && result.endsWith(file.getName())) {
                result = result.substring(0, result.length() - file.getName().length());
            }
            if (result.endsWith("/")) {
                // The string ends in "/", so lastIndexOf is length - 1 and only that one trailing
                // separator is removed.
                result = result.substring(0, result.lastIndexOf("/"));
            } else if (result.endsWith("\\")) {
                result = result.substring(0, result.lastIndexOf("\\"));
            }
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing file is reported as unreadable without calling canRead.
     */
    private static boolean isReadable(final File file) {
        boolean result = false;
        if (file.exists()) {
            result = file.canRead();
        }
        return result;
    }

    /**
     * Keys start with the root folder's name: walking "photos" with a.jpg and sub/b.jpg gives
     * "photos/a.jpg" and "photos/sub/b.jpg", while a plain file passed at the top is keyed by its
     * name alone. Files that are empty, unreadable or whose names FileService.isPatternAllowed
     * rejects are left out, and a repeated key overwrites the earlier entry.
     */
    public static void collectMatching(final String basePath, final File dir, final Map<String, File> dest) {
        if (Files.isDirectory(dir.toPath())) {
            File[] paths = dir.listFiles();
            if (paths != null) {
                for (File path : paths) {
                    try {
                        String name = (basePath.length() <= 0 ? dir.getName() : basePath + "/" + dir.getName());
                        collectMatching(name, path, dest);
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            if (dir.length() > 0 && dir.canRead() && FileService.isPatternAllowed(dir.getName())) {
                String name = (basePath.length() <= 0 ? dir.getName() : basePath + "/" + dir.getName());
                dest.put(name, dir);
            }
        }
    }

    /**
     * Depth-first: children are removed before their parent. Symbolic links are handed to
     * FileService.deleteFile instead of being followed, so their targets are not walked.
     */
    public static void deleteDirectory(final String dirStr) {
        try {
            File parent = new File(dirStr);
            // list returns null when the path is not a directory; the exception goes to the outer
            // catch, so the parent delete is skipped too.
            for (String dirFiles : parent.list()) {
                try {
                    File f = new File(parent, dirFiles);
                    if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                        deleteDirectory(f.getCanonicalPath());
                    } else {
                        FileService.deleteFile(f);
                    }
                } catch (Exception ignored) {
                }
            }
            FileService.deleteFile(parent);
        } catch (Exception ex) {
        }
    }

    /**
     * The digest is SHA-256, or MD5 if SHA-256 is unavailable, giving 64 or 32 hex characters
     * respectively.
     */
    public static String computeChecksum(final File file) throws Exception {
        MessageDigest shaDigest;
        try {
            shaDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            shaDigest = MessageDigest.getInstance("MD5");
        }
        try (DigestInputStream din = new DigestInputStream(new FileInputStream(file), shaDigest)) {
            // Every byte read through DigestInputStream updates the digest, so reading to the end
            // hashes the whole file.
            do {
            } while (din.read() != -1);
            shaDigest = din.getMessageDigest();
        }
        StringBuilder result = new StringBuilder();
        for (byte b : shaDigest.digest()) {
            // %02x writes each byte as two lowercase hex digits with a leading zero, so byte 0x0a
            // becomes "0a".
            result.append(String.format("%02x", b));
        }

        return result.toString();
    }

    public static long totalSize(final List<Map<String, String>> selectedFiles) {
        long totalSize = 0;
        try {
            for (Map<String, String> map : selectedFiles) {
                try {
                    // Any entry whose name contains "Thumbs.db" is excluded; an entry with a
                    // missing name or an unparseable size is skipped through the catch.
                    if (!(map.get(IFile.FILENAME)).contains("Thumbs.db")) {
                        totalSize += Long.parseLong((map.get(IFile.SIZE)));
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
        return totalSize;
    }

    private static File[] listDirectory(final File dir) {
        File[] files = dir.listFiles();
        return files;
    }

    private static File[] listDirectoryEntries(final File dir) {
        return dir.listFiles();
    }

    public static void copyFile(final File source, final File dest) throws Exception {
        // Without copy options, Files.copy fails with FileAlreadyExistsException when dest exists.
        Files.copy(source.toPath(), dest.toPath());
    }

    /**
     * A single file is copied into target, while a directory has its contents copied into target,
     * not the directory itself. Top-level copies need target to exist already, because mkdirs runs
     * only for nested folders, and each failed file copy is skipped silently.
     */
    public static void copyRecursive(final File source, final File target) {
        if (source.isFile()) {
            File newFile = new File(target, source.getName());
            try {
                copyFile(source, newFile);
            } catch (Exception ignore) {
            }
        } else {
            File[] files = source.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Source is a directory
                    if (file.isDirectory()) {
                        File newDir = new File(target, file.getName());
                        newDir.mkdirs();
                        copyRecursive(file, newDir);
                    } else {
                        File newFile = new File(target, file.getName());
                        try {
                            copyFile(file, newFile);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
    }

    public static void appendFile(final File src, final File dest) throws Exception {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        // An existing dest is appended at its current length; a new dest is created empty and
        // starts at 0.
        long index = 0;
        if (!dest.exists()) {
            dest.createNewFile();
        } else {
            index = dest.length();
        }
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dest, true).getChannel();

            // Writing at position index, equal to dest's length, places src's bytes directly after
            // the existing content.
            outChannel.transferFrom(inChannel, index, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Nothing is written when dest already exists. Entries are named by file name only, so two
     * files with the same name raise ZipException; on any failure the partial archive is deleted
     * and the exception thrown.
     */
    public static void createZip(final List<Map<String, String>> files, final File dest) throws Exception {
        if (!dest.exists()) {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                ZipOutputStream zos = new ZipOutputStream(out);
                // Level 0 means deflate with no compression, so entries keep roughly their
                // original size.
                zos.setLevel(0);
                for (Map<String, String> map : files) {
                    File file = new File(map.get(IFile.URI));
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        IOService.writeStreamToStream(fis, zos);
                        zos.closeEntry();
                    } finally {
                        fis.close();
                    }
                }
                zos.finish();
                zos.close();
            } catch (Exception e) {
                // The stream is closed before delete because an open handle can block deletion on
                // some platforms; the second close in finally does nothing more.
                out.close();
                dest.delete();
                throw e;
            } finally {
                out.close();
            }
        }
    }

    /**
     * Scans the file backwards byte by byte and returns each line matching pattern followed by the
     * latest later line that did not match. Each segment begins with its preceding terminator, so
     * "ab\ncd\n" yields segments "\n" and "\ncd" and the first line is never tested. The scan
     * stops after numLines matches or 10,000 terminators, and an empty or missing file returns "".
     */
    @SuppressWarnings("resource")
    public static String tailMatching(final String pattern, final File file, int numLines) {
        int repeats = 0;
        // DOTALL lets "." match the terminator at the start of each segment, and CASE_INSENSITIVE
        // alone matches only ASCII letters case-insensitively.
        Pattern searchPattern = Pattern.compile(pattern, Pattern.UNIX_LINES | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        LinkedList<String> ldata = new LinkedList<>();
        RandomAccessFile fileHandler = null;
        try {
            fileHandler = new RandomAccessFile(file, "r");
            long fileLength = file.length() - 1;
            fileHandler.seek(fileLength);
            StringBuilder sb = new StringBuilder();
            String previous = "";
            for (long ix = fileLength; ix >= 0; ix--) {
                // precededByCr moves the file pointer, so every step seeks again before reading.
                fileHandler.seek(ix);
                // Each byte becomes one char, so multi-byte encodings such as UTF-8 are not
                // decoded.
                char c = (char) fileHandler.read();
                sb.append(c);
                // An LF after CR is skipped, so a CRLF pair ends one segment, at the CR.
                if (c == '\r' || (c == '\n' && !precededByCr(fileHandler, ix))) {
                    String data = sb.reverse().toString();
                    if (searchPattern.matcher(data).find()) {
                        ldata.addFirst(previous);
                        ldata.addFirst(data);
                        numLines--;
                    } else {
                        previous = data;
                    }
                    sb = new StringBuilder();
                    repeats++;
                }
                // If numLines starts at zero or below, the loop stops after the first byte.
                if (repeats >= 10000 || numLines <= 0) {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fileHandler != null) {
                try {
                    fileHandler.close();
                } catch (IOException ignore) {
                }
            }
        }
        StringBuilder result = new StringBuilder();
        for (String line : ldata) {
            result.append(line);
        }
        return result.toString();
    }

    private static boolean precededByCr(final RandomAccessFile raf, final long ix) throws IOException {
        // The first byte of the file has no predecessor to inspect.
        if (ix <= 0) {
            return false;
        }
        raf.seek(ix - 1);
        return raf.read() == '\r';
    }

    public static String readLastLines(final File file, final int lines) {
        RandomAccessFile fileHandler = null;
        try {
            fileHandler = new RandomAccessFile(file, "r");
            long fileLength = fileHandler.length() - 1;
            StringBuilder sb = new StringBuilder();
            int line = 0;
            int nextByte = -1;
            for (long filePointer = fileLength; filePointer != -1; filePointer--) {
                fileHandler.seek(filePointer);
                int readByte = fileHandler.readByte();

                if (readByte == 0xA) {
                    if (filePointer < fileLength) {
                        line = line + 1;
                    }
                } else if (readByte == 0xD && nextByte != 0xA) {
                    if (filePointer < fileLength - 1) {
                        line = line + 1;
                    }
                }
                if (line >= lines) {
                    break;
                }
                sb.append((char) readByte);
                nextByte = readByte;
            }

            String lastLine = sb.reverse().toString();
            return lastLine;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileHandler != null) {
                try {
                    fileHandler.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static long getCreationTime(final File file) {
        long creationTime = 0;
        try {
            FileTime ft = (FileTime) Files.getAttribute(file.toPath(), "creationTime");
            creationTime = ft.toMillis();
        } catch (Exception ignore) {
        }
        // A zero or unsupported creation time falls back to lastModified, which is itself 0 for a
        // missing file.
        if (creationTime == 0) {
            creationTime = file.lastModified();
        }
        return creationTime;
    }

    public static void setModifiedTime(final File file, final long time) {
        try {
            FileTime ft = FileTime.fromMillis(time);
            Files.setAttribute(file.toPath(), "lastModifiedTime", ft);
        } catch (Exception e) {
            // Used when the attribute cannot be set; the boolean result of setLastModified is
            // ignored.
            file.setLastModified(time);
        }
    }

    public static void setCreationTime(final File file, final long ctime) {
        try {
            FileTime ft = FileTime.fromMillis(ctime);
            // Failures are ignored, so on filesystems without a creation time attribute the call
            // has no effect.
            Files.setAttribute(file.toPath(), "creationTime", ft);
        } catch (Exception e) {
        }

    }
}
