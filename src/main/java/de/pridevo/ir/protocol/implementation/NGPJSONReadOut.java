package de.pridevo.ir.protocol.implementation;

import android.util.Log;

import de.pridevo.streamreader.ReaderThread;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transreceiver für alle NGP-Protokollkommandos
 *
 */
public class NGPJSONReadOut implements ReaderThread.ReaderListener {
	private static final String TAG = NGPJSONReadOut.class.getName();
	private DataOutputStream outputStream;
    ReaderThread readerThread;
    private IRConnectionListener connectionListener;
	private int timeout = 1000;	// Empfangstimeout
	private int retrys = 10;	// Wiederholungen erlaubt
	private int retrysDone = 0;	// Anzahl Wiederholungen
    
	/**
	 * @param outputStream Ausgabestrom zum Gerät
	 */
	public NGPJSONReadOut(DataOutputStream outputStream, IRConnectionListener connectionListener) {
		this.outputStream = outputStream;
		this.connectionListener = connectionListener;
	}

    /**
     * Tansreceive wiederholt zusammengehörende Aufrufe bis zur Anzahl erlaubter Wiederholungen.
     * Bei Fehler 0, 1, 10 oder 11, oder wenn alle Wiederholungen durch sind, wird der Fehler gemeldet,
     * ansonsten geloggt
     * @param frame Anforderungsframe
     * @return Antwortframe
     * @throws IRException wenn die Wiederholungen erschöpft sind oder wenn es ein schwerenr Fehler ist
     */
	private String transreceive(String frame) throws IRException {
		String rfr = null;
		// The counter is reset per call, so every request gets its own attempts.
		this.retrysDone = 0;
		do {
			try {
				rfr = transreceiveSingle(frame);
			} catch (IRException e) {
                int typ = e.getTyp();
				// Types 0, 1, 10 and 11 are never retried. Any other type is retried until 10
				// attempts in total have failed.
				if (typ == IRException.TYP_GENEREL
                        || typ == IRException.TYP_CONNECTION_LOST
                        || typ == IRException.TYP_UNKOWN_DEVICE
                        || typ == IRException.TYP_INTERRUPTED) {
					throw e;
				}
				this.retrysDone++;
				if (this.retrysDone >= this.retrys) {
					throw e;
				} else {
					Log.w(TAG, e.getMessage());
				}
			}
		} while (rfr == null);
		return rfr;
	}

	/**
	 * Sendet einen einzelnen Request
	 * @param frame Anforderungsframe
	 * @return Antwortframe
	 * @throws IRException beim Empfang
	 */
	private String transreceiveSingle(String frame) throws IRException {
		try {
			this.readerThread = ReaderThread.getReaderThread(this);
			this.readerThread.flush();
			this.outputStream.write(frame.getBytes());
			// Nun kann ohne sofortiges Lesen auf Empfang geschaltet werden
			return readJSON();
		} catch (IOException e) {
			// I/O failure becomes type 1, so transreceive does not retry it.
			throw new IRException(IRException.TYP_CONNECTION_LOST);
		} catch (IRException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Transmission call()", e);
			// Unexpected exceptions become type 0, which is also not retried.
			throw new IRException(IRException.TYP_GENEREL);
		}
	}

    /**
     *
     * @return Das Ergebnis-JSON als String
     * @throws IOException, IRException
     */
	private String readJSON() throws IOException, IRException {
		// A zero byte means "no data yet". Reading stops only after 10 such polls, each followed
		// by a 1000 ms sleep, so one call waits at least about 10 s.
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		int counter = 0;
        try {
            while (counter < retrys) {
                byte b = this.readerThread.readFromNewJSONQueue();
                if (b == 0) {
                    counter++;
                    Thread.sleep(this.timeout, 0);
                    continue;
                } else {
                    bytes.add(b);
                }
            }
        } catch (InterruptedException e) {
            // The interrupt is kept, and transreceive does not retry type 11.
            Thread.currentThread().interrupt();
            throw new IRException(IRException.TYP_INTERRUPTED);
        }
		String result = "";
		if (!bytes.isEmpty()) {
			// Bytes are collected first and decoded once, so multi-byte UTF-8 characters are not
			// split.
			byte[] utf8Bytes = new byte[bytes.size()];
			for (int i=0; i < bytes.size(); i++) {
				utf8Bytes[i] = bytes.get(i);
			}
			result = new String(utf8Bytes, "UTF-8");
		}
		return result;
	}

    /**
     * Broadcastet den Listenern, die Verbindung ist weg.
     */
	@Override
	public void onReaderConnectionLost() {
        Log.e(TAG, "notify connection lost");
		if (this.connectionListener != null) {
			this.connectionListener.onIRConnectionLost();
		}
	}

    /**
     * Hier wird die JSON-Anfrage verarbeitet
     * @param json JSON-Anfrage
     * @return Antwort-JSON
     */
	public JSONObject readOut(String json) throws IRException, IRJSONException {
		if (this.outputStream == null) {
			// Without an output stream the result is null, not an exception.
			return null;
		}
		String res = transreceive(json);
        JSONObject response;
        try {
            response = new JSONObject(res);
        } catch (JSONException e) {
            // No reply, or one that is not JSON, is reported as an invalid JSON reply.
            throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
        }
		return response;
	}

}
