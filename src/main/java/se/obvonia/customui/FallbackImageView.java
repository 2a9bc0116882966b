package se.obvonia.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;

/**
 * An image view that shows an image resource of the server, and a fallback image while it loads
 * and when the server has none.
 */
public class FallbackImageView extends AppCompatImageView implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess
{
	private FetchResourceTask task;

	public FallbackImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows the region's image file of the given name. A load still running for an earlier
	 * resource is cancelled, so a reused view does not get the image it showed before.
	 */
	public void setResource(int region, String name)
	{
		if (task != null)
			task.cancel(false);
		setImageResource(R.drawable.ic_fallback_image);
		task = new FetchResourceTask(region, this, this);
		task.execute(name);
	}

	@Override
	public Object process(byte[] data) throws Exception
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
			throw new IOException("Not an image");
		return bitmap;
	}

	@Override
	public void onSuccess(Object result)
	{
		task = null;
		setImageBitmap((Bitmap) result);
	}

	@Override
	public void onError(Exception e)
	{
		// The fallback image stays.
		task = null;
	}
}
