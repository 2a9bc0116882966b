package se.obvonia.customui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose image takes a tint (app:tint), as AppCompat's image views do.
 */
public class TintableImageView extends AppCompatImageView
{
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
