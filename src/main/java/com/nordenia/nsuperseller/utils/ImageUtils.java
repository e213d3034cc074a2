/*
 * Builds avatar Bitmaps: a circular crop with a colored ring, a rounded-corner crop, and a 2x2
 * tile of up to four stored heads on a gray background. Each crop fills a white shape and then
 * draws the source with SRC_IN, so only pixels inside the shape survive.
 */
package com.nordenia.nsuperseller.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;

import com.nordenia.nsuperseller.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ImageUtils {

	/**
	 * The radius is half the shorter side and the circle is centered at (radius, radius). A 100x60
	 * bitmap gives radius 30 centered at (30,30), so the area right of x=60 stays transparent.
	 * Null input returns null.
	 */
	public final static Bitmap getRoundWithStroke(Bitmap bitmap,int color,int strokeWidth) {
		Bitmap roundBitmap = null;
		if(bitmap != null){
			int halfStrokeWidth = strokeWidth/2;
			int pixels = bitmap.getWidth()>bitmap.getHeight()?bitmap.getHeight()/2:bitmap.getWidth()/2;
			// Keeps the ring radius from going negative when the stroke is wider than the circle.
			if(halfStrokeWidth>pixels){
				halfStrokeWidth = 0;
			}
			Paint paint = new Paint();
			int viewWidth = bitmap.getWidth();
			int viewHeight = bitmap.getHeight();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			roundBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(roundBitmap);
			canvas.drawCircle(pixels, pixels, pixels, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, 0, 0, paint);
			// Clears the SRC_IN mode so the ring is painted over the crop instead of being masked.
			paint.reset();
			//画边界
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(color);
			// The stroke is centered on its path, so shrinking the radius by half the width keeps
			// it inside the edge: width 4 on radius 30 spans 26 to 30.
			canvas.drawCircle(pixels,pixels,pixels-halfStrokeWidth,paint);
		}
		return roundBitmap;
	}
	
	public final static Bitmap getMultiHead(Context ctx,String[] headArr,BitmapFactory.Options options){
		Bitmap output = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
		  Canvas canvas = new Canvas(output);
		  Paint paint = new Paint();
		  paint.setAntiAlias(true);
		  canvas.save();
		  RectF outerRect = new RectF(0, 0, options.outWidth, options.outHeight);
		  paint.setColor(Color.parseColor("#d0d1d2"));
		  canvas.drawRect(outerRect, paint);
		  canvas.restore();
		  
		  int padding = 8;
		  int segment = 6;
		  // Cell sizes are read before any decode, since decoding with the same options overwrites
		  // outWidth and outHeight. A width of 100 gives cells of 39 at x 8 and 53.
		  int pixelsX = (options.outWidth-padding*2-segment)/2;
		  int pixelsY = (options.outHeight-padding*2-segment)/2;
		  
		  int x = 0;
		  int y = 0;
		  int i = 0;
		  Bitmap bitmap = null;
		  Bitmap secondBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_head_rect,options);
		  for (String strHead : headArr) {
			  canvas.save();
			  switch (i) {
			  case 0:
				  x = padding;
				  y = padding;
				  break;
			  case 1:
				  x = padding+pixelsX+segment;
				  y = padding;
				  break;
			  case 2:
				  x = padding;
				  y = padding+pixelsY+segment;
				  break;
			  case 3:
				  x = padding+pixelsX+segment;
				  y = padding+pixelsY+segment;
				  break;
			  }
			  // Blank names and missing files fall back to the default head, and entries past the
			  // fourth keep the fourth cell's position.
			  if(strHead.trim().length()>0){
					FileInputStream fis;
					try {
						fis = ctx.openFileInput(strHead);
						bitmap = BitmapFactory.decodeStream(fis, null, options);
						fis.close();
					} catch (FileNotFoundException e) {
						bitmap = secondBitmap;
					}catch (IOException e) {
					}
				}else{
					bitmap = secondBitmap;
				}
			  bitmap = ThumbnailUtils.extractThumbnail(bitmap, pixelsX, pixelsY);
			  canvas.drawBitmap(bitmap, x, y, paint);
			  i++;
			  canvas.restore();
		  }
		  
		return output;
	}
	
	public final static Bitmap getRoundRect(Bitmap bitmap) {
		Bitmap roundBitmap = null;
		if(bitmap != null){
			int viewWidth = bitmap.getWidth();
			int viewHeight = bitmap.getHeight();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			roundBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			RectF outerRect = new RectF(0, 0, viewWidth, viewHeight);
			Canvas canvas = new Canvas(roundBitmap);
			canvas.drawRoundRect(outerRect, 8f, 8f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
		return roundBitmap;
	}

	
}
