/*
 * Reads a device's memory through IRCommand.readRAM into a local binary file and stores that file,
 * gzip-compressed, in the DeviceMemory content provider row for the device's serial number. start
 * identifies the device and tries to load and unpack the file stored earlier for that serial
 * number. saveDeviceToFile then extends that file or replaces it, and start compresses the result,
 * inserts or updates the row, and flags it for sync when an account of the given type exists.
 * saveData reads in blocks and feeds the shared byte counters that updateProgress turns into a 0
 * to 1000 value.
 */
package de.pridevo.ir.protocol.implementation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.cloudcontract.DeviceMemoryHelper;
import de.pridevo.compressor.Compress;
import de.pridevo.ir.filemodel.IRFileModel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class IRReadOut {
    private final static String TAG = IRReadOut.class.getName();

	/**
	 * Largest byte count per readRAM call; a 600-byte range is read as 245, 245 and 110.
	 */
	private final static int BLOCK_LEN = 245;
	private Context context;
	private IRCommand irCommand;
	private IRConnectionListener connectionListener;
	/**
	 * maxBytes and currentBytes are not reset in this class, so they accumulate over every
	 * saveData call on this instance.
	 */
	private long maxBytes = 0;
	private long currentBytes = 0;
	/**
	 * Starting at -1 makes the first computed value, even 0, differ and be reported.
	 */
	private int progress = -1;
	
	
	public IRReadOut(Context context, IRCommand irCommand) {
		this.context = context;
		this.irCommand = irCommand;
		this.connectionListener = irCommand.getIRConnectionListener();
	}

	/**
	 * Returns the content provider row id that holds this readout.
	 */
	public long start() throws IRException, DeviceException {
    	IRIdentify irIdentify = new IRIdentify(irCommand);
		irIdentify.identify();
		Compress compressor = new Compress();
		ContentResolver contentResolver = this.context.getContentResolver();
		Uri uri = null;
		long id = 0;
		boolean inserted = false;
		File downloadFile = null, uncompressedFile = null, compressedFile = null;
		try {
            // Spaces are stripped only for the row lookup and the stored column; the file header
            // gets the unstripped serial number from irIdentify.
            String serialnumber = irIdentify.getSerialnumber().replace(" ", "");
            // ggf. vorhandene Zeile holen
            Cursor cursor = null;
            try {
                cursor = getRow(contentResolver, serialnumber);
                // _ID auslesen
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                cursor.close();
                uri = ContentUris.withAppendedId(CloudContract.DeviceMemory.URI, id);
                // Datei laden
                downloadFile = createTempFile(".ebtm");
                DeviceMemoryHelper.loadFile(contentResolver, uri, downloadFile);
                // vorhandene Datei auspacken
                uncompressedFile = createTempFile(null);
                compressor.ungzip(downloadFile, uncompressedFile);
            } catch (Exception e) {
                // nichts Verwendbares geladen: neue Zeile und neue Datei
                if (uncompressedFile != null) uncompressedFile.delete();
                // With uri null, a row that exists but whose file could not be used is not
                // updated; a new row is inserted instead.
                uri = null;
                id = 0;
                uncompressedFile = null;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            // falls keine Datei geholt wurde,
            if (uncompressedFile == null) {
                //leere Datei erstellen
                uncompressedFile = createTempFile(null);
            }
            // auf diese neu auslesen
            uncompressedFile = saveDeviceToFile(irIdentify, uncompressedFile);
            compressedFile = createTempFile(".ebtm");
            compressor.gzip(uncompressedFile, compressedFile);
            // Werte für die Datenbank vorbereiten
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
            ContentValues values = new ContentValues();
            values.put("dateread", sdf.format(new Date()));
            values.put("seriennummer", serialnumber);
            if (uri == null) {
                uri = contentResolver.insert(CloudContract.DeviceMemory.URI, values);
                inserted = true;
                // The second path segment of the returned URI is parsed as the new row id.
                id = Long.parseLong(uri.getPathSegments().get(1));
            } else {
                contentResolver.update(uri, values, null, null);
            }
            // The file is saved only after insert or update, so uri always names an existing row
            // here.
            DeviceMemoryHelper.saveFile(contentResolver, uri, compressedFile);
            // Anmeldeinformationen z.ztl. vorhanden?
            Account[] accounts = AccountManager.get(this.context).getAccountsByType("cloud.pridevo.de");
            if (accounts != null && accounts.length > 0) {
                // Update um Sync anzustossen
                values.clear();
                values.put("syncNeeded", 1);
                // This second update writes only syncNeeded, because the values were cleared
                // first.
                contentResolver.update(uri, values, null, null);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            // Only a row inserted by this read is deleted; an earlier row keeps its readout.
            if (inserted) {
                try {
                    contentResolver.delete(uri, null, null);
                } catch (Exception e2){}
            }
            // Only IOException is mapped to DeviceException TYP_FILEACCESS; IRException and DeviceException
            // propagate unchanged.
            DeviceException ex = new DeviceException(DeviceException.TYP_FILEACCESS);
            // Carries the stack trace of the IOException into the new exception.
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } finally {
	        // Runs on success and on every exception. uncompressedFile is the file returned by
	        // saveDeviceToFile, which may have replaced the one created above.
	        if (downloadFile != null) downloadFile.delete();
	        if (compressedFile != null) compressedFile.delete();
	        if (uncompressedFile != null) uncompressedFile.delete();
        }
        return id;
	}

	/**
	 * Returns the file that holds the image, which is a new temp file when the old end no longer
	 * matches the device.
	 */
	private File saveDeviceToFile(IRIdentify irIdentify, File file) throws IRException, DeviceException{
    	IRFileModel fileModel = null;
    	try {
	    	fileModel = new IRFileModel(file);
	    	RandomAccessFile fileAccess = fileModel.getFileAccess();
	    	long pointerHeader = irIdentify.getAddressHeader();
	    	long pointerStop1 = irIdentify.getAddressRAMend();
	    	long pointerStart1 = irIdentify.getAddressRAMstart();
	    	long pointerStop2 = irIdentify.getAddressMeasuring();
	    	long pointerStart2;
	    	
	    	// Hat das Gerät Messergebnisse?
	    	if (!hasMeasuring(irIdentify)) {
	    		throw new DeviceException(DeviceException.TYP_MEASUREMENTS_NON);
	    	}
	    	
            // true means the file already holds an earlier readout with pointers that can be
            // compared.
            boolean binary = fileModel.readHeader();
            boolean rewrite = false;
            if (binary) {
            	// Es wurde ein schon vorher ausgelesen
                pointerStart2 = fileModel.getPointerMeasuring();
                long lastPointerHeader = fileModel.getPointerHeader();
                byte[] fileEnd = new byte[100];
                // Ende der Datei holen
                fileAccess.seek(fileAccess.length() - fileEnd.length);
                fileAccess.readFully(fileEnd);
                // Ende auch vom Gerät holen
                byte[] deviceEnd = irCommand.readRAM(irIdentify.getAddressRAMend() - 100, 100);
                if (IRFrame.byteArrayToHexString(fileEnd).equals(IRFrame.byteArrayToHexString(deviceEnd))) {
                	//Vorheriges und aktuelles Ende sind gleich
                	if (lastPointerHeader == pointerHeader && pointerStart2 == pointerStop2) {
                		// Sind auch die Anfänge gleich dann abbrechen
                		fileModel.setDate(null);
                		fileModel.saveHeader();
                		// Propagates through start unchanged; its finally deletes the temp files
                		// and the row is left as it was.
                		throw new DeviceException(DeviceException.TYP_MEASUREMENTS_NON_NEW);                		
                	}
                	// Anfänge sind unterschiedlich, deshalb weiter auslesen
                	pointerStop1 = Math.min(irIdentify.getAddressRAMend(), lastPointerHeader + 512); //Auslesefrequenz abrunden mit 512 Bytes
                	// The EPROM image already in the file is kept, so it is not read again.
                	rewrite = true;
                } else {
                    // The ends differ, so the old image is discarded and RAM is read again from
                    // its start into a new file.
                    fileAccess.close();
                    if (file.exists()) file.delete();
                    file = createTempFile("");
                    fileModel = new IRFileModel(file);
                    fileAccess = fileModel.getFileAccess();
                    pointerStart2 = pointerStart1;
                }
            } else {
            	pointerStart2 = pointerStart1;
            }
            // Total of all ranges to read, for progress; measurements 0x100 to 0x500 plus header
            // 0x1F80 to 0x2000 give 1024 + 128 bytes.
            maxBytes += pointerStop2 - pointerStart2;
            maxBytes += pointerStop1 - pointerHeader;
            if (!rewrite) {
            	maxBytes += irIdentify.getEpromEnd() - irIdentify.getEpromStart();
                saveData(fileAccess, fileModel.getEpromOffset(), irIdentify.getEpromStart(), irIdentify.getEpromEnd());
            }
            // RAM is mirrored at dataOffset: file offset = dataOffset + (address − RAMstart);
            // dataOffset 512, RAM start 0x100 and address 0x180 give offset 640.
            saveData(fileAccess, fileModel.getDataOffset() - irIdentify.getAddressRAMstart() + pointerStart2, pointerStart2, pointerStop2);
            saveData(fileAccess, fileModel.getDataOffset() - irIdentify.getAddressRAMstart() + pointerHeader, pointerHeader, pointerStop1);
            fileModel.setSerialNumber(irIdentify.getSerialnumber());
            fileModel.setSoftwareVersion(irIdentify.getSoftwareversion());
            // These stored pointers are what the next readout compares against.
            fileModel.setPointerHeader(irIdentify.getAddressHeader());
            fileModel.setPointerMeasuring(irIdentify.getAddressMeasuring());
            fileModel.setDate(null);
            // App version
            String appVersion;
            try {
                PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                appVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "error";
            }
            fileModel.setAppVersion(appVersion);
            fileModel.saveHeader();
            return file;
		} catch (IOException e) {
			// Unlike start, this mapping does not keep the IOException's stack trace.
			throw new DeviceException(DeviceException.TYP_FILEACCESS);
		} finally {
			// The file model's file is closed on every way out; the caller reads the file by name.
			if (fileModel != null && fileModel.getFileAccess() != null)
				try { fileModel.getFileAccess().close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * False only when the measuring pointer equals RAM start and the header pointer sits exactly
	 * 128 bytes below RAM end; with RAM 0x100 to 0x2000, measuring 0x100 and header 0x1F80 it
	 * returns false.
	 */
	private boolean hasMeasuring(IRIdentify irIdentify) {
		if (irIdentify.getAddressRAMstart() != irIdentify.getAddressMeasuring()) return true;
		if (irIdentify.getAddressRAMend() - 128 != irIdentify.getAddressHeader()) return true;
		return false;
	}

	/**
	 * Copies device range [pointerStart, pointerStop) to the file starting at fileOffset; an empty
	 * or reversed range writes nothing.
	 */
	private void saveData(RandomAccessFile file, long fileOffset, long pointerStart, long pointerStop) throws IRException, IOException {
        long pointer = pointerStart;
        while (true) {
            // min against BLOCK_LEN keeps the cast within 245; zero or less ends the loop.
            int bytesToRead = (int) Math.min(BLOCK_LEN, pointerStop - pointer);
            if (bytesToRead > 0) {
                byte[] block = irCommand.readRAM(pointer, bytesToRead);
				// Seeking per block keeps each block at its address offset regardless of the
				// file's current position.
				file.seek(fileOffset + pointer - pointerStart);
				file.write(block);
				pointer += bytesToRead;
				currentBytes += bytesToRead;
				updateProgress();
            } else {
                return;
            }
        }
	}

	/**
	 * Progress is in per mille and is reported only when the rounded value changes; 490 of 1000
	 * bytes gives 490.
	 */
	private void updateProgress() {
		int progress = 0;
		if (maxBytes > 0) {
			// With maxBytes 0, progress stays 0 instead of dividing by zero.
			progress = (int) Math.round(1000.0 * currentBytes / maxBytes);
		}
		if (progress != this.progress) {
			this.progress = progress;
			if (this.connectionListener != null) {
				this.connectionListener.onIRProgressChange(progress); 
			}
		}
	}

	/**
	 * Liefert den Tabelleneintrag der Gerätereihen
	 */
	private Cursor getRow(ContentResolver cr, String serialnumber) throws IllegalArgumentException {
		// The serial number is bound as a selection argument, not joined into the selection
		// string.
		String[] selectionArgs = {serialnumber};
		Cursor cursor = cr.query(
                CloudContract.DeviceMemory.URI,
                null,
                "seriennummer = ?",
                selectionArgs, null);
		// Returns the cursor positioned on the first match, and the caller closes it. No match
		// closes the cursor and throws, which the caller treats as "no row".
		if (cursor.moveToFirst()) {
			return cursor;
		} else {
			cursor.close();
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The random UUID satisfies File.createTempFile's three-character prefix minimum, and a null
	 * suffix makes it use ".tmp".
	 */
	private File createTempFile(String suffix) throws IOException {
		String name = UUID.randomUUID().toString();
		return File.createTempFile(name, suffix, this.context.getCacheDir());
	}

}
