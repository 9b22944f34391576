/*
 * Robolectric test that starts the main activity against the stub server and waits for replies. It
 * then draws the window's decor view into a bitmap and writes it out as a PNG.
 */
package com.evnetor;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** Starts the program: mvn -q test -Dtest=MainScreen  ->  target/screenshots/main.png */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreen {
    @Test
    public void screenshot() throws Exception {
        // Starts the stub server and resets its state, so earlier tests don't change what is
        // shown.
        StubServer.start().reset();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // A second of idling the main looper lets network replies arrive and fill the screen
        // before drawing.
        TestUtil.idleFor(1000);
        View root = a.getWindow().getDecorView();
        // Sized from the laid-out decor view, which the config qualifiers fix at 360 by 640 dp at
        // xhdpi.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/main.png");
        // Creates target/screenshots if it is missing, since the file stream cannot open without
        // it.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        // Checks only that bytes were written, not what the image shows.
        assertTrue(out.length() > 0);
    }
}
