package de.pridevo.ir;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import de.pridevo.AppStatics;
import de.pridevo.Await;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.IRAdapterStandIn;
import de.pridevo.ir.pref.Preferences;

import org.robolectric.shadows.ShadowToast;

/** A paired IR adapter (the stand-in), the app's services, an accepted EULA. */
class ReadoutFixture {

    static final String ADDRESS = "00:11:22:AA:BB:CC";

    static IRAdapterStandIn prepare(boolean rememberAdapter) throws Exception {
        AppStatics.reset();
        IRAdapterStandIn adapter = new IRAdapterStandIn().attach(AndroidHost.pairDevice(ADDRESS, "IR-Adapter"));
        AndroidHost.provideServices();
        Context app = AndroidHost.app();
        // `commit` writes synchronously, so the accepted flag is stored before any activity is
        // built.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putString("eula.accepted", "1").commit();
        if (rememberAdapter)
            Preferences.setLastbtdevice(app, ADDRESS);
        return adapter;
    }

    static Button start(Activity activity) {
        // The same button serves both connecting and reading out, so callers look it up again each
        // time instead of keeping it.
        return activity.findViewById(R.id.buttonStart);
    }

    /** Taps "Verbinden" and waits until the adapter is connected. */
    static void connect(Activity activity) throws InterruptedException {
        assertEquals("Verbinden", start(activity).getText().toString());
        start(activity).performClick();
        // Both the enabled state and the label are checked, for up to 10000 ms.
        Await.until("connected", () -> start(activity).isEnabled()
                && "Auslesen".equals(start(activity).getText().toString()), 10000);
    }

    /** Taps "Auslesen" and waits for the toast that ends the readout. */
    static void readout(Activity activity, String toast) throws InterruptedException {
        start(activity).performClick();
        // The latest toast is compared by exact text, for up to 60000 ms.
        Await.until(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()), 60000);
    }
}
