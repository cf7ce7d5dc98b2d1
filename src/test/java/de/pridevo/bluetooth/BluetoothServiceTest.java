/*
 * Drives BluetoothService through the Messenger its binder returns, the way a client process does.
 * A client first registers its own Messenger with MESSAGE_ADD_MESSENGER and then sends commands.
 * Replies come back on a main-looper handler and are collected in the shared received list, which
 * Await.until polls. The tests cover three cases: a registered client whose binder throws
 * DeadObjectException, a device without a Bluetooth adapter, and the end of the service's worker
 * thread and of each bind.
 */
package de.pridevo.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import de.pridevo.Await;
import de.pridevo.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The Bluetooth service as its clients use it: registration, status messages and its lifetime. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    /**
     * Each reply is stored as what * 100 + arg1, so one integer holds both the message kind and
     * its argument. For example, what 3 with arg1 2 is stored as 302. This only stays unambiguous
     * while arg1 is between 0 and 99.
     */
    private final List<Integer> received = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            received.add(message.what * 100 + message.arg1);
        }
    });

    /**
     * The service answers on replyTo. Commands that expect no answer of their own pass null here,
     * and obj carries the payload, such as the address string for a connect.
     */
    private static void send(Messenger service, int what, Messenger replyTo, Object obj) throws Exception {
        Message message = Message.obtain(null, what, obj);
        message.replyTo = replyTo;
        service.send(message);
    }

    /** A client whose process has died: every message to it fails. */
    private static Messenger deadClient() {
        // A dynamic proxy implements IBinder with nothing behind it. transact, which
        // Messenger.send goes through, throws DeadObjectException. equals and hashCode fall back
        // to identity, so the Messenger wrapping it can still be compared and hashed.
        IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] { IBinder.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transact": throw new DeadObjectException();
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        // Any other IBinder method answers false if its return type is boolean and
                        // null otherwise.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        return new Messenger(binder);
    }

    /**
     * Matches threads by the exact name BluetoothService. The third test takes the difference of
     * two snapshots, so threads left by earlier tests are not counted.
     */
    private static Set<Thread> serviceThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("BluetoothService")).collect(Collectors.toSet());
    }

    @Test
    public void aDeadClientIsDroppedAndTheOthersStillHearTheService() throws Exception {
        // With the shadow adapter enabled, the test expects MESSAGE_CLIENT_READY with arg1 0,
        // which is stored as MESSAGE_CLIENT_READY * 100.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Messenger service = ((BluetoothBinder) Robolectric.setupService(BluetoothService.class).onBind(new Intent())).getMessenger();
        // The dead client is registered before the live one. The ready reply must still reach
        // client after sending to this one has failed.
        send(service, BluetoothHandler.MESSAGE_ADD_MESSENGER, deadClient(), null);
        send(service, BluetoothHandler.MESSAGE_ADD_MESSENGER, client, null);
        send(service, BluetoothHandler.MESSAGE_BLUETOOTH_ENABLE, null, null);
        Await.until("ready", () -> received.contains(BluetoothConnection.MESSAGE_CLIENT_READY * 100), 5000);
    }

    @Test
    public void connectingWithoutAnAdapterLeavesTheServiceRunning() throws Exception {
        // With Bluetooth reported as unsupported, the connect request is sent first. The test then
        // expects an error reply with ERROR_CANNOT_ENABLED in arg1 for the enable that follows,
        // which shows the service kept handling messages after the connect.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Messenger service = ((BluetoothBinder) Robolectric.setupService(BluetoothService.class).onBind(new Intent())).getMessenger();
        send(service, BluetoothHandler.MESSAGE_ADD_MESSENGER, client, null);
        send(service, BluetoothHandler.MESSAGE_BLUETOOTH_CONNECT, null, "00:11:22:AA:BB:CC");
        send(service, BluetoothHandler.MESSAGE_BLUETOOTH_ENABLE, null, null);
        int cannotEnable = BluetoothConnection.MESSAGE_CLIENT_ERROR * 100 + BluetoothConnection.ERROR_CANNOT_ENABLED;
        Await.until("no adapter", () -> received.contains(cannotEnable), 5000);
    }

    @Test
    public void theServiceThreadEndsWithTheServiceAndEachBindIsReleasedOnce() throws Exception {
        // Threads with this name that already exist are removed from the later snapshot, so
        // exactly one new thread must belong to this create.
        Set<Thread> before = serviceThreads();
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class).create();
        Set<Thread> started = serviceThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        // destroy must stop the thread. join waits at most five seconds, and the assertion fails
        // if the thread is still alive after that.
        controller.destroy();
        Thread thread = started.iterator().next();
        thread.join(5000);
        assertFalse(thread.isAlive());

        // The bind half runs against the app from AndroidHost. Calling unbind twice must lead to
        // only one unbindService, so the shadow records exactly one unbound connection.
        AndroidHost.provideServices();
        BluetoothConnection connection = new BluetoothConnection(AndroidHost.app(), null);
        connection.bind();
        Await.until("bound", connection::isBounded, 5000);
        connection.unbind();
        connection.unbind();
        assertEquals(1, shadowOf(AndroidHost.app()).getUnboundServiceConnections().size());
    }
}
