/*
 * Runs one screen from start to finish on the JVM. Host stands in for Android's handling of
 * services, and Robolectric builds the activity from a launcher intent. The run waits until the
 * song list has items, then lays the whole window out at 1080 by 1920. The printed rows and the
 * PNG both come from that single layout pass.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the screen named by -Dscreen (the first by default) as the launcher does, with Host in
 * the part of Android, prints what it shows and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final String screen = System.getProperty("screen", "Audioplayer_1588841959_cad90aedaf");
        // Host must exist before the activity is built: its constructor clears leftover singletons
        // and registers the binder the screen gets when it binds AudioCacheService.
        final Host host = new Host();
        // The class is looked up in this class's own package, so -Dscreen takes a simple class
        // name; setup() takes the activity through create, start and resume.
        final Activity activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + '.' + screen)
                .asSubclass(Activity.class), new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final RecyclerView songs = activity.findViewById(R.id.songs);
        // The list fills later than setup returns; if no item comes within Host.until's 10 s the
        // run still goes on, printing and drawing whatever is shown.
        if (!host.until(() -> songs.getAdapter().getItemCount() > 0))
            System.out.println("No songs listed within 10 seconds.");
        final View screenView = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly the bitmap's size makes the drawing fill the bitmap
        // and makes the RecyclerView create the row views read below.
        screenView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screenView.layout(0, 0, 1080, 1920);

        System.out.println(activity.getTitle());
        // getChildCount counts laid-out row views, not adapter items, so songs that fall below
        // 1920 px are not printed.
        for (int i = 0; i < songs.getChildCount(); i++) {
            final View row = songs.getChildAt(i);
            System.out.println("  " + text(row, R.id.song_title) + " | " + text(row, R.id.song_description)
                    + " | " + text(row, R.id.song_state));
        }
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory is not created
        // here, so it must already exist.
        final File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getPath());
    }

    /**
     * Every row must hold a TextView with that id.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
