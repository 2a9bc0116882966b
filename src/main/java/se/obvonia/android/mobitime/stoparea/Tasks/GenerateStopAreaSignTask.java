package se.obvonia.android.mobitime.stoparea.Tasks;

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
 * Draws the stop-area sign of the region passed to execute: a square in the region's header colour
 * (colour 23) with a white border and a white pole mark. The callback gets it with useSmallMap = 1 when the
 * region shows vehicles on its maps (featuresVehicleMap bit 0x200), where the sign is drawn small.
 */
public class GenerateStopAreaSignTask extends AsyncTask<Region, Void, Bitmap> {
    private static final int SIZE_DP = 32;

    public interface IBitmapCreated {
        void onCreated(Bitmap bitmap, int useSmallMap);
    }

    private final WeakReference<IBitmapCreated> callbackRef;
    private int useSmallMap;

    public GenerateStopAreaSignTask(IBitmapCreated callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Bitmap doInBackground(Region... regions) {
        Region region = regions[0];
        useSmallMap = (region.featuresVehicleMap & 0x200) != 0 ? 1 : 0;
        int size = Math.round(SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float border = size / 12f;
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, size, size), border * 2, border * 2, paint);
        paint.setColor(region.colors[23]);
        canvas.drawRoundRect(new RectF(border, border, size - border, size - border), border, border, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(size * 0.45f, size * 0.25f, size * 0.55f, size * 0.75f, paint);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        IBitmapCreated callback = callbackRef.get();
        if (callback != null) {
            callback.onCreated(bitmap, useSmallMap);
        } else {
            bitmap.recycle();
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        if (bitmap != null) bitmap.recycle();
    }
}
