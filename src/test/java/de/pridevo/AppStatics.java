package de.pridevo;

import de.pridevo.cloud.datasource.database.DatabaseHelper;
import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;
import de.pridevo.ir.SyncReceiver;
import de.pridevo.streamreader.ReaderThread;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for many tests, and with it the app's singletons (and the
 * file provider's cached folders), which on a device live exactly as long as the process. Each
 * test starts them afresh.
 */
public class AppStatics {

    public static void reset() throws Exception {
        DatabaseHelper helper = (DatabaseHelper) set(DatabaseHelper.class, "instance", null);
        if (helper != null)
            helper.close();
        RequestQueue queue = (RequestQueue) set(PridevoCloudApi.class, "requestQueueGlobal", null);
        if (queue != null)
            queue.stop();
        Thread reader = (Thread) get(ReaderThread.class, "readerThread");
        if (reader != null) {
            reader.interrupt();
            reader.join(3000);
        }
        set(ReaderThread.class, "readerThread", null);
        ((java.util.Map<?, ?>) get(androidx.core.content.FileProvider.class, "sCache")).clear();
        set(SyncReceiver.class, "measurementCount", 0);
        set(SyncReceiver.class, "measurementArchivCount", 0);
    }

    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object set(Class<?> owner, String name, Object value) throws Exception {
        Object old = get(owner, name);
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
        return old;
    }
}
