/*
 * File-based archive helpers. zip packs several files into one flat ZIP, unzip expands a ZIP into
 * a directory, gzip and ungzip compress or restore one file, and deleteFolder removes a tree. All
 * copying goes through a 2048-byte buffer, and instances keep no state between calls. After a
 * normal close, each stream variable is set to null so the finally block does not close it again,
 * and errors on close are swallowed.
 */
package de.pridevo.compressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Compress {

    private static final int BUFFER = 2048;

    private static final String TAG = "de.pridevo.compressor.Compress";

    /**
     * Entries are named by file name only, so folders are flattened. Two files with the same name
     * cause putNextEntry to throw ZipException for a duplicate entry.
     */
    public void zip(File[] files, File zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFile)));
            out.setMethod(ZipOutputStream.DEFLATED);
            // Level 2 on the 0 to 9 scale favours speed over size.
            out.setLevel(2);
            byte data[] = new byte[BUFFER];
            for (File file : files) {
                // Checked per file while the archive is being written. One missing file or one
                // directory aborts the call and leaves a partly written zipFile on disk.
                if (file.isDirectory() || !file.exists())
                    throw new IOException(file.getAbsolutePath() + " is directory, not a file");
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(file.getName());
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Closing each input before the next one opens keeps only one open at a time, so
                // finally only has to close the one that failed.
                origin.close();
                origin = null;
            }
        }
        finally {
            if (origin != null) try { origin.close(); } catch (IOException e) {}
            if (out != null) try { out.close(); } catch (IOException e) {}
        }
    }

    public void unzip(File zipFile, File toDir) throws IOException {
        ZipInputStream zis = null;
        FileOutputStream out = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            byte data[] = new byte[BUFFER];
            // Canonical paths resolve ".." and symbolic links before the prefix test. With toDir
            // /data/x, entry "../y" becomes /data/y, fails the test and throws. Appending the
            // separator stops /data/xy from matching /data/x.
            String dirPath = toDir.getCanonicalPath();
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(toDir, entry.getName());
                // reject entries that would end up outside the target directory
                String outPath = outFile.getCanonicalPath();
                if (!outPath.equals(dirPath) && !outPath.startsWith(dirPath + File.separator))
                    throw new IOException(entry.getName() + " is outside of the target directory");
                // Directory entries only create folders. The zis.read loop below runs only for
                // file entries, reading up to the end of the current entry.
                if (entry.isDirectory()) {
                    checkDir(outFile);
                    continue;
                }
                // An existing file at this path is overwritten. Its folders are created when the
                // archive holds no entries for them.
                checkDir(outFile.getParentFile());
                out = new FileOutputStream(outFile);
                int count;
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                out.close();
                out = null;
            }
            zis.close();
            zis = null;
        }
        finally {
            if (zis != null) try { zis.close(); } catch (IOException e) {}
            if (out != null) try { out.close(); } catch (IOException e) {}
        }
    }

    /**
     * targetFile is created or truncated before the source is checked, so a rejected source still
     * leaves a targetFile behind.
     */
    public void gzip(File srcFile, File targetFile) throws IOException {
        BufferedInputStream origin = null;
        GZIPOutputStream out = null;
        try {
            out = new GZIPOutputStream(new BufferedOutputStream(
                    new FileOutputStream(targetFile)));
            byte data[] = new byte[BUFFER];
            if (srcFile.isDirectory() || !srcFile.exists())
                throw new IOException(srcFile.getAbsolutePath() + " is directory, not a file");
            FileInputStream fi = new FileInputStream(srcFile);
            origin = new BufferedInputStream(fi, BUFFER);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            // Closing the GZIP stream finishes it and writes the trailer, which flush alone does
            // not do. Without the trailer, the output cannot be fully decompressed.
            out.close();
            out = null;
            origin.close();
            origin = null;
        }
        finally {
            if (origin != null) try { origin.close(); } catch (IOException e) {}
            if (out != null) try { out.close(); } catch (IOException e) {}
        }
    }

    public void ungzip(File zipFile, File toFile) throws IOException {
        GZIPInputStream zis = null;
        FileOutputStream out = null;
        try {
            // The GZIPInputStream constructor reads the header, so input that is not gzip fails
            // here before toFile is opened or truncated.
            zis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            byte data[] = new byte[BUFFER];
            out = new FileOutputStream(toFile);
            int count;
            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            out.close();
            out = null;
            zis.close();
            zis = null;
        }
        finally {
            if (zis != null) try { zis.close(); } catch (IOException e) {}
            if (out != null) try { out.close(); } catch (IOException e) {}
        }
    }

    /**
     * The result of mkdirs is ignored. An existing non-directory at the path throws the unchecked
     * IllegalArgumentException, so unzip can fail with that as well as with IOException.
     */
    private void checkDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        else {
            if (!dir.isDirectory()) {
                throw new java.lang.IllegalArgumentException("Path is not directory");
            }
        }
    }

    /**
     * Recurses once per nesting level of target. A folder is deleted after its contents.
     */
    public void deleteFolder(File target) {
        if (target.isDirectory()) {
            for (File file : target.listFiles()) {
                deleteFolder(file);
            }
        }
        // For a plain file or a missing path, this delete is the only step. Its boolean result is
        // ignored, so failures pass silently.
        target.delete();
    }
}
