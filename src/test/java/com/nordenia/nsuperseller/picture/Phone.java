/*
 * Gives every picture test its phone-side helpers. picture() seeds the media store and writes the
 * matching file, and shoot() writes the file a capture intent asks for. shows() recognises such a
 * file in an ImageView, and tap() clicks a grid cell once it is laid out. Every file comes from
 * write(), which is how shows() tells them apart from any other drawable.
 */
package com.nordenia.nsuperseller.picture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.nordenia.nsuperseller.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's parts that pictures come from, as the host supplies them under Robolectric: pictures
 * in its media store (Robolectric's own, which the pickers query) and the camera app's side of a
 * capture; and the touches on the pickers' grid.
 */
public final class Phone {

	private Phone() {
	}

	/**
	 * Adds a small PNG to the media store (the host's, Robolectric's FakeMediaProvider) as a camera
	 * or gallery app does, at folder ("DCIM/..." or "Pictures/...") on the external storage, added
	 * at the given time (the pickers list the newest first).
	 * @return the picture's path
	 */
	public static String picture(String folder, String name, long added) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		values.clear();
		// A second step sets the add time and IS_PENDING to 0. Media-store queries leave out
		// pending rows by default.
		values.put(MediaStore.MediaColumns.DATE_ADDED, added);
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, values, null, null);
		String path;
		// The store derives the file path from folder and name, so the DATA column is read back
		// and the file goes exactly there.
		try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			cursor.moveToFirst();
			path = cursor.getString(0);
		}
		// The folder may not exist yet on the external storage.
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			write(out);
		}
		return path;
	}

	/** The camera app's part: writes the photo where the capture intent told it to. */
	public static String shoot(Intent capture) throws IOException {
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI is opened as a plain file path.
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			write(out);
		}
		return output.getPath();
	}

	/** Whether the view shows one of the pictures that Phone writes (16 px wide). */
	public static boolean shows(ImageView view) {
		// Only the width is checked: write() always makes a 16 by 12 bitmap.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 16;
	}

	/** Taps the picker grid's cell at position as a person does (scrolled to, laid out). */
	public static void tap(GridView grid, int position) {
		grid.setSelection(position);
		App.waitFor(() -> position >= grid.getFirstVisiblePosition() && position <= grid.getLastVisiblePosition());
		// A cell's view exists only once its position is visible. getChildAt counts from the first
		// visible position, so position 10 with the first visible at 6 is child 4.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
	}

	private static void write(OutputStream out) {
		Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	}
}
