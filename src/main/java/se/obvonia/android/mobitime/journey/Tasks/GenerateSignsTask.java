package se.obvonia.android.mobitime.journey.Tasks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Draws the three signs of a journey's route for the region passed to execute: the stop sign (a
 * square in the region's header colour, colour 23), the walking sign (a grey circle) and the change
 * sign (an orange diamond), each with a white border. The callback gets them with useSmallMap = 1
 * when the region shows vehicles on its maps (featuresVehicleMap bit 0x200), as the stop-area sign.
 */
public class GenerateSignsTask extends AsyncTask<Region, Void, Bitmap[]> {
    private static final int WALKING_COLOR = 0xFF616161;
    private static final int CHANGE_COLOR = 0xFFEF6C00;
    private static final int SIZE_DP = 24;

    public interface IBitmapCreated {
        void onCreated(Bitmap stop, Bitmap walking, Bitmap manInTheMiddle, int useSmallMap);
    }

    private final WeakReference<IBitmapCreated> callbackRef;
    private int useSmallMap;

    public GenerateSignsTask(IBitmapCreated callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Bitmap[] doInBackground(Region... regions) {
        Region region = regions[0];
        useSmallMap = (region.featuresVehicleMap & 0x200) != 0 ? 1 : 0;
        int color = region.colors[23];
        int size = Math.round(SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
        return new Bitmap[]{sign(size, color, 0), sign(size, WALKING_COLOR, 1), sign(size, CHANGE_COLOR, 2)};
    }

    /** Shape 0 a rounded square, 1 a circle, 2 a diamond. */
    private static Bitmap sign(int size, int color, int shape) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float border = size / 10f;
        if (shape == 2)
            canvas.rotate(45, size / 2f, size / 2f);
        float inset = shape == 2 ? size * 0.15f : 0;
        for (int i = 0; i < 2; i++) {
            paint.setColor(i == 0 ? Color.WHITE : color);
            RectF rect = new RectF(inset, inset, size - inset, size - inset);
            rect.inset(i * border, i * border);
            if (shape == 1)
                canvas.drawOval(rect, paint);
            else
                canvas.drawRoundRect(rect, border, border, paint);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap[] signs) {
        IBitmapCreated callback = callbackRef.get();
        if (callback != null) {
            callback.onCreated(signs[0], signs[1], signs[2], useSmallMap);
        } else {
            onCancelled(signs);
        }
    }

    @Override
    protected void onCancelled(Bitmap[] signs) {
        if (signs != null)
            for (Bitmap sign : signs) sign.recycle();
    }
}
