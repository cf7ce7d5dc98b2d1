package de.pridevo.ir.filemodel;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model, das das Datei-Format für die Log-Daten abstrahiert.
 */
public class IRFileModel {

	private static final String TAG = IRFileModel.class.getName(); //$NON-NLS-1$

	/**
	 * Measuring data starts at 65536 + 1024 = 66560, right after a 64 KiB block that begins at the
	 * EPROM offset of 1024.
	 */
	private static final long FILE_DATA_OFFSET = 65536 + 1024;
	/**
	 * The header is written from offset 0, so the 4-byte length plus the JSON text must stay under
	 * 1024 bytes to leave the EPROM area untouched.
	 */
	private static final long FILE_EPROM_OFFSET = 1024;

	private static final String FILE_SERIALNUMBER = "serialnumber"; //$NON-NLS-1$
	private static final String FILE_SOFTWAREVERSION = "softwareversion"; //$NON-NLS-1$
	private static final String FILE_APPVERSION = "appversion"; //$NON-NLS-1$
	private static final String FILE_ADDRESS_MEASURING = "pointermeasuring"; //$NON-NLS-1$
	private static final String FILE_ADDRESS_HEADER = "pointerheader"; //$NON-NLS-1$
	private static final String FILE_DATE = "date"; //$NON-NLS-1$
	private static final String FILE_VERSION = "version"; //$NON-NLS-1$
	private static final String FILE_EXTENSION = ".dat"; //$NON-NLS-1$

	private static final String VERSION = "1.0"; //$NON-NLS-1$
	private static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

	private RandomAccessFile fileAccess;
	private String version = VERSION;
	private String fileName;

	private String serialNumber;
	private String softwareVersion;
	private String appversion;
	private String date;
	private long pointerHeader;
	private long pointerMeasuring;

