/*
 * Runs one shared background thread that reads a stream byte by byte into a bounded queue, from
 * which consumers pull bytes. getReaderThread creates and starts the instance on first use.
 * Callers then hand it a stream with setStream, and until one is set the thread checks every 100
 * ms. When a read fails with an IOException, the instance unregisters itself and tells the
 * listener, so the next getReaderThread call builds a fresh thread.
 */
package de.pridevo.streamreader;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

public class ReaderThread extends Thread {
    public interface ReaderListener {
        void onReaderConnectionLost();
    }

    private static final String TAG = ReaderThread.class.getName();
    private static ReaderThread readerThread = null;

    /**
     * Volatile so that a stream set from a caller's thread becomes visible to the reading loop.
     */
    private volatile DataInputStream inputStream;
    private ReaderListener readerListener;
    private ArrayBlockingQueue<Byte> inputQueue;


    private ReaderThread() {
        inputStream = null;
        // The queue holds 1024 bytes and hands out access in fair order; once it is full, put in
        // run blocks reading until consumers remove bytes.
        inputQueue = new ArrayBlockingQueue<>(1024, true);
        setName("InputStream Reader");
    }


    public void setStream(InputStream is) {
        if (is == null) return;
        inputStream = new DataInputStream(is);
    }


    /**
     * Synchronized, so concurrent first calls still create and start only one thread; passing a
     * null listener keeps the one already registered.
     */
    public static synchronized ReaderThread getReaderThread(ReaderListener readerListener) {
        if (readerThread == null) {
            ReaderThread.readerThread = new ReaderThread();
            ReaderThread.readerThread.start();
        }
        if (readerListener != null) {
            ReaderThread.readerThread.readerListener = readerListener;
        }
        return ReaderThread.readerThread;
    }


    @Override
    public void run() {
        try {
            while (true) {
                if (inputStream == null) {
                    // wait until a stream has been set
                    //noinspection BusyWait
                    Thread.sleep(100);
                    continue;
                }
                byte b = inputStream.readByte();
                inputQueue.put(b);
            }
        } catch (IOException e) {
            // Released before the listener hears of it, so a listener that reconnects gets a
            // fresh thread.
            release(this);
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onReaderConnectionLost();
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "readByte: InterruptedException");
        }
        release(this);
    }


    private static synchronized void release(ReaderThread thread) {
        // A newer thread, started in the meantime, stays registered.
        if (ReaderThread.readerThread == thread)
            ReaderThread.readerThread = null;
    }


    public boolean isRunning() {
        return getState() != Thread.State.TERMINATED && isAlive();
    }


    public byte readFromQueue() throws InterruptedException {
        while (true) {
            try {
                // remove throws on an empty queue, so this loop retries every 1 ms and only
                // returns once a byte arrives or the caller is interrupted.
                return inputQueue.remove();
            } catch (NoSuchElementException e) {
                Thread.sleep(1);
            }
        }
    }


    public byte readFromNewJSONQueue() throws InterruptedException {
        // gives up after 10 empty polls and returns 0
        byte b = 0;
        for (int i = 0; i < 10; i++) {
            try {
                b = inputQueue.remove();
                return b;
            } catch (NoSuchElementException e) {
                Thread.sleep(1);
            }
        }
        return b;
    }


    public void flush() {
        inputQueue.clear();
    }

    public static String byteToHexString(byte b) {
        StringBuffer s = new StringBuffer();
        // Masking maps a signed byte onto 0 to 255, so -1 becomes 255 and prints "ff"; values
        // below 16 get a leading zero, so 10 prints "0a".
        int value = b & 0xff;
        if (value < 0x10) { s.append("0"); }
        s.append(Long.toString(value, 16));
        return s.toString();
    }
}
