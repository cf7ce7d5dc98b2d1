/*
 * Copies raw bytes in 1024-byte chunks between places: file to file in copyFile, content URI to
 * file in loadFile, and file to content URI in saveFile. Each method reports any IOException as
 * FileNotFoundException, so callers need to catch only that type. Each closes both streams in
 * finally and ignores errors on close.
 */
package de.pridevo.cloudcontract;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceMemoryHelper {

    public static void copyFile(File src, File dst) throws FileNotFoundException
    {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // For a file stream, read returns -1 at the end and otherwise at least one byte, so ">
            // 0" stops at the same point as the "!= -1" checks below.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e) {
            // Only the message reaches the caller here. The IOException's stack trace is not
            // carried over as it is in the other two methods.
            throw new FileNotFoundException("Cannot copy file");
        }
        finally {
            if (in != null)
                try { in.close(); } catch (Exception e) {}
            if (out != null)
                try { out.close(); } catch (Exception e) {}
        }
    }

    public static void loadFile(ContentResolver cr, Uri uri, File f) throws FileNotFoundException
    {
        // Opened before the try, so a URI that cannot be opened throws FileNotFoundException
        // straight to the caller with nothing yet to close.
        InputStream in = cr.openInputStream(uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        catch (IOException e) {
            FileNotFoundException fnf = new FileNotFoundException("Cannot copy file");
            // Copies the failing call's stack onto the new exception, so logs point at the read or
            // write that broke even though no cause is attached.
            fnf.setStackTrace(e.getStackTrace());
            throw fnf;
        }
        finally {
            if (in != null)
                try { in.close(); } catch (Exception e) {}
            if (out != null)
                try { out.close(); } catch (Exception e) {}
        }
    }

    public static void saveFile(ContentResolver cr, Uri uri, File file) throws FileNotFoundException
    {
        // Opened before the try, like loadFile's input. If the local file then fails to open, the
        // finally block still closes this stream.
        OutputStream out = cr.openOutputStream(uri);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        catch (IOException e) {
            FileNotFoundException fnf = new FileNotFoundException("Cannot copy file");
            fnf.setStackTrace(e.getStackTrace());
            throw fnf;
        }
        finally {
            if (in != null)
                try { in.close(); } catch (Exception e) {}
            if (out != null)
                try { out.close(); } catch (Exception e) {}
        }
    }
}
