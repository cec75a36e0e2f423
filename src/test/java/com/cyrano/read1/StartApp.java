/*
 * Boots the app once against a local back end and saves one screenshot. A server is started only
 * when read1.server is unset, and its address goes into that property before the activity is
 * built. The main looper is then pumped so queued work runs, and the decor view is drawn into a
 * bitmap that is written out. Only a server this method started is stopped.
 */
package com.cyrano.read1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyrano.zyyd_new.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Starts the app as its host does here: the back-end stand-in on this machine (unless read1.server names one),
 * Robolectric launching MainActivity, then a picture of the screen in target/screen.png.
 * Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = null;
        if (System.getProperty("read1.server") == null) {
            // The port is fixed, so if 8089 is already taken, start throws here before anything is
            // launched.
            server = BackendServer.start(8089);
            System.setProperty("read1.server", server.getBaseUrl());
        }
        // Every media source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device's decoder
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 150 passes of 20 ms give about three seconds of wall time. Each pass runs whatever work
        // has reached the main looper.
        for (int i = 0; i < 150; i++) { // let the screens load for three seconds
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // This uses the laid-out size of the decor view. If either side were still 0, createBitmap
        // would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The server is null when read1.server named one from outside, and that server is left
        // running.
        if (server != null) {
            server.stop();
        }
    }
}
