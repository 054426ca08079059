/*
 * Launches the radio screen as the launcher would and checks that it shows every station and
 * starts playing. For each station URL in resources, it starts a StreamServer on that URL's port
 * under the station's title and registers media info so Robolectric's MediaPlayer accepts the URL.
 * It then waits for all rows and a now-playing title, saves the decor view as a PNG, prints the
 * screen's texts and checks the title and first row. The finally block always shuts down the host
 * and closes every server, even when a step fails.
 */
package com.pribevia.radioapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevia.radioapp.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/**
 * The start command (README): launches the app's launcher activity as Android would, with the
 * stations' stream server stand-in running, writes target/radio-screen.png and prints the texts on
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsTheStationsAndPlaysTheFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] urls = app.getResources().getStringArray(R.array.Radio265249_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Radio265249_track_titles);
        List<StreamServer> servers = new ArrayList<>();
        try {
            for (int i = 0; i < urls.length; i++) {
                // Each server listens on the port written in its station URL, so the app reaches
                // it through its own resource URLs.
                servers.add(new StreamServer(android.net.Uri.parse(urls[i]).getPort(), titles[i], 128, 32).start());
                // The host's decoder: Robolectric's MediaPlayer plays what it is told of.
                ShadowMediaPlayer.addMediaInfo(toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            }
            AndroidHost.bind(AudioService.class);
            // The radio screen, as the manifest's launcher entry for it starts it.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, Radio265249.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The launcher intent must resolve to exactly one activity.
            assertTrue(app.getPackageManager().queryIntentActivities(launch, 0).size() == 1);
            Activity screen = Robolectric.buildActivity(Radio265249.class, launch).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            TextView nowPlaying = screen.findViewById(R.id.track_title);
            // Waits until every station has a row and the now-playing title is non-empty, since
            // neither is filled in by setup() alone.
            AndroidHost.waitFor(() -> list.getChildCount() == urls.length && nowPlaying.getText().length() > 0);

            View decor = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which setup() has already given it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/radio-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Screen: " + png.getAbsolutePath());
            System.out.println("Title: " + screen.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Station: " + texts(list.getChildAt(i)));
            }
            System.out.println("Now playing: " + nowPlaying.getText());
            // The title must be the activity title string, and the first row's text must begin
            // with the first station's title.
            assertEquals(app.getString(R.string.Radio265249_activity_title), screen.getTitle().toString());
            assertTrue(texts(list.getChildAt(0)).startsWith(titles[0]));
        } finally {
            AndroidHost.shutdown();
            for (StreamServer server : servers) {
                server.close();
            }
        }
    }

    /**
     * Collects TextView texts depth-first and joins the non-empty ones with " | "; a TextView
     * returns its own text without descending, and any other leaf view gives "". A row with title
     * "A" and description "B" yields "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
