/*
 * Stand-in for the NetworkImageView of the app's own Volley fork, which could draw the picture
 * round with a border (setStyle, setSideColor, setSideWidth). It shadows the served
 * com.mcxiaoke.volley:library:1.0.19 class of this name (nothing else in that jar uses it) and loads
 * through the stand-in ImageLoader beside it.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;

public class NetworkImageView extends ImageView {

	private int defaultImageId, errorImageId;
	private Request<?> request;
	/** 0: the picture as it is; 1: round, with a border of sideWidth px in sideColor */
	private int style;
	private int sideColor, sideWidth;
	private final Paint sidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the default image, then the picture of url once loaded, or the error image if the load
	 * fails. A load still running for an earlier URL is cancelled.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		if (request != null)
			request.cancel();
		request = null;
		showImage(defaultImageId);
		if (TextUtils.isEmpty(url))
			return;
		// The load starts at once, even before layout, where Volley's own NetworkImageView waits
		// for its layout; unlike that class, nothing here cancels the load when the view is
		// detached from its window.
		request = imageLoader.get(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (bitmap != null)
					setImageBitmap(bitmap);
				else
					showImage(errorImageId);
			}
		});
	}

	public void setDefaultImageResId(int defaultImage) {
		defaultImageId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		errorImageId = errorImage;
	}

	public void setStyle(int style) {
		this.style = style;
		invalidate();
	}

	public void setSideColor(int sideColor) {
		this.sideColor = sideColor;
		invalidate();
	}

	public void setSideWidth(int sideWidth) {
		this.sideWidth = sideWidth;
		invalidate();
	}

	private void showImage(int resId) {
		if (resId != 0)
			setImageResource(resId);
		else
			setImageBitmap(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (style != 1) {
			super.onDraw(canvas);
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (sideWidth > 0) {
			sidePaint.setStyle(Paint.Style.STROKE);
			sidePaint.setColor(sideColor);
			sidePaint.setStrokeWidth(sideWidth);
			canvas.drawCircle(cx, cy, radius - sideWidth / 2f, sidePaint);
		}
	}
}
