/*
 * Runs the app once through Host and prints its first screen: the action bar title, each playlist
 * row's title and description, the now-playing title, the current and total time, and whether the
 * button shows Play or Pause. It then draws the decor view into a bitmap and writes it to
 * target/screenshot.png. NATIVE graphics mode makes the drawing real, and the qualifiers fix the
 * screen at 360 by 640 dp, xhdpi.
 */
package com.ixsario.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Dtest=StartApp), not a test: runs the app with the host's part
 * done by Host, prints what the screen shows and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio588098 activity = new Host().start();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Reaches the playlist through the recycler's adapter, so the rows printed are the ones
        // the list shows.
        Playlist playlist = ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        for (AudioItem item : playlist.items) {
            System.out.println("Row: " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // "Play" is printed when the play view is visible, and "Pause" otherwise.
        System.out.println("Button: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause"));

        View root = activity.getWindow().getDecorView();
        // Uses the laid-out size of the decor view; createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(Audio588098 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
