/*
 * Turns an encoded photo buffer into an Android Bitmap: a native library fills a fixed-size bitmap
 * image buffer, and BitmapFactory then parses it.
 */
package com.evtator.plsy.reader.sdk.dewlt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DecodePhoto {
	private final static int mPhotoWidthBytes = 308;
	private final static int mPhotoWidth = 102;
	private final static int mPhotoHeight = 126;
	
	private static native int dewlt(byte[] wltData,byte[] photoData);
	
	static{        
        // Runs once when the class loads, so the native method is bound before RTN_DecodeWlt can
        // call it; if the library cannot be loaded, loading the class fails.
        System.loadLibrary("dewlt-jni");
	} 
	
	public static Bitmap RTN_DecodeWlt(byte[] wltData)
	{
		int	ret;
		// 54-byte BMP header plus 126 rows of 308 bytes
		byte[] photoData = new byte[38862];
		ret = dewlt(wltData,photoData);
		// A negative native result yields null; otherwise decodeByteArray itself returns null if
		// the filled bytes do not decode.
		if(ret < 0)
		{
			return null;
		}
		return BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
	}
}
