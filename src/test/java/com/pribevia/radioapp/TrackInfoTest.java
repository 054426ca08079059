/*
 * Robolectric tests of the activity's track-info dialog and of the ringtone service. Each dialog
 * test saves a one-track playlist, builds the activity, selects the info action and reads the
 * dialog's five rows. The rows are compared with what a local server, a refused port, a page
 * without a status line, a cancelled fetch or metadata registered with
 * ShadowMediaMetadataRetriever should produce. The servers and sockets a test opens go into one
 * shared list, which tearDown closes after AndroidHost.shutdown, so launch must come before
 * trackInfo and every opened resource must be added to that list.
 */
package com.pribevia.radioapp;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pribevia.radioapp.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds everything a test opens, in opening order: StreamServer instances, listener sockets,
     * stop wrappers for HttpServer instances and ServerSockets. The live-station test indexes this
     * list, so it relies on the server sitting at index 0 and its sockets at 1 to 3.
     */
    private final List<AutoCloseable> servers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        AndroidHost.shutdown();
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    /** The screen with one saved station or file, as the playlist manager loads it. */
    private static Radio265249 launch(String uri, String type) throws IOException {
        // The four arrays are parallel, one entry each, giving the item's uri, title, description
        // and type, so the saved playlist holds exactly one item titled "Station".
        Playlist playlist = new Playlist.Expander("Radio265249/radio_playlist_0", "Radio")
                .addTracks(new String[]{uri}, new String[]{"Station"}, new String[]{"About"},
                        new String[]{type}).build();
        // The file is written before the activity is built, and the wait below only passes once
        // the activity shows that single saved item.
        new Playlist.FileTask(playlist).save(RuntimeEnvironment.getApplication(), "Radio265249_playlist.json");
        AndroidHost.bind(AudioService.class);
        Radio265249 activity = Robolectric.buildActivity(Radio265249.class).setup().get();
        AndroidHost.waitFor(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 1);
        return activity;
    }

    private static void selectTrackInfo(Radio265249 activity) {
        // No menu is inflated; a bare item with id 0 and group id 6 is passed straight to
        // onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Title, server, artist, album and year rows of the info dialog (null when hidden); closes it. */
    private static List<String> trackInfo(Radio265249 activity) {
        selectTrackInfo(activity);
        // The fetch can still be running behind another dialog (the cancel test cancels that one),
        // so this waits until the latest dialog is a showing AlertDialog.
        AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        // The row order is title, server status, artist, album, year, which is the order every
        // expected list in this class uses.
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            TextView view = dialog.findViewById(id);
            // Any row that is not VISIBLE becomes null, so the assertions tell a hidden row from
            // an empty one.
            rows.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal run before the next call opens the dialog
        // again.
        shadowOf(activity.getMainLooper()).idle();
        // Robolectric's showDialog prepares a dialog only when it creates it, Android's every time.
        activity.removeDialog(2);
        return rows;
    }

    /**
     * Opens a raw stream connection and returns it still open, so the server keeps counting it as
     * a listener until the socket is closed.
     */
    private static Socket listen(StreamServer server) throws IOException {
        Socket socket = new Socket("localhost", server.getPort());
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
        InputStream in = socket.getInputStream();
        String head = "";
        // Reads one byte at a time up to the blank line that ends the head, leaving the audio
        // bytes unread.
        while (!head.endsWith("\r\n\r\n")) {
            head += (char) in.read();
        }
        assertTrue(head, head.contains("audio/mpeg"));
        return socket;
    }

    /**
     * Binds to the loopback address on a free port and answers every request under the path with
     * 200 and the fixed body; the stop wrapper added to the list lets tearDown stop the server
     * without delay.
     */
    private HttpServer serve(String path, byte[] body) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        servers.add(() -> http.stop(0));
        return http;
    }

    /**
     * Expected text of the server row; for example status(2, 4, 3) gives "Status:
     * online\nListeners: 2 (4 unique)\nPeak listeners: 3\nMaximum listeners: 50\nBitrate: 128
     * kbps", and the fixed 50 and 128 match the server built below.
     */
    private static String status(int listeners, int unique, int peak) {
        return "Status: online\nListeners: " + listeners + " (" + unique + " unique)\nPeak listeners: "
                + peak + "\nMaximum listeners: 50\nBitrate: 128 kbps";
    }

    @Test
    public void liveStationShowsServerStatusThatFollowsListeners() throws Exception {
        // The title contains a comma, so the status line reads "0,1,0,50,0,128,Song, live" and the
        // title row only comes out as "Song, live" if everything after the sixth comma is kept as
        // the title.
        StreamServer server = new StreamServer(0, "Song, live", 128, 50).start();
        servers.add(server);
        Radio265249 activity = launch(server.getStreamUrl(), "live");
        assertEquals(Arrays.asList("Station\n\nSong, live", status(0, 0, 0), null, null, null),
                trackInfo(activity));
        // Three listeners are opened, at list indexes 1 to 3, and the first two of them are
        // closed.
        for (int i = 0; i < 3; i++) {
            servers.add(listen(server));
        }
        ((Socket) servers.get(1)).close();
        ((Socket) servers.get(2)).close();
        // A closed socket only leaves the count once the stream thread's next write fails, so this
        // polls the status page until it reports one listener. Status page requests are not
        // counted as listeners.
        URL page = new URL("http://localhost:" + server.getPort() + "/7.html");
        while (!new Scanner(page.openStream()).nextLine().startsWith("<html><body>1,")) {
            Thread.sleep(20);
        }
        servers.add(listen(server));
        // After the fourth listen there are 2 current listeners; the peak stays at 3, reached
        // before the closes; and there are 4 unique listeners, because each socket came from a new
        // local port.
        assertEquals(status(2, 4, 3), trackInfo(activity).get(1));
    }

    @Test
    public void stationServerDownShowsTitleAlone() throws Exception {
        // The socket is bound and closed at once only to obtain a port that nothing listens on, so
        // the fetch is refused and the dialog shows the bare title without the song line.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Radio265249 activity = launch("http://localhost:" + closed.getLocalPort() + "/stream", "live");
        assertEquals(Arrays.asList("Station", null, null, null, null), trackInfo(activity));
    }

    @Test
    public void pageWithoutStatusLineShowsTitleAlone() throws Exception {
        // The page is served, but it has no comma-separated status line, and the result must be
        // the same as when the server is down.
        HttpServer http = serve("/7.html", "<html><body>Server full</body></html>".getBytes("UTF-8"));
        Radio265249 activity = launch("http://localhost:" + http.getAddress().getPort() + "/stream", "live");
        assertEquals(Arrays.asList("Station", null, null, null, null), trackInfo(activity));
    }

    @Test
    public void cancellingProgressCancelsTaskAndShowsNoInfo() throws Exception {
        // Takes the connection but never answers, so the fetch is still running when cancelled.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        servers.add(silent);
        Radio265249 activity = launch("http://localhost:" + silent.getLocalPort() + "/stream", "live");
        selectTrackInfo(activity);
        // The task is taken before the cancel so that its state can still be checked after the
        // dialog has gone.
        MetadataTask<?, ?> task = activity.pendingTask;
        // The latest dialog is still the progress dialog, because the silent socket never answers.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Closing the listening socket lets the blocked fetch end, so the task can reach FINISHED;
        // only after that is it checked that no info dialog appeared.
        silent.close();
        AndroidHost.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void fileItemShowsItsTagsOrItsTitleWhenUnreadable() throws Exception {
        // Port 9 is never contacted: the shadow retriever answers from the table filled below,
        // which is keyed by this uri.
        String uri = "http://localhost:9/song.mp3";
        String[] tags = {"Tagged", "Artist", "Album", "1999"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < 4; i++) {
            ShadowMediaMetadataRetriever.addMetadata(uri, keys[i], tags[i]);
        }
        Radio265249 activity = launch(uri, "file");
        assertEquals(Arrays.asList("Tagged", null, "Artist", "Album", "1999"), trackInfo(activity));
        // From now on the retriever throws for this uri, so the second read falls back to the
        // item's own title, with every tag row hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        assertEquals(Arrays.asList("Station", null, null, null, null), trackInfo(activity));
    }

    @Test
    public void ringtoneServiceSetsFileItemAndRefusesLiveItem() throws Exception {
        // Nine arbitrary bytes, served as the tone file and compared byte for byte with the stored
        // copy.
        byte[] tone = {0x49, 0x44, 0x33, 4, 0, 0, 1, 2, 3};
        HttpServer http = serve("/tone.mp3", tone);
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET_BROADCAST_ACTION);
        filter.addAction(SetRingtoneService.ERROR_BROADCAST_ACTION);
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        String url = "http://localhost:" + http.getAddress().getPort() + "/tone.mp3";
        // One request is sent per type value. The wait and the assertions below expect exactly two
        // results, the set broadcast first and the error second, so they rely on the order of the
        // values and of the handling.
        for (AudioItem.Type type : AudioItem.Type.values()) {
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Tone", null, type))
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        }
        AndroidHost.waitFor(() -> results.size() == 2);
        Intent set = results.get(0);
        assertEquals(SetRingtoneService.RINGTONE_SET_BROADCAST_ACTION, set.getAction());
        Uri entry = set.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
        // The broadcast's entry must also have become the default ringtone.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The buffer has one spare byte, so a stored copy longer than the tone could make the read
        // return more than tone.length.
        byte[] copy = new byte[tone.length + 1];
        try (InputStream in = app.getContentResolver().openInputStream(entry)) {
            assertEquals(tone.length, in.read(copy));
        }
        assertArrayEquals(tone, Arrays.copyOf(copy, tone.length));
        assertEquals(SetRingtoneService.ERROR_BROADCAST_ACTION, results.get(1).getAction());
    }
}

