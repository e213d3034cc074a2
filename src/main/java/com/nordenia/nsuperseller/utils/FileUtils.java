/*
 * Resolves a content Uri to a local image file through the MediaStore, and copies one file to
 * another with NIO channels. The two static methods share no state.
 */
package com.nordenia.nsuperseller.utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
	/**
	 * Reads the DATA column for the Uri. An empty cursor returns null, a null path falls back to
	 * an id lookup, and otherwise the path becomes the File.
	 */
	public static File uri2File(Context ctx, Uri uri) {
		File file = null;
		// 图片的绝大部分信息都可以通过MediaStore中获取
		String[] imgs = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(ctx, uri, imgs, null,
				null, null);
		Cursor actualimagecursor = loader.loadInBackground();
		int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if (!actualimagecursor.moveToFirst()) {
			actualimagecursor.close();
			return null;
		}
		String img_path = actualimagecursor.getString(actual_image_column_index);
		if(img_path == null){
			String uriString = Uri.decode(uri.toString());
			// 从uri中取出图片id，再到媒体库中查询路径
		    String[] imageIdString = uriString.split(":");
		    String imageId = imageIdString[2];
		    String[] projection = {MediaStore.Images.Media.DATA};
		    String selection = MediaStore.Images.Media._ID + "=?";
		    String[] selectionArgs = {imageId};
		    Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,selection, selectionArgs, null);
		    //获取路径
		    int columnIndex = cursor.getColumnIndex(projection[0]);
		    // If the id matches no row, file stays null.
		    if (cursor.moveToFirst()) {
		        String path = cursor.getString(columnIndex);
		        file = new File(path);
		    }
		}else{
			file = new File(img_path);
		}
		actualimagecursor.close();
	    return file;
	}
	
	/**
	 * Copies the whole source into the target and creates missing parent directories first. It
	 * returns false if opening or transferring throws, while errors on close are only logged.
	 */
	public static boolean fileChannelCopy(File fromfile,File tofile) {
		boolean result = true;
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;
		try {
			fi = new FileInputStream(fromfile);
			File f = tofile.getParentFile();
			if(!f.exists()){
				f.mkdirs();
			}
			fo = new FileOutputStream(tofile);
			in = fi.getChannel();// 得到对应的文件通道
			out = fo.getChannel();// 得到对应的文件通道
			in.transferTo(0, in.size(), out);// 连接两个通道，并且从in通道读取，然后写入out通道
		} catch (IOException e) {
			NLog.e(e);
			result = false;
		}finally{
			try {
				if(fi != null){
					fi.close();
				}
				if(in != null){
					in.close();
				}
				if(fo != null){
					fo.close();
				}
				if(out != null){
					out.close();
				}
			} catch (IOException e) {
				NLog.e(e);
			}
		}
		return result;
	}
}
