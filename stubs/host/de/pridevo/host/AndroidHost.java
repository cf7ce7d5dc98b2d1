package de.pridevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import de.pridevo.bluetooth.BluetoothService;
import de.pridevo.cloud.sync.SyncService;
import de.pridevo.cloud.sync.auth.Authenticator;
import de.pridevo.ir.protocol.IRProtocolService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Host glue: plays the part of the Android system that Robolectric leaves out. It creates the
 * app's bound services and hands their binders to bindService, pairs a Bluetooth device, points
 * the app's server setting at the cloud stand-in, and runs a sync the way the system does: the
 * account manager asks the authenticator for the token, the sync service's binder starts the sync.
 */
public class AndroidHost {

    public static final String AUTHORITY = "de.pridevo.cloud.provider";
    public static final String ACCOUNT_TYPE = "cloud.pridevo.de";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the Bluetooth and IR protocol services, as the system does on the first bind. */
    public static void provideServices() {
        provide(BluetoothService.class);
        provide(IRProtocolService.class);
    }

    private static void provide(Class<? extends Service> serviceClass) {
        Application app = app();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Switches Bluetooth on and pairs a device with the given address and name. */
    public static BluetoothDevice pairDevice(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The app's server setting, pointed at the cloud stand-in on this machine. */
    public static void useServer(CloudServerStandIn server) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server", server.getRestUrl()).commit();
    }

    /** The account as the login screen leaves it (see AuthenticatorActivity). */
    public static Account addAccount(String user, String password) {
        Account account = new Account(user, ACCOUNT_TYPE);
        AccountManager.get(app()).addAccountExplicitly(account, password, null);
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        return account;
    }

    /** Completes the queued downloads, as the download manager does, and tells the app. */
    public static void completeDownloads() throws Exception {
        // one external storage, as on a device: Robolectric keeps its root apart from the Downloads folder
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        for (long id = 0, found = 0; found < shadowOf(downloads).getRequestCount(); id++) {
            if (shadowOf(downloads).getRequest(id) == null)
                continue;
            found++;
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
            File target = new File(request.getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a blocking call on a worker thread, as the system's binder threads do, while the main
     * looper delivers the network answers it waits for.
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long end = System.currentTimeMillis() + 60000;
        while (!task.isDone()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("no answer");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Runs one sync of the account through the sync service and returns its result, after the
     * broadcast it sends has been delivered.
     */
    public static SyncResult sync(Account account) throws Exception {
        Application app = app();
        AccountManager accountManager = AccountManager.get(app);
        if (accountManager.peekAuthToken(account, ACCOUNT_TYPE) == null) {
            Bundle token = offMainThread(() -> new Authenticator(app).getAuthToken(null, account, ACCOUNT_TYPE, null));
            accountManager.setAuthToken(account, ACCOUNT_TYPE, token.getString(AccountManager.KEY_AUTHTOKEN));
        }
        SyncService service = Robolectric.setupService(SyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        // only the system may start a sync
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, AUTHORITY, account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        if (!done.await(60, TimeUnit.SECONDS))
            throw new IllegalStateException("sync did not finish");
        shadowOf(Looper.getMainLooper()).idle();
        SyncShadowContentResolver.syncDone(account, AUTHORITY);
        return result[0];
    }
}
