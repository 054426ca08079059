/*
 * Robolectric tests of playback through the radio screen and AudioService: autostart on launch,
 * tapping stations, pause, play and stop, next and previous, shuffle and repeat, share, stream
 * errors, the end of a track, and taking over a reloaded playlist. ShadowMediaPlayer serves two
 * fake streams, AudioService is bound through AndroidHost, and every launched screen is kept in
 * shown so tearDown can close it. The helpers click or pick a menu item and then run services, and
 * settle waits until the station list shows both entries.
 */
package com.pribevia.radioapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Two streams that only ShadowMediaPlayer knows; the network is never used.
     */
    static final String ONE = "http://localhost:8391/stream", TWO = "http://localhost:8392/stream";
    AudioService svc;
    Radio265249 a;
    /**
     * Every screen a test launches, closed in tearDown.
     */
    java.util.List<ActivityController<Radio265249>> shown = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        // At 600000 ms the streams stay far from their end in most tests; a delay of 0 prepares
        // them at once.
        media(ONE, 600000, 0);
        media(TWO, 600000, 0);
        // Bound before any screen, so the screen connects to the same instance that svc observes.
        svc = AndroidHost.bind(AudioService.class);
    }

    @After
    public void tearDown() {
        // Receivers live in LocalBroadcastManager's static instance, so a screen left open would
        // get the next test's broadcasts.
        shown.forEach(c -> c.pause().stop().destroy());
        AndroidHost.shutdown();
    }

    static void media(String url, int duration, int delay) {
        // ShadowMediaPlayer takes the duration and a preparation delay; a negative delay keeps
        // preparation from ever completing on its own, so a test can inject an error mid-prepare.
        ShadowMediaPlayer.addMediaInfo(toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, delay));
    }

    ActivityController<Radio265249> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in turn.
        ActivityController<Radio265249> c = Robolectric.buildActivity(Radio265249.class, intent).setup();
        shown.add(c);
        settle(c);
        return c;
    }

    /** A fresh launch whose playlist loads before the playback service connects, as when binding is slow. */
    void launchLoadedBeforeConnected() {
        // The playlist manager is built by hand so its work can run before the screen resumes.
        IntentService manager = Robolectric.buildService(Radio265249_PlaylistManager.class).create().get();
        // Created and started only; resume and visible come after the playlist has loaded.
        ActivityController<Radio265249> c = Robolectric.buildActivity(Radio265249.class, new Intent()).create().start();
        shown.add(c);
        // Gives the manager the start the screen recorded, with start id 1.
        manager.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Idling the worker looper runs onHandleIntent, which loads the playlist.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        // Delivers the queued local broadcasts at once instead of idling the main looper.
        ReflectionHelpers.callInstanceMethod(LocalBroadcastManager.getInstance(c.get()), "executePendingBroadcasts");
        // Resuming only now lets the screen reach the service after the playlist is in.
        c.resume().visible();
        settle(c);
    }

    void settle(ActivityController<Radio265249> c) {
        a = c.get();
        // Two items mean both stations reached the screen's list.
        AndroidHost.waitFor(() -> a.recyclerView.getAdapter() != null && a.recyclerView.getAdapter().getItemCount() == 2);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Clicks can start services; running them applies the command before the test checks any
        // state.
        AndroidHost.runServices();
    }

    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        AndroidHost.runServices();
    }

    void idle(long millis) {
        // Advancing main-looper time runs timers, the time-display blink and the player's
        // progress.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String playing() {
        // Fails unless something is playing, then gives the current item's URI.
        assertTrue(svc.isPlaying());
        return svc.getCurrentItem().uri;
    }

    @Test
    public void freshLaunchPlaysFirstStationButNotFromNotificationOrSavedState() {
        ActivityController<Radio265249> c = launch(new Intent());
        assertEquals(ONE, playing());
        // The notification's content intent is a PendingIntent; its saved intent is what a tap
        // would launch.
        Intent tapped = shadowOf(shadowOf(svc).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio265249.class.getName(), tapped.getComponent().getClassName());
        click(R.id.stop);
        // recreate goes through saved state, as a configuration change does.
        c.recreate();
        settle(c);
        assertTrue(svc.isStopped());
        // Launching with the notification's intent must not restart playback.
        launch(tapped);
        assertTrue(svc.isStopped());
        // AutoPlayTrack with index 1 picks the second station.
        ActivityController<Radio265249> chosen = launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(TWO, playing());
        assertEquals(Radio265249.class.getName(), shadowOf(shadowOf(svc).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
        // A fresh launch leaves the running station, and recreating the screen starts no track.
        launchLoadedBeforeConnected();
        assertEquals(TWO, playing());
        click(R.id.stop);
        chosen.recreate();
        settle(chosen);
        assertTrue(svc.isStopped());
    }

    @Test
    public void tappingStationPlaysIt() {
        launch(new Intent());
        // The screen looks its seek bar up on the first Stopped only (reported to the lead).
        click(R.id.stop);
        // Laying the list out creates the view holders that findViewHolderForAdapterPosition
        // needs.
        a.recyclerView.layout(0, 0, 480, 800);
        a.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        AndroidHost.runServices();
        assertEquals(TWO, playing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Radio Two", text(R.id.track_title));
        idle(2500);
        // 2500 ms of playback shows as "0:02", as TimeFormatter truncates.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes() {
        launch(new Intent());
        idle(1000);
        click(R.id.pause);
        assertTrue(svc.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused, the time hides after the first half-second and shows again after the next.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(ONE, playing());
        // Play resumes from the paused position, at least the 1000 ms played before the pause.
        assertTrue(svc.getCurrentPosition() >= 1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopFromButtonAndMenu() {
        launch(new Intent());
        idle(1500);
        click(R.id.stop);
        assertTrue(svc.isStopped());
        // Stop resets the time display to zero.
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        idle(1500);
        assertEquals(ONE, playing());
        menu(R.id.stop);
        assertTrue(svc.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevPlayWhileThisListPlaysElseMoveSelection() {
        launch(new Intent());
        click(R.id.next);
        assertEquals(TWO, playing());
        click(R.id.prev);
        assertEquals(ONE, playing());
        Playlist list = svc.getPlaylist();
        // With no playlist on the service, next moves only the list's selection and ONE keeps
        // playing.
        svc.setPlaylist(null);
        click(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(ONE, playing());
    }

    @Test
    public void shuffleAndRepeatControlsAndMenuKeepModes() {
        launch(new Intent());
        click(R.id.indicator_shuffle);
        // The toast is the visible confirmation of each mode change.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, svc.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, svc.getShuffleMode());
        // The modes persist as enum names under these keys in the screen's preferences.
        android.content.SharedPreferences p = a.getSharedPreferences("com.pribevia.radioapp.AudioActivity", 0);
        assertEquals("ALL_TRACKS", p.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", p.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatPlaysAndGoToCurrentTrackToasts() {
        launch(new Intent());
        menu(R.id.share);
        // The share text joins the playing station's title and its URL.
        assertEquals("Listening to Radio One " + ONE,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unopenableStreamShowsErrorAsTitle() {
        // One fails at once; Two's player reports the error while preparing, as a real one does.
        ShadowMediaPlayer.addException(toDataSource(ONE), new IOException("refused"));
        media(TWO, 600000, -1);
        ShadowMediaPlayer[] two = new ShadowMediaPlayer[1];
        // Keeps the shadow of the last player created, which is Two's after next.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> two[0] = shadow);
        launch(new Intent());
        assertTrue(svc.isStopped());
        assertEquals("Failed to open " + ONE, text(R.id.track_title));
        click(R.id.next);
        assertEquals(AudioService.State.Preparing, svc.getState());
        two[0].invokeErrorListener(1, -1004);
        AndroidHost.runServices();
        assertTrue(svc.isStopped());
        assertEquals("Failed to open " + TWO, text(R.id.track_title));
        // The error goes into the title without closing the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void timeGetsHoursFromAnHourOn() {
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // Two lasts 5000 ms, so idling 6000 ms passes its end.
        media(TWO, 5000, 0);
        launch(new Intent());
        click(R.id.next);
        idle(6000);
        // Under the repeat mode a test starts with, the end of the track stops playback.
        assertTrue(svc.isStopped());
        menu(R.id.repeat_mode_single);
        click(R.id.play);
        idle(6000);
        // Single repeat restarts Two: it is still playing, and its position is back under 5000.
        assertEquals(TWO, playing());
        assertTrue(svc.getCurrentPosition() < 5000);
        menu(R.id.repeat_mode_all);
        // With repeat all, Two's end moves on to the next entry, wrapping round to ONE.
        idle(5000);
        assertEquals(ONE, playing());
    }

    @Test
    public void loadedCopyOfPlayingListIsAdoptedAtPlayingItem() {
        launch(new Intent());
        click(R.id.next);
        String[] none = {"", ""}, live = {"live", "live"};
        // A copy with the playing list's id but the stations in reverse order.
        Playlist copy = new Playlist.Expander(svc.getPlaylist().id, null)
                .addTracks(new String[]{TWO, ONE}, none, none, live).build();
        // Static callbacks, called here the way the playlist loader would.
        AudioService.onPlaylistLoaded(copy);
        // A list with a different id must not replace the one playing.
        AudioService.onPlaylistExpanded(new Playlist.Expander("other", null)
                .addTracks(new String[]{ONE, TWO}, none, none, live).build());
        // The callbacks post their work to the main looper, so it must idle before the checks.
        shadowOf(getMainLooper()).idle();
        assertSame(copy, svc.getPlaylist());
        // TWO played at index 1 of the old list; in the copy it sits at 0, so the service takes it
        // up there.
        assertEquals(0, copy.getCurrentIndex());
        assertEquals(TWO, playing());
    }
}
