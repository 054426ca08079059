/*
 * Runs the Radio265249 screen with its playlist manager service and AudioService, logging each
 * manager broadcast as a short event such as "PLAYLIST_NOT_LOADED NOT_FOUND". AndroidHost binds
 * the audio service before each test and runs the queued service work on runServices(), so
 * assertions follow that call; shutdown() stops it after each test. Tests compare the event order,
 * and the rows shown, with the station arrays in resources. They also edit or delete the saved
 * playlist file directly to force stale, broken or missing loads.
 */
package com.pribevia.radioapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The station list of the radio screen through the playlist manager: load, expand, save. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaylistTest {
    /**
     * Shared start of the manager's action and broadcast names.
     */
    private static final String PREFIX = Radio265249_PlaylistManager.ACTION_PREFIX;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the manager saves to; tests read, rewrite or delete it to steer the next load.
     */
    private final File file = app.getFileStreamPath("Radio265249_playlist.json");
    /**
     * Events in arrival order; tests clear it between steps, so each assertion sees only what the
     * following steps caused.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Registers the four playlist broadcasts plus ERROR; the default category lets broadcasts
        // sent with that category still match the filter.
        for (String action : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + action);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Radio265249_PlaylistManager.EXTRA_STATUS);
                // Drops the prefix and appends the status extra when present, so an ERROR
                // broadcast with status ERROR_SAVING is logged as "ERROR ERROR_SAVING".
                events.add(intent.getAction().replace(PREFIX + "broadcast.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
        AndroidHost.bind(AudioService.class);
    }

    @After
    public void tearDown() {
        AndroidHost.shutdown();
    }

    private ActivityController<Radio265249> launch() {
        // Every launch passes fromNotification as true and runs the full setup lifecycle.
        return Robolectric.buildActivity(Radio265249.class,
                new Intent(app, Radio265249.class).putExtra("fromNotification", true)).setup();
    }

    private List<String> stations() {
        // Expected rows as "title|description", built from the two resource arrays, which must be
        // the same length.
        String[] titles = app.getResources().getStringArray(R.array.Radio265249_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Radio265249_track_descriptions);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            rows.add(titles[i] + "|" + descriptions[i]);
        }
        return rows;
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, so it equals stations() only
     * while every row is laid out.
     */
    private static List<String> shown(Radio265249 activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.playlist_row_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.playlist_row_description)).getText());
        }
        return rows;
    }

    @Test
    public void firstStartExpandsTheStationsAndSavesThem() {
        Radio265249 activity = launch().get();
        // With no file yet, the load reports NOT_FOUND, and the manager then expands the stations
        // and saves them, which creates the file.
        AndroidHost.runServices();

        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(stations(), shown(activity));
        assertTrue(file.exists());
    }

    @Test
    public void nextStartLoadsAFreshFileAndExpandsAStaleOrBrokenOne() throws Exception {
        ActivityController<Radio265249> controller = launch();
        AndroidHost.runServices();
        controller.pause().stop().destroy();
        AndroidHost.runServices();
        events.clear();

        controller = launch();
        AndroidHost.runServices();
        // A fresh file is loaded without expanding and is still saved again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(stations(), shown(controller.get()));
        controller.pause().stop().destroy();
        AndroidHost.runServices();

        // Moving the timestamp back one day and one minute (86400000 + 60000 ms) makes the next
        // load report STALE and be replaced by a fresh expansion.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        events.clear();
        controller = launch();
        AndroidHost.runServices();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(stations(), shown(controller.get()));
        controller.pause().stop().destroy();
        AndroidHost.runServices();

        // An unfinished JSON object is reported as ERROR_LOADING; the final FileTask load throws
        // if the re-saved file is not readable, which would fail the test.
        Files.write(file.toPath(), "{\"id\":".getBytes("UTF-8"));
        events.clear();
        Radio265249 activity = launch().get();
        AndroidHost.runServices();
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(stations(), shown(activity));
        new Playlist.FileTask().load(app, file.getName());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() {
        Radio265249 activity = launch().get();
        AndroidHost.runServices();
        events.clear();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        // The menu action expands the spinner at once; it collapses only after the service work
        // runs, and only EXPANDED and SAVED follow, with no load.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(stations(), shown(activity));
    }

    @Test
    public void aTapPlaysTheStationAndALongPressOffersItsMenu() {
        Radio265249 activity = launch().get();
        AndroidHost.runServices();
        // Tapping the second row starts a service with TRACK_INDEX 1; once services run, only that
        // row's marker is shown.
        activity.recyclerView.getChildAt(1).performClick();
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("com.pribevia.radioapp.extra.TRACK_INDEX", -1));
        AndroidHost.runServices();
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 1, activity.recyclerView.getChildAt(i).findViewById(R.id.playlist_row_marker).isShown());
        }

        // The long-press dialog's second item starts an activity whose shared text joins the
        // station title and its stream URL.
        activity.recyclerView.getChildAt(1).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("Listening to Radio Two http://localhost:8392/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Leaves room for one and a half rows, so the list can scroll. */
    private static RecyclerView shrink(Radio265249 activity, int height) {
        RecyclerView list = activity.recyclerView;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        // A positive weight would let the LinearLayout stretch the list past the fixed height, so
        // it is zeroed first.
        params.weight = 0;
        params.height = height;
        list.requestLayout();
        AndroidHost.runServices();
        return list;
    }

    @Test
    public void leavingSavesThePlaylistAndTheScrollComesBack() {
        ActivityController<Radio265249> controller = launch();
        AndroidHost.runServices();
        // One and a half rows high; scrolling by that much makes row 1 the first completely
        // visible one.
        int height = controller.get().recyclerView.getChildAt(0).getHeight() * 3 / 2;
        shrink(controller.get(), height).scrollBy(0, height);
        AndroidHost.runServices();
        assertEquals(1, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
        // Deleting the file shows that leaving writes it again on its own: only SAVED is
        // broadcast, and the file reappears.
        assertTrue(file.delete());
        events.clear();

        controller.pause().stop().destroy();
        AndroidHost.runServices();
        assertEquals(asList("PLAYLIST_SAVED"), events);
        assertTrue(file.exists());

        controller = launch();
        shrink(controller.get(), height);
        // After relaunching at the same height, row 1 is first completely visible again without
        // any scrolling.
        assertEquals(1, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void managerErrorsBroadcastTheirStatus() {
        // With a current playlist made from Builder(app) alone, LOAD and SAVE each broadcast
        // ERROR, and EXPAND with no current playlist does too; each carries its own status, in the
        // order the services ran.
        Radio265249_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Radio265249_PlaylistManager.class));
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Radio265249_PlaylistManager.class));
        AndroidHost.runServices();
        Radio265249_PlaylistManager.setCurrentPlaylist(null);
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Radio265249_PlaylistManager.class));
        AndroidHost.runServices();

        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), events);
    }
}
