/*
 * Tests Compress round trips for zip and gzip. It checks that unzip creates the folders named in
 * entry paths and refuses entries that would land outside the target folder. It also checks that
 * CompressService zips off the test thread and reports success or failure through its callback.
 * Every file lives in a TemporaryFolder, which JUnit removes after each test.
 */
package de.pridevo.compressor;

import static org.junit.Assert.*;

import de.pridevo.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text in the platform default charset. The tests only use ASCII digits, so reading
     * back with new String gives the same text.
     */
    private File file(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void zipUnzipGzipUngzip() throws Exception {
        Compress compress = new Compress();
        File zip = new File(folder.getRoot(), "a.zip");
        compress.zip(new File[] { file("eins.txt", "1"), file("zwei.txt", "22") }, zip);
        File out = folder.newFolder("out");
        compress.unzip(zip, out);
        // unzip places each entry under out by its name, so zwei.txt comes back with its two
        // characters.
        assertEquals("22", new String(Files.readAllBytes(new File(out, "zwei.txt").toPath())));

        File gz = new File(folder.getRoot(), "b.gz");
        compress.gzip(file("drei.txt", "333"), gz);
        File back = new File(folder.getRoot(), "drei.back");
        compress.ungzip(gz, back);
        assertEquals("333", new String(Files.readAllBytes(back.toPath())));
    }

    @Test
    public void unzipMakesTheFoldersOfItsEntriesAndDeleteFolderRemovesAll() throws Exception {
        File zip = new File(folder.getRoot(), "ordner.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry's path has subfolders but the zip has no directory entries for them, so
            // unzip must create berichte/2026 itself.
            out.putNextEntry(new ZipEntry("berichte/2026/eins.txt"));
            out.write('1');
        }
        File target = folder.newFolder("entpackt");
        Compress compress = new Compress();
        compress.unzip(zip, target);
        assertEquals("1", new String(Files.readAllBytes(new File(target, "berichte/2026/eins.txt").toPath())));
        compress.deleteFolder(target);
        assertFalse(target.exists());
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File zip = new File(folder.getRoot(), "boese.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This entry name resolves to the parent of target. unzip must throw IOException and
            // write nothing there.
            out.putNextEntry(new ZipEntry("../draussen.txt"));
            out.write(1);
        }
        File target = folder.newFolder("ziel");
        try {
            new Compress().unzip(zip, target);
            fail("outside");
        } catch (IOException expected) {
        }
        assertFalse(new File(folder.getRoot(), "draussen.txt").exists());
    }

    @Test
    public void compressServiceZipsInTheBackground() throws Exception {
        // A one-element array lets the callback lambda store a result that the test thread polls.
        // null means the callback has not run yet.
        final Boolean[] result = new Boolean[1];
        File zip = new File(folder.getRoot(), "c.zip");
        new CompressService(r -> result[0] = r).compress(new File[] { file("vier.txt", "4") }, zip);
        Await.until("zipped", () -> result[0] != null, 10000);
        assertTrue(result[0]);
        // Reset so the wait below sees only the second service's callback.
        result[0] = null;
        // Zipping the temporary folder itself into a file inside that folder must make the service
        // report false.
        new CompressService(r -> result[0] = r).compress(new File[] { folder.getRoot() }, new File(folder.getRoot(), "d.zip"));
        Await.until("refused", () -> result[0] != null, 10000);
        assertFalse(result[0]);
    }
}
