/*
 * Decodes an image file at a power-of-two sample size so that neither side of the result exceeds
 * 2000 pixels. Also keeps one static list of ImageInfo entries shared by all users of the class.
 */
package com.zallalin.yuliao.pic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitmapCache {

    public static List<ImageInfo> images = new ArrayList<ImageInfo>();

    public static Bitmap decodeSampledBitmap(String filePath) throws IOException {
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
        // Holds an exponent, not the sample size; the sample size is 2 raised to it.
        int inSampleSize = 0;
        //		获取图片原始尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        // For a 4500x3000 image, shift 0 gives 4500, shift 1 gives 2250, and shift 2 gives 1125
        // and 750, so the exponent stops at 2 and the sample size is 4.
        while ((options.outWidth >> inSampleSize) > 2000 || (options.outHeight >> inSampleSize) > 2000) {
            inSampleSize++;
        }
        // The file is opened a second time because the bounds-only decode has used up the first
        // stream.
        inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
        options.inSampleSize = (int) Math.pow(2.0D, inSampleSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bitmap;
    }
}
