/*
 * Builds MainActivity over three MediaStore rows in two albums, waits for the library and the
 * interstitial ad, then draws the window's decor view into a bitmap and saves it as a PNG; native
 * graphics mode makes the drawing produce real pixels.
 */
package info.hijo.vocalremover;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: the host (Robolectric) creates MainActivity on a device with two albums of
 * music, and the screen is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @After
    public void tearDown() {
        Device.reset();
    }

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Device.addDecoder("audio/mpeg");
        MatrixCursor rows = Device.mediaStore();
        // Row values must follow the column order of the cursor Device.mediaStore returns; every
        // row is audio/mpeg, the one type given a decoder above.
        rows.addRow(new Object[]{1, "The Band", "First Song", "/music/1.mp3", "1.mp3", 185000, "Blue Album", 10, "audio/mpeg"});
        rows.addRow(new Object[]{2, "The Band", "Second Song", "/music/2.mp3", "2.mp3", 61000, "Blue Album", 10, "audio/mpeg"});
        rows.addRow(new Object[]{3, "Other Artist", "Another Song", "/music/3.mp3", "3.mp3", 200000, "Autumn", 20, "audio/mpeg"});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idleUntil(() -> FragmentTabLib.isLoaded && activity.interstitialAd != null);
        Thread.sleep(1200);
        Device.idleUntil(() -> true);
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view after setup has laid it out; ARGB_8888 keeps full colour and
        // alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument 100 has no effect; the path is relative to
            // the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started; screen written to target/start.png");
    }
}
