/*
 * A single test builds MainActivity after AppTestBase's reset, prints each visible non-empty text
 * depth-first, and draws the window's decor view into a bitmap saved as a PNG. Native graphics
 * mode makes the canvas produce real pixels, so the saved picture shows the rendered screen.
 */
package com.zallalin.yuliao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the launcher MainActivity with the backend stand-in,
 * prints the texts on its screen and saves a picture of it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() leaves the activity resumed and laid out, so the decor view has a non-zero size.
        // Bitmap.createBitmap throws for a width or height of 0.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
