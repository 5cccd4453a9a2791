// Stand-in for Glide's entry point under the obfuscated name the app uses; it hands each step on
// to the real Glide 3.7.0: b(context) = Glide.with, a(url) = load, j() = asBitmap,
// a() = centerCrop, c(width, height) = into(width, height), whose get() waits for the bitmap.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.request.FutureTarget;

public class g_2 {

    private final RequestManager requests;
    private DrawableTypeRequest<String> request;
    private BitmapRequestBuilder<String, Bitmap> bitmapRequest;

    private g_2(RequestManager requests) {
        this.requests = requests;
    }

    public static g_2 b(Context context) {
        return new g_2(Glide.with(context));
    }

    public g_2 a(String url) {
        request = requests.load(url);
        return this;
    }

    public g_2 j() {
        bitmapRequest = request.asBitmap();
        return this;
    }

    public g_2 a() {
        bitmapRequest = bitmapRequest.centerCrop();
        return this;
    }

    public FutureTarget<Bitmap> c(int width, int height) {
        return bitmapRequest.into(width, height);
    }
}
