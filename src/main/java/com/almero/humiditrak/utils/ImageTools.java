package com.almero.humiditrak.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.logging.core.AppLog;
import com.ralrovo.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * {@link ImageTools} is used to compress to reasonable levels user supplied images.
 */

public final class ImageTools {
    
    /**
     * The first JPEG pass at quality 100 is kept if it already fits in 100 KB; otherwise quality
     * drops by 10 from 90 until it fits or reaches 0.
     */
    public static Bitmap compressToSizeLimit(Bitmap originalImg) {
    	Bitmap resultImg = originalImg;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        originalImg.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			int quality = 90;
			int maxFileSizeKb = 100;
			while (baos.toByteArray().length / 1024 > maxFileSizeKb) {
				// quality must be between 0 (compress to minimize) 
				// and 100 (compress to maximize)
				if (quality < 0) {
					// Can't compress anymore, break now and keep the quality 0 pass.
					break;
				}
				// Clean up the old outputstream.
				baos.reset();
				// Compress and populate baos.
				originalImg.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				// for next time...
				quality -= 10;
			}
			// baos now contains compressed image which is no larger than exactly 
			// 100k if the quality was such that such a number was obtained by reducing it.
			// In the case that the quality was too great and the size was small enough to get
			// the entire thing, we'll settle for that.
			// Puts the outputstream into the bitmap.
			
			InputStream compressedBitmapStream = new ByteArrayInputStream(baos.toByteArray());
			// Returns the original bitmap if anything throws.
			resultImg = BitmapFactory.decodeStream(compressedBitmapStream, null, null);
		} catch (Exception e) {   
			AppLog.log(e.toString());
		}
		return resultImg;
	}
    
    public static Bitmap downscaleBitmap(Bitmap originalImg) {
    	Bitmap resultImg;
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		originalImg.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    		
    		// Images over 1024 KB at full quality are re-encoded once at quality 50 before sizing.
    		if (baos.toByteArray().length / 1024 > 1024) {//Check if image is above 1M
    			// Clean up the old outputstream.
    			baos.reset();
    			// quality must be between 0 (compress to minimize) 
    			// and 100 (compress to maximize)
    			// Compress and populate baos.
    			originalImg.compress(Bitmap.CompressFormat.JPEG, 50, baos);//Compressed by a quality of 50
    		}
    		ByteArrayInputStream compressedBitmapStream = new ByteArrayInputStream(baos.toByteArray());

    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		// This pass reads only the dimensions into options without decoding pixels.
    		BitmapFactory.decodeStream(compressedBitmapStream, null, options);

    		final float WIDTH_PIXELS = 720.0f;
    		final float HEIGHT_PIXELS = 1280.0f;
    		
    		options.inJustDecodeBounds = false;
    		int reqWidth = options.outWidth;
    		int reqHeight = options.outHeight;
    		int sampleSize= 1;
    		
    		if (reqWidth > reqHeight && reqWidth > WIDTH_PIXELS) {//check for landscape image and downscale accordingly
    			// The sample size is truncated, e.g. a 2000-pixel width over 720 gives 2.
    			sampleSize = (int) (options.outWidth/WIDTH_PIXELS);
    		}else if (reqWidth < reqHeight && reqHeight > HEIGHT_PIXELS){//check for portrait image and downscale accordingly
    			sampleSize = (int) (options.outHeight/HEIGHT_PIXELS);
    		}
			
    		// A value below 1 would mean no scaling, so 1 is forced.
    		options.inSampleSize = (sampleSize > 0)? sampleSize : 1;

			// The first stream was consumed by the bounds pass, so a fresh one is needed.
			compressedBitmapStream = new ByteArrayInputStream(baos.toByteArray());
			resultImg = ImageTools.compressToSizeLimit(BitmapFactory.decodeStream(compressedBitmapStream, null, options));
		} catch (Exception e) {
			e.printStackTrace();
			resultImg = originalImg;
		}
		return resultImg;
	}
    
    public static Bitmap drawableToBitmap(Drawable drawable) {
		// Throws ClassCastException for drawables that are not BitmapDrawable.
		return (null == drawable)? null : ((BitmapDrawable)drawable).getBitmap();
	}
    
    /**
     * Recycles the passed bitmap on success, so callers must not use it afterwards. Returns the
     * file name in app-private storage, or null on failure.
     */
    public static String saveBitmapToFile(Activity context, Bitmap bitmap, Boolean isPostCropped) {
    	String imgFileName = (isPostCropped)? context.getString(R.string.cropped_image_file_name): "intentImageFile"; 
    	try { 
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
    	    
    	    FileOutputStream fos = context.openFileOutput(imgFileName, Context.MODE_PRIVATE);
    	    fos.write(bos.toByteArray());
    	    bitmap.recycle();
    	    fos.close();
    	} catch (Exception e) {
    		imgFileName = null;
    		e.printStackTrace();
    	}
    	return imgFileName;
    }
}
