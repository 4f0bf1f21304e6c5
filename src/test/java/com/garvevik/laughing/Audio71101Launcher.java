/*
 * Produces output for a person to look at and checks nothing. It starts the app through Host,
 * prints the window title and each listed sound, renders the decor view into a bitmap with native
 * graphics, and saves it as a PNG.
 */
package com.garvevik.laughing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, prints its title and sounds, and writes a picture of the screen
 * to target/Audio71101.png. Run with: mvn -q test -Dtest=Audio71101Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio71101Launcher {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Audio71101 activity = host.start();

        System.out.println("Title: " + activity.getTitle());
        for (String title : host.rowTitles()) {
            System.out.println("  " + title);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is only known once start has set
        // up the activity and settled.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist, or
        // the stream fails to open.
        File png = new File("target/Audio71101.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        host.finish();
    }
}
