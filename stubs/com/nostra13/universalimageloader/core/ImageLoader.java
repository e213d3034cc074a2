/*
 * Stand-in for the ImageLoader of the app's Universal Image Loader fork, which had
 * displayImage(String, int rotation, ImageView, ImageLoadingListener). It shadows the whole served
 * universal-image-loader 1.9.3 class of this name, so it keeps only what the app calls (getInstance,
 * init and that displayImage) and what the jar's other classes call on it (TAG in utils.L, pause and
 * resume in PauseOnScrollListener). The loading is done by the served engine of this package
 * (ImageLoaderEngine, LoadAndDisplayImageTask); the rotation is a BitmapDisplayer.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImageLoader {

	public static final String TAG = ImageLoader.class.getSimpleName();

	private static ImageLoader instance;

	private ImageLoaderConfiguration configuration;
	private ImageLoaderEngine engine;
	/** The loaded pictures are shown on the main thread */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoader getInstance() {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	private ImageLoader() {
	}

	/** Only the first configuration counts; later calls are ignored. */
	public synchronized void init(ImageLoaderConfiguration configuration) {
		if (this.configuration == null) {
			this.configuration = configuration;
			engine = new ImageLoaderEngine(configuration);
		}
	}

	/**
	 * Loads uri with the configuration's default options and shows it in imageView turned
	 * clockwise by rotation degrees.
	 */
	public void displayImage(String uri, int rotation, ImageView imageView,
			ImageLoadingListener listener) {
		ImageAware imageAware = new ImageViewAware(imageView);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cloneFrom(configuration.defaultDisplayImageOptions)
				.displayer(new RotateDisplayer(rotation)).build();
		ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware,
				configuration.getMaxImageSize());
		// A picture already in the memory cache still goes through the engine's task off the
		// caller's thread, where the library's displayImage shows a cached picture at once.
		String memoryCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
		engine.prepareDisplayTaskFor(imageAware, memoryCacheKey);
		// A null listener fails here, and no loading image of the options is shown first; the
		// library's displayImage puts in a default listener and shows that image.
		listener.onLoadingStarted(uri, imageView);
		ImageLoadingInfo info = new ImageLoadingInfo(uri, imageAware, targetSize,
				memoryCacheKey, options, listener, null, engine.getLockForUri(uri));
		engine.submit(new LoadAndDisplayImageTask(engine, info, handler));
	}

	public void pause() {
		engine.pause();
	}

	public void resume() {
		engine.resume();
	}

	/** Shows the bitmap turned clockwise by the given degrees */
	private static final class RotateDisplayer implements BitmapDisplayer {

		private final int rotation;

		RotateDisplayer(int rotation) {
			this.rotation = rotation;
		}

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			if (rotation % 360 != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
			imageAware.setImageBitmap(bitmap);
		}
	}
}
