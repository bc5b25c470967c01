/*
 * Decodes an image file at reduced resolution in two passes. A bounds-only pass reads the size,
 * calculateSampleSize picks a factor that keeps each side near 4096 pixels or below, and a second
 * pass decodes with that factor.
 */
package com.sina.sinareader.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {
	
	public synchronized static Bitmap decodeSampledBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// compute inSampleSize
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateSampleSize(options);
		options.inPurgeable = true;
		options.inInputShareable = true;
		
		Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            Logger.error("BitmapUtils", "getBitmapForView inSampleSize : " + options.inSampleSize);
            // On OutOfMemoryError the decode is retried once with three times the sample size; a
            // second failure propagates to the caller.
            options.inSampleSize *= 3;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        
        return bitmap;
	}
	
	
	private static int calculateSampleSize(BitmapFactory.Options options) {
		double origW = options.outWidth;
		double origH = options.outHeight;
		
		int sampleSize = 1;
		int step = 1;
		
		// Take a 40000 x 40000 image: numerator is ceil(sqrt(95.4)) = 10 and denominator is min(9,
		// 9) = 9, raised to 10. That is above 8, so it rounds up to a multiple of 8, giving 16. A
		// 6000 x 5000 image gives 2 and 1, so 2. Anything within 4096 x 4096 gives 1.
		int numerator = (int)Math.ceil(Math.sqrt(origW * origH / (4096 * 4096)));
		int denominator = (int)Math.min(Math.floor(origW / 4096), Math.floor(origH / 4096));
		if(denominator < numerator) {
			denominator = numerator;
		}
		
		if(denominator <= 8) {
			while(sampleSize < denominator) {
				sampleSize <<= step;
			}
		}
		else {
			sampleSize = (denominator + 7) / 8 * 8;
		}
		
		return sampleSize;
	}
}
