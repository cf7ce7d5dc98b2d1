/*
 * Sets up the whole host before the activity is built: the server, the app's server setting, a
 * paired device with the adapter attached, and the service binders. It then idles the main looper
 * so pending work and any dialog come up. The decor is drawn onto an 800x1520 bitmap. A showing
 * dialog is dimmed over it and drawn at 40,400 within 720 pixels. Visible, non-empty texts are
 * printed depth first.
 */
package de.pridevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pridevo.ir.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Host glue that starts the app the way the launcher would: the cloud stand-in on 127.0.0.1 with
 * the server setting pointing at it, a paired Bluetooth device served by the IR adapter stand-in,
 * then MainActivity. It writes target/screenshots/main.png and prints the texts shown.
 * Run: mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        CloudServerStandIn server = CloudServerStandIn.start();
        AndroidHost.useServer(server);
        new IRAdapterStandIn().attach(AndroidHost.pairDevice("00:11:22:AA:BB:CC", "IR-Adapter"));
        AndroidHost.provideServices();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(800, 1520, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(decor, canvas, 800, 1520, View.MeasureSpec.EXACTLY);
        System.out.println("Screen: " + activity.getTitle());
        print(decor);
        if (dialog != null && dialog.isShowing()) {
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate(40, 400);
            draw(dialogView, canvas, 720, 720, View.MeasureSpec.AT_MOST);
            canvas.restore();
            System.out.println("Dialog:");
            print(dialogView);
        }
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void draw(View view, Canvas canvas, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