	/**
	 * Konstruiert ein Modell mit der uebergebenen Datei als Basis. Die Datei wird so geoeffnet, dass
	 * man ueber {@link #getFileAccess()} lesenden und schreibenden Zugriff auf die Datei hat.
	 *
	 * @param file Die zugrunde liegende Datei
	 */
	public IRFileModel(File file) {
		fileName = file.getName();
		version = VERSION;

		try {
			// Mode "rw" creates the file if it does not exist. If opening fails, the error is only
			// logged and fileAccess stays null; saveHeader and readHeader then return false.
			fileAccess = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			fileAccess.seek(0);
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "IOException", e); //$NON-NLS-1$
		}
		catch (IOException e) {
			Log.e(TAG, "IOException", e); //$NON-NLS-1$
		}
	}

	/**
	 * Setzt die Seriennummer, die ins Header geschrieben wird.
	 * 
	 * @param serialNumber Die Seriennummer
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appversion = appVersion;
	}

	public String getAppVersion() {
		return appversion;
	}

	public void setPointerHeader(long pointerHeader) {
		this.pointerHeader = pointerHeader;
	}

	public long getPointerHeader() {
		return pointerHeader;
	}

	public void setPointerMeasuring(long pointer) {
		this.pointerMeasuring = pointer;
	}

	public long getPointerMeasuring() {
		return pointerMeasuring;
	}

	public String getVersion() {
		return version;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Setzt das Datum. Wenn das uebergebene Datum null ist, wird das aktuelle Datum verwendet.
	 */
	public void setDate(Date d) {
		if (d == null) {
			d = new Date();
		}

		// The pattern and Locale.GERMANY must match getDate(), otherwise a stored date can no
		// longer be parsed back.
		this.date = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.GERMANY).format(d);
	}

	/**
	 * Liefert das Datum aus dem Header. Im Fehlerfall wird null zurueckgegeben.
	 */
	public Date getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.GERMANY);

		try {
			// If neither setDate nor readHeader has run, date is null; parse then throws and null
			// is returned.
			return sdf.parse(date);
		}
		catch (Exception e) {
			return null;
		}
	}

	public RandomAccessFile getFileAccess() {
		return fileAccess;
	}

	/**
	 * Schreibt alle Daten fuer den Header in die Datei.
	 *
	 * Bitte das Datum vorher mit {@link #setDate(Date)} setzen, <code>pointerHeader</code> mit
	 * {@link #setPointerHeader(long)} und <code>pointerMeasuring</code> mit {@link #setPointerMeasuring(long)}.
	 *
	 * @return <code>true</code> - Alle Daten fuer den Header geschrieben.
	 * 	<br>
	 * 	<code>false</code> - Daten konnten nicht komplett geschrieben werden.
	 */
	public boolean saveHeader() {
		JSONObject jsonObject = new JSONObject();
		boolean success = false;
		if (fileAccess == null)
			return success;

		try {
			// JSONObject.put with a null value leaves the key out. readHeader then fails on
			// getString, so set the serial number, software version and date before saving.
			jsonObject.put(FILE_SERIALNUMBER, serialNumber);
			jsonObject.put(FILE_SOFTWAREVERSION, softwareVersion);
			jsonObject.put(FILE_APPVERSION, appversion);
			jsonObject.put(FILE_ADDRESS_HEADER, pointerHeader);
			jsonObject.put(FILE_ADDRESS_MEASURING, pointerMeasuring);
			jsonObject.put(FILE_DATE, date);
			jsonObject.put(FILE_VERSION, version);

			fileAccess.seek(0);
			String jsonData = jsonObject.toString();
			// The byte count is what gets written, not the character count. readHeader decodes
			// with new String(byte[]), so both sides use the same default charset.
			byte[] jsonDataBytes = jsonData.getBytes();
			// A 4-byte big-endian length prefix, read back by readInt in readHeader.
			fileAccess.writeInt(jsonDataBytes.length);
			fileAccess.write(jsonDataBytes);

			success = true;
		}
		catch (JSONException e) {
			Log.e(TAG, "JSONException", e); //$NON-NLS-1$
		}
		catch (IOException e) {
			Log.e(TAG, "IOException", e); //$NON-NLS-1$
		}

		return success;
	}

	/**
	 * Liest alle Daten aus dem Header und fuellt dieses Model damit. Dies kann im Anschluss
	 * ueber die entsprechenden Getter ausgelesen werden
	 *
	 * @return <code>true</code> - Alle Daten erfolgreich gelesen.
	 * 	<br>
	 * 	<code>false</code> - Daten konnten nicht gelesen werden.
	 */
	public boolean readHeader() {
		boolean success = false;
		if (fileAccess == null)
			return success;

		try {
			fileAccess.seek(0);
			// On an empty or too short file, readInt or readFully throws an EOFException, and
			// false is returned. So does a length that the file cannot hold.
			int jsonLength = fileAccess.readInt();
			if (jsonLength < 0 || jsonLength > fileAccess.length() - 4)
				return success;
			byte[] jsonBytes = new byte[jsonLength];
			fileAccess.readFully(jsonBytes);

			JSONObject jsonObject = new JSONObject(new String(jsonBytes));
			// Fields are assigned one by one. A missing key still leaves the earlier fields
			// overwritten even though false is returned.
			pointerHeader = jsonObject.getLong(FILE_ADDRESS_HEADER);
			pointerMeasuring = jsonObject.getLong(FILE_ADDRESS_MEASURING);
			serialNumber = jsonObject.getString(FILE_SERIALNUMBER);
			softwareVersion = jsonObject.getString(FILE_SOFTWAREVERSION);
			// The app version is optional. Headers without it read as an empty string instead of
			// failing.
			appversion = jsonObject.optString(FILE_APPVERSION);
			date = jsonObject.getString(FILE_DATE);
			version = jsonObject.getString(FILE_VERSION);

			success = true;
		}
		catch (JSONException e) {
			/* Fehler wird ueber den Rueckgabewert gemeldet */
		}
		catch (IOException e) {
			/* Fehler wird ueber den Rueckgabewert gemeldet */
		}

		return success;
	}

	@Override
	public String toString() {
		return serialNumber + " " + date; //$NON-NLS-1$
	}

	/**
	 * @return The file extension (for saves) as string.
	 */
	public static String getFileExtension() {
		return FILE_EXTENSION;
	}

	/**
	 * The offset to the beginning of the measuring data inside files.
	 */
	public long getDataOffset() {
		return FILE_DATA_OFFSET;
	}

	/**
	 * The offset to the beginning of the eprom data inside files.
	 */
	public long getEpromOffset() {
		return FILE_EPROM_OFFSET;
	}

}
