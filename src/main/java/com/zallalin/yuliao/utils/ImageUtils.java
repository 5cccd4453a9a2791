/*
 * Camera and photo helpers. openCamera prepares the app folders and starts the system camera to
 * write into a given file, while getExifRotation and rotateBitmap turn a saved photo's EXIF
 * orientation into degrees and apply them. getOriginalPath derives a sibling path with "_org"
 * before the extension.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zallalin.yuliao.config.ApiUrls;

import java.io.File;
import java.io.IOException;

public class ImageUtils {
	public static void openCamera(Activity activity, File file) {
        // mkdir makes a single directory level, and these folders are created before the storage
        // state is tested.
        File appDir = new File(ApiUrls.appDir); 
        if (!appDir.exists()) {
            appDir.mkdir();  
        }  
        File photoDir = new File(ApiUrls.photoDir); 
        if (!photoDir.exists()) {
        	photoDir.mkdir(); 
        }         
        if (!Environment.getExternalStorageState().equals(  
                android.os.Environment.MEDIA_MOUNTED)) {  
            Log.v("photo", "SD card is not avaiable/writeable right now.");  
            Toast.makeText(activity.getApplicationContext(), "SD卡不可用",
                    Toast.LENGTH_SHORT).show();
            return;  
        }  
        try {  
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("orientation", 1);  
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));  
            intent.putExtra("return-data", true);  
            // Request code 9 is what the caller's onActivityResult must match; with EXTRA_OUTPUT
            // set, the camera writes the picture into file.
            activity.startActivityForResult(intent, 9);  
        } catch (Exception e) {  
            Toast.makeText(activity.getApplicationContext(), "相机不可用",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();  
        }  
    }
	
	/**
	 * Returns 90, 180 or 270 for the matching rotate tags, and 0 for normal, mirrored, missing or
	 * unknown values, as well as when the file cannot be read.
	 */
	public static int getExifRotation(String path) {
    	int angle = 0;
    
        try {  
            ExifInterface exif = new ExifInterface(path);  
            int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,   
                ExifInterface.ORIENTATION_NORMAL);  
           switch (result)  
            {  
            case ExifInterface.ORIENTATION_ROTATE_90:  
                angle = 90;
                break;  
            case ExifInterface.ORIENTATION_ROTATE_180:  
                 angle = 180;
                 break;  
            case ExifInterface.ORIENTATION_ROTATE_270:  
                 angle = 270;
                 break;  
            default:    
            }  
        } catch (IOException e1) {  
            e1.printStackTrace();  
        }
        return angle;    	
    }
	
	/**
	 * Builds a new filtered bitmap; the input bitmap is not recycled here, so that is left to the
	 * caller.
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();  
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);  
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * The tag goes before the last dot, so "/a/b.jpg" gives "/a/b_org.jpg". With no dot, pos
	 * becomes 0 and "photo" gives "_orgphoto"; a dot only in a folder name, as in "/a.b/c", gives
	 * "/a_org.b/c".
	 */
	public static String getOriginalPath(String path) {
		int pos = path.lastIndexOf(".");
		if (pos < 0) {
			pos = 0;
		}
		return path.substring(0, pos) + "_org" + path.substring(pos);
	}
}
