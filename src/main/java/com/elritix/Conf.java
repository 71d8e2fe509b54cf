/*
 * Builds an image directory path under sdcard and creates that directory on each call.
 */
package com.elritix;

import java.io.File;

public class Conf {
    public static boolean INFO = true;

    public static String getImagePath() {
        String imgPath = File.separator + "sdcard" + File.separator + "myImage" + File.separator;
        File file = new File(imgPath);
        // Creates any missing parent directories; the path is returned whether or not this
        // succeeds.
        file.mkdirs();
        return imgPath;
    }
}
