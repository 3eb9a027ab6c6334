package com.ru426.android.smart_url_lite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Profile pictures kept in memory by user name. The loaders fill it from their background threads,
 * so getImage and setImage are synchronized. A null picture may be stored.
 */
public class ImageCache {

	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String user) {
		return images.get(user);
	}

	public static synchronized void setImage(String user, Bitmap image) {
		images.put(user, image);
	}

	/**
	 * Downloads a picture and closes its stream. Without a URL (the address did not parse), or when
	 * the download fails, there is no picture: null.
	 */
	public static Bitmap download(URL imageUrl) {
		if (imageUrl == null) {
			return null;
		}
		InputStream imageIs;
		try {
			imageIs = imageUrl.openStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			return BitmapFactory.decodeStream(imageIs);
		} finally {
			try {
				imageIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
