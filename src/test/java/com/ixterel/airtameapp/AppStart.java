package com.ixterel.airtameapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric from its launcher activity, as the host does, on the folders the
 * "storage" setting names, and saves a PNG of the screen it reaches (target/screen.png).
 * Not run as a test: see the README.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity explorer = App.start();
        App.run(Long.getLong("run.millis", 3000));
        View root = explorer.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        FileOutputStream out = new FileOutputStream(new File(System.getProperty("screen", "target/screen.png")));
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
