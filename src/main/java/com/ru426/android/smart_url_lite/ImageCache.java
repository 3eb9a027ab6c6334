package com.ru426.android.smart_url_lite;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Profile pictures kept in memory by user name. The loaders fill it from their background threads,
 * so both methods are synchronized. A null picture may be stored.
 */
public class ImageCache {

	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String user) {
		return images.get(user);
	}

	public static synchronized void setImage(String user, Bitmap image) {
		images.put(user, image);
	}
}
