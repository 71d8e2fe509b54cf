/*
 * Keeps one instance created on first request; getInstance is synchronized, so two first calls at
 * the same moment still create just one.
 */
package com.elritix.utils.asyncimage;

import android.content.Context;

/**
 * The login screen's image loader; images are shown through Universal Image Loader.
 */
public class ImageLoader {
	private static ImageLoader instance;

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}
}
