/*
 * An ImageView on which the user draws a signature with a finger, and which turns it into
 * Base64-encoded PNG text and back. Touch events build two paths, smoothed strokes and dots for
 * taps, which onDraw paints over any image set with setSign. getSign reads the drawing cache,
 * scales it to 500 by 200, forces each pixel to black or white and encodes the result. onMeasure
 * keeps the view at the same 5:2 ratio, so the scaling does not distort the drawing.
 */
package de.pridevo.signing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class SigningView extends ImageView {
    private static final String TAG = SigningView.class.getName();

    private Path pathLine;
    private Path pathPoint;
    private Paint paintLine;
    private Paint paintPoint;

    private static final float SIZE_X = 500;
    private static final float SIZE_Y = 200;
    /**
     * Line width in pixels, equal to 5dp; also the radius of a tap dot.
     */
    private float strokeWidth;

    /**
     * Last accepted touch point; pathIsPoint stays true while the current stroke has not yet moved
     * by the tolerance.
     */
    private float x;
    private float y;
    private boolean pathIsPoint;

    public SigningView(Context context) {
        super(context);
        init();
    }

    public SigningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Log.i(TAG, "init");
        // Needed so getSign can read the rendered view through getDrawingCache.
        setDrawingCacheEnabled(true);
        pathLine = new Path();
        pathPoint = new Path();

        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        paintLine = new Paint();
        paintLine.setColor(Color.BLACK);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(strokeWidth);

        // paintPoint keeps the default fill style, so tap circles are drawn as solid dots.
        paintPoint = new Paint();
        paintPoint.setColor(Color.BLACK);
        paintPoint.setStrokeWidth(strokeWidth);
    }

    public void setSign(String base64Png) {
        Log.i(TAG, "set sign: " + (base64Png != null ? base64Png.length() : "NULL"));
        final byte[] bitmapData = Base64.decode(base64Png, Base64.DEFAULT);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            Log.i(TAG, "unable to decode bitmap");
        }
    }

    public String getSign() {
        String retval = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap bitmap = getDrawingCache();
        // The view keeps a 5:2 ratio, so, for example, a 1000 by 400 view is halved in both
        // directions; filter false samples nearest pixels.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) SIZE_X, (int) SIZE_Y, false);

        bitmap = updateThreshold(bitmap);

        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, byteArrayOutputStream)) {
            Log.e(TAG, "unable to compress");
        }
        // Base64.DEFAULT inserts line breaks into the encoded text.
        retval = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
        }

        Log.i(TAG, "get sign: " + (retval != null ? retval.length() : "NULL") + " (" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");

        return retval;
    }

    /**
     * A pixel becomes black only when all three channels are 120 or less: (100,110,90) turns
     * black, while (100,130,90) turns white; alpha is not checked.
     */
    private Bitmap updateThreshold(Bitmap bitmap) {
        // make pixels every pixel (R-G-B <= 120) pitch black, make every other pixel white
        int r, g, b;
        int pixel;

        for (int h = 0; h < bitmap.getHeight(); h++) {
            for (int w = 0; w < bitmap.getWidth(); w++) {
                pixel = bitmap.getPixel(w, h);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);
                if ((r <= 120) && (g <= 120) && (b <= 120)) {
                    bitmap.setPixel(w, h, Color.BLACK);
                } else {
                    bitmap.setPixel(w, h, Color.WHITE);
                }
            }
        }

        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(pathLine, paintLine);
        canvas.drawPath(pathPoint, paintPoint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored and the height follows the width: a width of 1000 gives 1000
        // * 200 / 500 = 400.
        final int height = (int) (width * SIZE_Y / SIZE_X);
        setMeasuredDimension(width, height);
    }

    /**
     * Movement in pixels, on either axis, below which ACTION_MOVE adds nothing to the path.
     */
    private static final float TOUCH_TOLERANCE = 4;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pathIsPoint = true;
                pathLine.moveTo(eventX, eventY);
                x = eventX;
                y = eventY;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs((x - eventX));
                float dy = Math.abs((y - eventY));
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // The previous point is the control point and the midpoint is the end, which
                    // smooths the curve: from (10,10) with an event at (20,14), the segment ends
                    // at (15,12).
                    pathLine.quadTo(x, y, (eventX + x) / 2, (eventY + y) / 2);
                    x = eventX;
                    y = eventY;
                    pathIsPoint = false;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Closes the stroke at the last accepted point, not at the lift-off position.
                pathLine.lineTo(x, y);
                if (pathIsPoint) {
                    // A touch that never moved by the tolerance becomes a filled circle of radius
                    // strokeWidth at the lift-off point, so a tap still leaves a visible mark.
                    pathPoint.addCircle(eventX, eventY, strokeWidth, Path.Direction.CW);
                }
                invalidate();
                return true;
        }
        // Other actions, such as cancel, are not consumed.
        return false;
    }
}
