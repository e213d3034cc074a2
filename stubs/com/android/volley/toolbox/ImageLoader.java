/*
 * Stand-in for the ImageLoader of the app's own Volley fork, which took (Context, RequestQueue).
 * It shadows the served com.mcxiaoke.volley:library:1.0.19 class of this name (nothing else in that
 * jar uses it). The pictures are fetched by the served Volley (ImageRequest on the given queue) and
 * kept in one memory cache that every loader shares. A URL that is a file path (a picture picked on
 * the phone, which the edit screens show before it is uploaded) is read from the file.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ImageLoader {

	/** Decoded pictures by URL, measured in bytes */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final RequestQueue queue;

	public ImageLoader(Context ctx, RequestQueue queue) {
		this.queue = queue;
	}

	/**
	 * Hands the picture of url to listener, at once when it is cached, else when the request
	 * answers (null if the load failed, on the main thread as Volley delivers).
	 * 
	 * @return the request, to cancel it, or null when the picture came from the cache
	 */
	Request<?> get(final String url, final Response.Listener<Bitmap> listener) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			listener.onResponse(bitmap);
			return null;
		}
		if (url.startsWith("/")) {
			bitmap = BitmapFactory.decodeFile(url);
			if (bitmap != null)
				cache.put(url, bitmap);
			listener.onResponse(bitmap);
			return null;
		}
		return queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				cache.put(url, response);
				listener.onResponse(response);
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onResponse(null);
			}
		}));
	}
}
