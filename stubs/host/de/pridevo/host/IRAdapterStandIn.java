package de.pridevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth IR adapter and the measuring device behind it, attached to the socket
 * Robolectric hands the app and loaded from ir-adapter.json. It answers the app's protocol: frames
 * (start byte 33, length, two zero bytes, command, data, checksum; command 0 for an error), reading
 * RAM (0x14) from a memory image laid out the way the device keeps it (identity, pointers, EPROM,
 * measurement records growing up from the RAM start, headers growing down from the RAM end), the
 * JSON command (50) with its sub-commands, the battery state ("E-S:") and the NGP text requests.
 */
public class IRAdapterStandIn implements Runnable {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int RECORD_SIZE = 128;
    private static final int HEADER_SIZE = 32;
    private static final int JSON_BUFFER = 0x20000;

    private final JSONObject data;
    private final byte[] memory = new byte[0x30000];
    private final long ramStart;
    private final long ramEnd;
    private int records;
    private int checksumErrors = 0;
    private boolean jsonLicence;
    private BluetoothSocket socket;
    private boolean connected = false;
    private InputStream fromApp;
    private OutputStream toApp;

    public IRAdapterStandIn() throws IOException, JSONException {
        data = new JSONObject(new String(getClass().getClassLoader().getResourceAsStream("ir-adapter.json").readAllBytes(),
                StandardCharsets.UTF_8));
        ramStart = data.getLong("ramStart");
        ramEnd = data.getLong("ramEnd");
        jsonLicence = data.getBoolean("jsonLicence");
        for (int i = 0; i < ramEnd; i++)
            memory[i] = (byte) (i * 31 + 7);
        for (int i = 0x07BE; i < 0x0800; i++)
            memory[i] = 0;
        put(0x0FEE, data.getString("serialnumber"));
        put(0x0FF7, data.getString("softwareversion"));
        putAddress(0x0FBE, ramStart);
        putAddress(0x0FC2, ramEnd);
        records = 0;
        for (int i = 0; i < data.getInt("measurements"); i++)
            addMeasurement();
        setPointers();
    }

