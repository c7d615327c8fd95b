/*
 * Robolectric test that launches MainActivity on a 360 by 640 dp xhdpi screen and lets it settle.
 * It then draws the whole window into a bitmap, saves it as a PNG and prints the file path.
 */
package com.weldebex.app.vibrometronome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a person opens it and writes a picture of its main screen (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {
    @Test
    public void openMainScreen() throws Exception {
        MainActivity a = start();
        // Runs the work posted on the main looper, so the views are laid out before they are
        // drawn.
        ShadowLooper.idleMainLooper();
        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The system property screen.png can set the path; otherwise it is target/screen.png under
        // the working directory.
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
