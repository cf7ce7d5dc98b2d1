/*
 * Reads a device's battery state over a byte stream. A request is written to the output stream,
 * and the reply is taken byte by byte from a ReaderThread queue and parsed into a DeviceState.
 * Each query runs as a Transmission on a single-thread executor, so queries are handled one at a
 * time in the order they were submitted. A separate watcher thread reports the outcome of each
 * query to the listener, and a lost reader connection shuts the executor down.
 */
package de.pridevo.ir.device;

import android.util.Log;

import de.pridevo.streamreader.ReaderThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IRDevice implements ReaderThread.ReaderListener
{
    private static final String TAG = IRDevice.class.getName();

    /**
     * This limit is counted from submission, so time a query spends queued behind an earlier
     * transmission counts against it.
     */
    private int timeout = 500; // ms
    private OutputStream outputStream;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private DeviceConnectionListener connectionListener;

    public IRDevice(DeviceConnectionListener listener, InputStream inputStream, OutputStream outputStream)
    {
        this.connectionListener = listener;
        this.outputStream = outputStream;
    }

    public void readState()
    {
        Transmission t = new Transmission(ReaderThread.getReaderThread(this));
        final Future<DeviceState> future = executor.submit(t);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceState state = future.get(timeout, TimeUnit.MILLISECONDS);
                    if (connectionListener != null)
                        connectionListener.onDeviceStateReady(state);
                } catch (TimeoutException e) {
                    // cancel(true) interrupts the worker thread if the transmission is still
                    // running.
                    future.cancel(true);
                    if (connectionListener != null)
                        connectionListener.onDeviceTimeout();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    // The transmission threw, for example because the request could not be
                    // written, and this is reported as a lost connection.
                    future.cancel(true);
                    if (connectionListener != null)
                        connectionListener.onDeviceConnectionLost();
                }
            }
        }).start();
    }

    /** Device connection and status callback */
    public interface DeviceConnectionListener {
        public void onDeviceConnectionLost();
        public void onDeviceStateReady(DeviceState state);
        void onDeviceTimeout();
    }

    //////////////////////////////////////////////////////////
    ///      Callbacks
    //////////////////////////////////////////////////////////

    @Override
    public void onReaderConnectionLost() {
        Log.e(TAG, "notify connection lost");

        // shutdownNow interrupts a running transmission and discards queued ones, and after that
        // the executor rejects any later readState submission.
        executor.shutdownNow();
        if (connectionListener != null)
            connectionListener.onDeviceConnectionLost();
    }


    //////////////////////////////////////////////////////////
    ///      Data Transmission
    //////////////////////////////////////////////////////////

    public class Transmission implements Callable<DeviceState>
    {
        private ReaderThread readerThread;

        public Transmission(ReaderThread readerThread)
        {
            this.readerThread = readerThread;
        }

        @Override
        public DeviceState call() throws Exception
        {
            byte[] answerBegin = new byte[] { 'E', '-', 'S', '{' };
            byte[] answerEnd = new byte[] { '}', 'E', '-', 'S' };

            DeviceState devstate = new DeviceState();

            // Send request
            try {
                outputStream.write("E-S:".getBytes());
            } catch (IOException e) {
                // The write failure reaches the watcher as an ExecutionException.
                throw new Exception();
            }

            // Wait for response
            readBytes(answerBegin);
            // Bytes up to and including the start marker have already been consumed, so for the
            // stream E-S{"soc":500}E-S this read returns "soc":500}E-S, with the end marker
            // included.
            String response = new String(readBytes(answerEnd));

            // Parse device state: restore the opening brace and drop the trailing end marker
            devstate.parseJSON("{" + response.substring(0, response.length()-3));

            // The result of parseJSON is not checked, so a malformed reply still returns a state
            // whose soc stays at -1.
            return devstate;
        }

        /** Read from the queue until the required sequence of bytes has been found
         * @param target Sequence of bytes to find
         * @return List of bytes until the target was found
         * @throws InterruptedException
         */
        private byte[] readBytes(byte[] target) throws InterruptedException {

            ArrayList<Byte> bytes = new ArrayList<>();
            int idx = 0;
            byte b;

            // idx counts how many leading bytes of the target have just matched, and a mismatch
            // restarts it at 1 if the byte can begin the target, otherwise at 0. For target }E-S
            // and input }}E-S, the second } resets idx to 1, and E, - and S then bring it to 4.
            while (idx < target.length) {
                b = this.readerThread.readFromQueue();

                bytes.add(b);
                if (b == target[idx])
                    idx++;
                else if (b == target[0])
                    idx = 1;
                else
                    idx = 0;
            }

            byte[] b_bytes = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++)
                b_bytes[i] = bytes.get(i);

            return b_bytes;
        }
    }
}
