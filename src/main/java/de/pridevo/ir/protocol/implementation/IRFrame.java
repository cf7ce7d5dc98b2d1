/*
 * Sends command frames to a device over a byte stream and returns the checked payload of its
 * reply. transceive retries transceiveSingle, which submits a Transmission to a single-thread
 * executor and waits with a timeout. The Transmission builds the frame with buildFrame, writes it
 * to the shared DataOutputStream, reads the reply byte by byte from the ReaderThread queue and
 * unpacks it with getDataFromFrame. retrysDone is shared by transceive and transceiveSingle to
 * stretch the timeout. When the reader reports a lost connection, onReaderConnectionLost shuts the
 * executor down, so every later transceiveSingle fails, and it tells the listener.
 */
package de.pridevo.ir.protocol.implementation;

import android.util.Log;

import de.pridevo.streamreader.ReaderThread;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IRFrame implements ReaderThread.ReaderListener {
	private static final String TAG = IRFrame.class.getCanonicalName();
	private int timeout = 2000;
	private int retrys = 10;
	/**
	 * Attempts that have failed so far in the current transceive call; it is reset at the start of
	 * that call and read by transceiveSingle to scale the timeout.
	 */
	private int retrysDone = 0;
	private DataOutputStream outputStream;
	/**
	 * Has a single worker thread, so at most one Transmission writes and reads at a time and later
	 * ones queue behind it.
	 */
	private ExecutorService executor;
	private IRConnectionListener connectionListener;

	public IRFrame(IRConnectionListener connectionListener, InputStream inputStream, OutputStream outputStream)
			throws IRException {
		if ((inputStream == null) || (outputStream == null))
			throw new IRException(IRException.TYP_CONNECTION_LOST);
		// Passes this frame as ReaderListener to the reader thread; its onReaderConnectionLost
		// callback shuts down the executor created below.
		ReaderThread.getReaderThread(this);
		executor = Executors.newSingleThreadExecutor();
		this.outputStream = new DataOutputStream(outputStream);
		this.connectionListener = connectionListener;
	}
	
	public DataOutputStream getOutputStream() {
		return outputStream;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setRetrys(int value) {
		retrys = value;
	}

	public int getRetrys() {
		return retrys;
	}

	/**
	 * Writes the bytes as they are, with no frame, no checksum, no reply read and no executor; any
	 * write failure is reported as a lost connection.
	 */
	public void transceivePlain(byte data[]) throws IRException {
		try {
			outputStream.write(data);
		} catch (Exception e) {
			throw new IRException(IRException.TYP_CONNECTION_LOST);
		}
	}

	/**
	 * Error types 0, 1, 10 and 11 are thrown at once. Any other type is retried until retrys
	 * attempts have failed, so a value of 1 or less allows no retry.
	 */
	public byte[] transceive(byte command, byte[] data) throws IRException {
		byte[] response = null;
		// The counter is kept per call, so the timeout in transceiveSingle starts again at its
		// base value.
		retrysDone = 0;
		while (true) {
			try {
				response = transceiveSingle(command, data);
				break;
			} catch (IRException e) {
				switch (e.getTyp()) {
				case IRException.TYP_GENEREL:
				case IRException.TYP_UNKOWN_DEVICE:
				case IRException.TYP_CONNECTION_LOST:
				case IRException.TYP_INTERRUPTED:
					throw e;
				default:
					// Example with retrys 3: the third failure makes retrysDone 3 and rethrows, so
					// at most three attempts run.
					retrysDone++;
					if (retrysDone >= retrys)
						throw e;
					Log.w(TAG, e.getMessage());
					break;
				}
			}
			if (response != null)
				break;
		}
		return response;
	}

	public byte[] transceiveSingle(byte command, byte[] data) throws IRException {
		Transmission transmission = new Transmission(ReaderThread.getReaderThread(this), command, data);
		// Once onReaderConnectionLost has shut the executor down, a submit would be rejected; this
		// check reports a general IRException instead.
		if (executor.isShutdown() || executor.isTerminated())
			throw new IRException(IRException.TYP_GENEREL);
		// With timeout 2000 and two retries done, the wait below is 2000 × 1.21 = 2420 ms.
		Future<byte[]> future = executor.submit(transmission);
		try {
			// the timeout grows by 10% with every retry already done
			return future.get((long) (timeout * Math.pow(1.1, retrysDone)), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker if it is still reading, so a timed-out
			// Transmission can release the single thread before the next attempt is queued.
			future.cancel(true);
			Log.w(TAG, "timeout");
			throw new IRException(IRException.TYP_READ_TIMEOUT);
		} catch (InterruptedException e) {
			// The caller was interrupted: the transmission is cancelled, the interrupt kept, and
			// type 11 is not retried.
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new IRException(IRException.TYP_INTERRUPTED);
		} catch (ExecutionException e) {
			future.cancel(true);
			// call declares only IRException and turns every other Exception into one, so the
			// cause here is the IRException it threw, such as a checksum or command mismatch.
			throw (IRException) e.getCause();
		}
	}

	/**
	 * Expects a whole frame from readFrame. The checksum in the last byte is checked first, then
	 * bytes 5 to length-2 are copied out. A command byte of 0 marks an error reply, and its first
	 * data byte becomes the IRException type.
	 */
	private byte[] getDataFromFrame(byte[] frame) throws IRException {
		byte checksum = calcChecksum(frame);
		byte[] data = new byte[frame.length - 5 - 1];
		if (checksum != frame[frame.length - 1]) {
			throw new IRException(IRException.TYP_READ_CHECKSUM);
		}
		System.arraycopy(frame, 5, data, 0, data.length);
		if (frame[4] == 0) {
			throw new IRException(data[0]);
		}
		return data;
	}

	private byte[] buildFrame(byte command, byte[] data) {
		// Layout is start byte 33, length byte, two zero bytes, command, data, checksum. The
		// length byte is the index of the checksum: command 16 with data {1, 2} gives an 8-byte
		// frame with frame[1] = 7 and checksum 7+0+0+16+1+2 = 26.
		byte[] frame = new byte[5 + data.length + 1];
		frame[0] = 33;
		frame[1] = (byte) (5 + data.length);
		frame[2] = 0;
		frame[3] = 0;
		frame[4] = command;
		System.arraycopy(data, 0, frame, 5, data.length);
		frame[frame.length - 1] = calcChecksum(frame);
		return frame;
	}

	private byte calcChecksum(byte[] data) {
		byte checksum = 0;
		// Sums every byte except the start byte and the last byte, wrapping in byte arithmetic.
		// The same range serves for building and for checking, because in a received frame the
		// last byte is the checksum itself.
		for (int i = 1; i < data.length - 1; i++)
			checksum += data[i];
		return checksum;
	}

	/**
	 * Each byte becomes two lowercase hex digits and a space, so {10, -1} gives "0a ff " with a
	 * trailing space.
	 */
	public static String byteArrayToHexString(byte[] array) {
		if (array == null)
			return "null";
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if ((array[i] & 0xff) < 0x10)
				hexString.append("0");
			hexString.append(Long.toString((array[i] & 0xff), 16));
			hexString.append(' ');
		}
		return hexString.toString();
	}

	/**
	 * Pads to two lowercase digits: 5 gives "05" and -1 gives "ff".
	 */
	public static String byteToHexString(byte b) {
		StringBuffer hexString = new StringBuffer();
		if ((b & 0xff) < 0x10)
			hexString.append("0");
		hexString.append(Long.toString((b & 0xff), 16));
		return hexString.toString();
	}

	@Override
	public void onReaderConnectionLost() {
		Log.e(TAG, "notify connection lost");
		// shutdownNow interrupts a running Transmission and drops the queued ones.
		executor.shutdownNow();
		if (connectionListener != null) {
			connectionListener.onIRConnectionLost();
		}
	}

	public IRConnectionListener getIRConnectionListener() {
		return connectionListener;
	}



	/**
	 * There should be only one transmission running at a time. The
	 * single-thread executor runs the transmissions one after another.
	 */
	public class Transmission implements Callable<byte[]> {
		private byte[] data;

		private byte command;

		private ReaderThread readerThread;

		public Transmission(ReaderThread readerThread, byte command, byte[] data) {
			this.readerThread = readerThread;
			this.command = command;
			this.data = data;
		}

		/*
		 * this method is executed by the executor after calling
		 * executor.submit(transmission);
		 */
		public byte[] call() throws IRException {
			byte[] frame = buildFrame(command, data); // build sendframe
			try {
				// The reader is flushed before the frame is written, so nothing it clears can
				// belong to this reply.
				readerThread.flush();
				outputStream.write(frame);
				byte[] header = readHeader();
				// the response has to echo the command or be an error frame
				if ((header[4] != command) && (header[4] != 0))
					throw new IRException(IRException.TYP_READ_DIFFERENT_COMMAND);
				
				byte[] stReadFrame = readFrame(header);
				/**
				 * Exception von getDataFromFrame() wird weiter geworfen
				 */
				return getDataFromFrame(stReadFrame);
			} catch (IOException e) {
				throw new IRException(IRException.TYP_CONNECTION_LOST);
			} catch (IRException e) {
				throw(e);
			} catch (Exception e) {
				Log.e(TAG, "Transmission call()", e);
			}
			// Reached only after some other exception has been logged above.
			throw new IRException(IRException.TYP_GENEREL);
		}

		private byte[] readHeader() throws IOException, IRException {
			byte[] tmp = new byte[5];
			try {
				while (readerThread.readFromQueue() != 33);
				tmp[0] = 33;
				tmp[1] = readerThread.readFromQueue();
				// The length byte is read unsigned. A value below 5 cannot cover the five header
				// bytes plus the checksum.
				if (((tmp[1] & 0xff)+1) < 6) 
					throw new IRException(IRException.TYP_READ_WRONG_LENGTH);
				for (int i = 2; i < 5; i++) {
					tmp[i] = readerThread.readFromQueue();
				}
				return tmp;
			} catch (InterruptedException e) {
				throw new IRException(IRException.TYP_INTERRUPTED);
			}
		}

		private byte[] readFrame(byte[] header) throws IRException {
			// The length byte plus one is the total frame length: 7 gives 8 bytes, which are the 5
			// header bytes copied below, two data bytes and the checksum.
			int payload = (header[1] & 0xff)+1;
			if (payload < 6) 
				throw new IRException(IRException.TYP_READ_WRONG_LENGTH);
			byte[] res = new byte[payload];
			System.arraycopy(header, 0, res, 0, header.length);
			for (int i = 5; i < res.length; i++) {
				try {
					res[i] = readerThread.readFromQueue();
				} catch (InterruptedException e) {
					throw new IRException(IRException.TYP_INTERRUPTED);
				}
			}
			return res;
		}
	}
}
