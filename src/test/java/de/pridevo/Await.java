package de.pridevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

/** Lets the main looper run until the app's background work has shown its result. */
public class Await {

    /** Waits for the screen's list to show the given number of rows, and lays them out. */
    public static ListView rows(Activity activity, int rows) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        until(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 10000);
        shadowOf(list).populateItems();
        return list;
    }

    public static void until(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
