package de.pridevo.ir.protocol.implementation;

import static org.junit.Assert.*;

import de.pridevo.AppStatics;
import de.pridevo.Await;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.IRAdapterStandIn;
import de.pridevo.ir.filemodel.IRFileModel;
import de.pridevo.ir.protocol.IRCallback;
import de.pridevo.ir.protocol.IRProtocolConnection;
import de.pridevo.streamreader.ReaderThread;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The protocol's rules, spoken with the IR adapter stand-in over plain pipes. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IRAdapterStandIn adapter;
    private IRCommand command;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        PipedInputStream adapterIn = new PipedInputStream();
        // `appOut` feeds `adapterIn`, and `adapterOut` below feeds `appIn`, giving one pipe in
        // each direction.
        PipedOutputStream appOut = new PipedOutputStream(adapterIn);
        PipedInputStream appIn = new PipedInputStream();
        PipedOutputStream adapterOut = new PipedOutputStream(appIn);
        adapter = new IRAdapterStandIn().attach(adapterIn, adapterOut);
        // The shared reader consumes the adapter's answers from `appIn`.
        ReaderThread.getReaderThread(null).setStream(appIn);
        command = new IRCommand(null, appIn, appOut);
    }

    @Test
    public void errorFramesAreRetriedUntilTheRetriesRunOut() throws Exception {
        // Three bad frames are recovered by retrying, ten are not; the last failure surfaces as
        // `TYP_DEVICE_CHECKSUM`.
        adapter.failNextFrames(3);
        // The eight RAM bytes at 0x0FEE hold the serial number as ASCII.
        assertEquals("12345678", new String(command.readRAM(0x0FEE, 8), StandardCharsets.US_ASCII));
        adapter.failNextFrames(10);
        try {
            command.readRAM(0x0FEE, 8);
            fail("error frame");
        } catch (IRException e) {
            assertEquals(IRException.TYP_DEVICE_CHECKSUM, e.getTyp());
        }
    }

    @Test
    public void identifyReadsBank15ElseBank7AndRefusesAnUnknownDevice() throws Exception {
        IRIdentify identify = new IRIdentify(command);
        identify.identify();
        assertEquals("12345678", identify.getSerialnumber());
        assertEquals(65536, identify.getAddressRAMstart());
        assertEquals(69632, identify.getAddressRAMend());
        // 65536 + 3 * 128 = 65920, three 128-byte measurements after the RAM start.
        assertEquals(65536 + 3 * 128, identify.getAddressMeasuring());
        assertEquals(65535, identify.getEpromEnd());

        // an older device keeps its identity in bank 7
        for (int offset : new int[] { 0xBE, 0xC2, 0xE5, 0xE9, 0xEE, 0xF7 })
            adapter.writeMemory(0x0700 + offset, adapter.readMemory(0x0F00 + offset, 8));
        // Non-digits in bank 15's serial make that bank unusable, so identify falls back to bank
        // 7. It then reports an EPROM end of 32767.
        adapter.writeMemory(0x0FEE, "1234abcd".getBytes(StandardCharsets.US_ASCII));
        identify.identify();
        assertEquals(32767, identify.getEpromEnd());
        assertEquals(69632, identify.getAddressRAMend());

        // Spoiling bank 7's serial too leaves no usable bank, so identify throws
        // `TYP_UNKOWN_DEVICE`.
        adapter.writeMemory(0x07EE, "1234abcd".getBytes(StandardCharsets.US_ASCII));
        try {
            identify.identify();
            fail("unknown device");
        } catch (IRException e) {
            assertEquals(IRException.TYP_UNKOWN_DEVICE, e.getTyp());
        }
    }

    @Test
    public void jsonStatusCodesBecomeTheirErrors() throws Exception {
        assertEquals(3, command.getJSONDeviceInfo().getInt("meas_count"));
        try {
            command.getJSONMeasurement(7);
            fail("no such measurement");
        } catch (IRJSONException e) {
            assertEquals(IRJSONException.TYP_JSON_MEASUREMENT, e.getTyp());
        }
        // With the licence off, even the device info request yields `TYP_JSON_LICENCE`.
        adapter.setJsonLicence(false);
        try {
            command.getJSONDeviceInfo();
            fail("no licence");
        } catch (IRJSONException e) {
            assertEquals(IRJSONException.TYP_JSON_LICENCE, e.getTyp());
        }
    }

    @Test
    public void fileHeaderRoundTripAndUnreadableHeaders() throws Exception {
        File file = folder.newFile("readout.dat");
        IRFileModel model = new IRFileModel(file);
        // A new empty file has no header to read.
        assertFalse(model.readHeader());
        model.setSerialNumber("12345678");
        model.setSoftwareVersion("V120 A  ");
        model.setPointerHeader(69376);
        model.setPointerMeasuring(65920);
        // A null date still reads back as a date, so saving stores one anyway.
        model.setDate(null);
        assertTrue(model.saveHeader());

        IRFileModel read = new IRFileModel(file);
        assertTrue(read.readHeader());
        assertEquals("12345678", read.getSerialNumber());
        assertEquals(69376, read.getPointerHeader());
        assertEquals(65920, read.getPointerMeasuring());
        // An app version that was never set reads back as the empty string.
        assertEquals("", read.getAppVersion());
        assertNotNull(read.getDate());

        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // A file cut to 20 bytes is too short for a header.
            raw.setLength(20);
        }
        assertFalse(new IRFileModel(file).readHeader());
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // -1 written as the first int makes the header unreadable too.
            raw.writeInt(-1);
        }
        assertFalse(new IRFileModel(file).readHeader());

        // The file's directory does not exist, so both reading and saving the header return false.
        IRFileModel unopened = new IRFileModel(new File(folder.getRoot(), "fehlt/readout.dat"));
        assertFalse(unopened.readHeader());
        assertFalse(unopened.saveHeader());
    }

    @Test
    public void anInterruptedTransmissionEndsAtOnceAndKeepsTheInterrupt() throws Exception {
        // nothing answers this frame
        IRFrame frame = new IRFrame(null, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        Thread caller = Thread.currentThread();
        // A helper thread interrupts the test thread after 300 ms, while `transceive` waits for an
        // answer.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            caller.interrupt();
        }).start();
        long start = System.currentTimeMillis();
        try {
            frame.transceive((byte) 5, new byte[0]);
            fail("interrupted");
        } catch (IRException e) {
            assertEquals(IRException.TYP_INTERRUPTED, e.getTyp());
        }
        // `Thread.interrupted` both checks and clears the flag, proving the interrupt was kept
        // after the exception and resetting it for later tests.
        assertTrue(Thread.interrupted());
        // Ending within 2000 ms shows the wait stopped at the interrupt, not at a timeout.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void aListenerThatReconnectsOnALostLinkIsReadFromAgain() throws Exception {
        AppStatics.reset();
        PipedInputStream second = new PipedInputStream();
        PipedOutputStream device = new PipedOutputStream(second);
        // The callback given to the first reader hands the second pipe to the shared reader when
        // the link is lost.
        ReaderThread first = ReaderThread.getReaderThread(() -> ReaderThread.getReaderThread(null).setStream(second));
        // This stream fails on its first read, so the link is lost at once.
        first.setStream(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("link lost");
            }
        });
        // Waits up to 5000 ms for the first reader thread to end after the failure.
        first.join(5000);
        device.write(42);
        ReaderThread reader = ReaderThread.getReaderThread(null);
        Await.until("byte from the new link", () -> {
            try {
                // A 42 read from the queue proves the new link is read; an interrupt counts as not
                // yet.
                return reader.readFromNewJSONQueue() == 42;
            } catch (InterruptedException e) {
                return false;
            }
        }, 3000);
    }

    @Test
    public void aReadoutBeforeTheStreamsAreSetReportsNoStreams() throws Exception {
        AndroidHost.provideServices();
        List<Integer> errors = new ArrayList<>();
        // The proxy records the code of each `onIRProtocolError` call and returns null from every
        // IRCallback method.
        IRCallback callback = (IRCallback) Proxy.newProxyInstance(IRCallback.class.getClassLoader(), new Class<?>[] { IRCallback.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("onIRProtocolError"))
                        errors.add((Integer) args[0]);
                    return null;
                });
        IRProtocolConnection connection = new IRProtocolConnection(AndroidHost.app(), callback);
        connection.bind();
        // The readout is sent only once the service is bound, waiting up to 5000 ms.
        Await.until("bound", connection::isBounded, 5000);
        connection.readInNewJSON(IRProtocolConnection.SERVICE_MESSAGE_READOUT_NGP_JSON_LIST, "");
        // No streams were given to the service's connection, so it reports `ERROR_NO_STREAMS`.
        Await.until("no streams", () -> errors.contains(IRProtocolConnection.ERROR_NO_STREAMS), 5000);
    }
}
