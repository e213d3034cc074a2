package com.nordenia.nsuperseller.picture;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.nordenia.nsuperseller.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's parts that pictures come from, as the host supplies them under Robolectric: the media
 * store (a provider at MediaStore.AUTHORITY over an in-memory table of images, which the pickers
 * query) and the picture files on the external storage that its rows point at.
 */
public final class Phone {

	private Phone() {
	}

	/** Registers an empty media store; call it before a picker opens. */
	public static void mediaStore() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Writes a small PNG at folder/name on the external storage and adds its row to the media
	 * store, added at the given time (the pickers list the newest first).
	 * @return the picture's path
	 */
	public static String picture(String folder, String name, long added) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		write(file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		values.put(MediaStore.Images.Media.DATE_ADDED, added);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getAbsolutePath();
	}

	/** The camera app's part: writes the photo where the capture intent told it to. */
	public static String shoot(Intent capture) throws IOException {
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(output.getPath()));
		return output.getPath();
	}

	/** Taps the picker grid's cell at position as a person does (scrolled to, laid out). */
	public static void tap(GridView grid, int position) {
		grid.setSelection(position);
		App.waitFor(() -> position >= grid.getFirstVisiblePosition() && position <= grid.getLastVisiblePosition());
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
	}

	private static void write(File file) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The media store's images: _data, orientation and date_added, queried with SQL. */
	public static final class MediaProvider extends ContentProvider {

		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return db.update("images", values, selection, selectionArgs);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return db.delete("images", selection, selectionArgs);
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}
	}
}