    /** Attaches to the RFCOMM socket of the paired device the app will connect to. */
    public IRAdapterStandIn attach(BluetoothDevice device) throws IOException {
        try {
            // Robolectric hands every caller one socket until it is dropped: a new link needs a new one
            java.lang.reflect.Field shared = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(this, "IRAdapterStandIn");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Attaches to plain streams (tests of the protocol classes without Bluetooth). */
    public IRAdapterStandIn attach(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        Thread thread = new Thread(this, "IRAdapterStandIn");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    // ---- the device's state ----

    /** Records one more measurement, as the device does while it measures. */
    public synchronized void addMeasurement() {
        long record = ramStart + (long) records * RECORD_SIZE;
        for (int i = 0; i < RECORD_SIZE; i++)
            memory[(int) record + i] = (byte) (records * 17 + i);
        long header = ramEnd - 128 - (long) (records + 1) * HEADER_SIZE;
        for (int i = 0; i < HEADER_SIZE; i++)
            memory[(int) header + i] = (byte) (0x80 + records);
        records++;
        setPointers();
    }

    /** Breaks the link, as an adapter does that is switched off or out of range. */
    public void disconnect() throws IOException {
        toApp.close();
    }

    /** Clears the measurement memory. */
    public synchronized void erase() {
        records = 0;
        setPointers();
    }

    public synchronized void setJsonLicence(boolean licence) {
        jsonLicence = licence;
    }

    /** The next frames are answered with a checksum error frame. */
    public synchronized void failNextFrames(int count) {
        checksumErrors = count;
    }

    public synchronized void writeMemory(long address, byte[] bytes) {
        System.arraycopy(bytes, 0, memory, (int) address, bytes.length);
    }

    public synchronized byte[] readMemory(long address, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(memory, (int) address, copy, 0, length);
        return copy;
    }

    /** Stands for the send key of an NGP device: the session list goes to the app. */
    public void pressSendKey() throws IOException, JSONException {
        JSONObject sessions = data.getJSONObject("ngpSessions");
        JSONObject list = new JSONObject();
        for (Iterator<String> it = sessions.keys(); it.hasNext(); ) {
            String session = it.next();
            JSONArray entries = new JSONArray();
            JSONArray times = sessions.getJSONArray(session);
            for (int i = 0; i < times.length(); i++)
                entries.put(new JSONObject().put("time", times.getJSONObject(i).getString("time")));
            list.put(session, entries);
        }
        send(list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void setPointers() {
        putAddress(0x0FE5, ramStart + (long) records * RECORD_SIZE);
        putAddress(0x0FE9, ramEnd - 128 - (long) records * HEADER_SIZE);
    }

    private void put(int address, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, memory, address, bytes.length);
    }

    /** Four bytes as the app decodes them: unused, bank, middle and low byte. */
    private void putAddress(int address, long value) {
        memory[address] = 0;
        memory[address + 1] = (byte) (value >> 16);
        memory[address + 2] = (byte) (value >> 8);
        memory[address + 3] = (byte) value;
    }

    // ---- the protocol ----

    @Override
    public void run() {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int b;
            while ((b = next()) >= 0) {
                if (b == 33 && text.size() == 0) {
                    frame();
                } else if (b == 'E' && text.size() == 0) {
                    byte[] rest = readFully(3);
                    if (new String(rest, StandardCharsets.US_ASCII).equals("-S:"))
                        battery();
                } else if (b == '\n') {
                    ngp(text.toString("UTF-8"));
                    text.reset();
                } else {
                    text.write(b);
                }
            }
        } catch (IOException | JSONException e) {
            // the app closed the link
        }
    }

    private void frame() throws IOException, JSONException {
        int length = next() & 0xff;
        byte[] frame = new byte[length + 1];
        frame[0] = 33;
        frame[1] = (byte) length;
        System.arraycopy(readFully(length - 1), 0, frame, 2, length - 1);
        byte sum = 0;
        for (int i = 1; i < frame.length - 1; i++)
            sum += frame[i];
        boolean fail;
        synchronized (this) {
            fail = checksumErrors > 0;
            if (fail)
                checksumErrors--;
        }
        if (sum != frame[frame.length - 1] || fail) {
            answer((byte) 0, new byte[] { 8 });
            return;
        }
        byte command = frame[4];
        byte[] request = new byte[frame.length - 6];
        System.arraycopy(frame, 5, request, 0, request.length);
        if (command == 0x14) {
            long address = (request[0] & 0xff) + (request[1] & 0xff) * 256L + (request[2] & 0xff) * 65536L;
            answer(command, readMemory(address, request[3] & 0xff));
        } else if (command == 50) {
            answer(command, json(request));
        } else {
            answer(command, new byte[0]);
        }
    }

    /**
     * Places the JSON text in memory and answers status, address (bank, middle, low) and size
     * (high, low); without data for the request it answers the device's status code alone.
     */
    private synchronized byte[] json(byte[] request) throws JSONException {
        if (!jsonLicence)
            return new byte[] { -3, 0, 0, 0, 0, 0 };
        JSONArray measurements = data.getJSONArray("jsonMeasurements");
        JSONObject answer;
        if (request.length == 0 || request[0] == 0) {
            answer = new JSONObject(data.getJSONObject("deviceInfo").toString()).put("meas_count", measurements.length());
        } else if (request[0] == 1 || request[0] == 2) {
            int number = ((request[1] & 0xff) << 8) + (request[2] & 0xff);
            if (number < 0 || number >= measurements.length())
                return new byte[] { -2, 0, 0, 0, 0, 0 };
            JSONObject measurement = measurements.getJSONObject(number);
            JSONArray results = measurement.getJSONArray("results");
            answer = new JSONObject();
            if (request[0] == 1) {
                answer.put("number", number).put("name", measurement.getString("name"))
                        .put("start", measurement.getString("start")).put("result_cnt", results.length());
            } else {
                // two result fields per call, from the requested entry on
                for (int i = request[3] & 0xff; i < results.length() && i < (request[3] & 0xff) + 2; i++)
                    answer.put("result" + i, results.getJSONObject(i));
            }
        } else {
            return new byte[] { -1, 0, 0, 0, 0, 0 };
        }
        byte[] text = answer.toString().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, memory, JSON_BUFFER, text.length);
        return new byte[] { 0, (byte) (JSON_BUFFER >> 16), (byte) (JSON_BUFFER >> 8), (byte) JSON_BUFFER,
                (byte) (text.length >> 8), (byte) text.length };
    }

    private void battery() throws IOException, JSONException {
        send(("E-S" + data.getJSONObject("battery").toString() + "E-S").getBytes(StandardCharsets.US_ASCII));
    }

    /** A request "session/time\"" answers that measurement's JSON; anything else an empty object. */
    private void ngp(String request) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        String[] parts = request.replace("\"", "").split("/");
        JSONObject sessions = data.getJSONObject("ngpSessions");
        if (parts.length == 2 && sessions.has(parts[0])) {
            JSONArray times = sessions.getJSONArray(parts[0]);
            for (int i = 0; i < times.length(); i++)
                if (times.getJSONObject(i).getString("time").equals(parts[1]))
                    answer = times.getJSONObject(i).getJSONObject("measurement");
        }
        send(answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answer(byte command, byte[] payload) throws IOException {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 33;
        frame[1] = (byte) (5 + payload.length);
        frame[4] = command;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        byte sum = 0;
        for (int i = 1; i < frame.length - 1; i++)
            sum += frame[i];
        frame[frame.length - 1] = sum;
        send(frame);
    }

    private synchronized void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    /**
     * The app writes without flushing, and a pipe tells its reader of such bytes only once a
     * second, so the stand-in polls for them.
     */
    private int next() throws IOException {
        try {
            while (fromApp.available() == 0) {
                // a socket the app closes ends the link on both sides, as on a device
                if (socket != null && connected && !socket.isConnected()) {
                    toApp.close();
                    return -1;
                }
                connected |= socket != null && socket.isConnected();
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            return -1;
        }
        return fromApp.read();
    }

    private byte[] readFully(int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int b = next();
            if (b < 0)
                throw new IOException("closed");
            bytes[i] = (byte) b;
        }
        return bytes;
    }
}
