/*
 * Shows a radio station playlist in a RecyclerView and controls playback by binding to
 * AudioService and starting it with intents whose action names the service itself supplies. The
 * playlist reaches the screen in one of two ways. It is either built directly from resources, or
 * it comes from a playlist manager service that loads a saved JSON file or expands resource arrays
 * and replies through local broadcasts caught by PlaylistManagerReceiver. AudioServiceReceiver
 * turns service broadcasts into play/pause button state, the track title, the seek bar and time
 * text, and a blinking time display while paused, but it does so only while the service holds this
 * activity's playlist. Receivers and the playback binding are set up in onStart and released in
 * onStop, so playback itself keeps running in the service. A long-press context menu dispatches by
 * group id to track-info dialogs, sharing, sound settings gated by write-settings and storage
 * permissions, and cache download or delete requests.
 */
package com.pribevia.radioapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Radio player activity showing the station playlist. */
public class Radio265249 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean analyticsEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether this activity is running under
     * the theme it matches as "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Taken from the binder in playbackConnection and cleared in onDestroy. Playback paths check
     * it for null because binding completes asynchronously, after onCreate and usually after
     * onStart have returned.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection reports a connection and cleared when it reports a disconnect.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder in cacheConnection. While it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is reported as available only when the theme checker matches
        // this activity against "material".
        return themeChecker.matches(this, "material");
    }

    /** Get array of parent class names. */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the string array resource activity_000_classes rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /// Name for analytics purposes
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio265249_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady; it is painted as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation, and the Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether
     * a stop should blank the title.
     */
    private String statusText;

    // Broadcast receiver to receive status broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the five audio service actions registered in onStart, all delivered through
         * LocalBroadcastManager on the main thread, so the views can be touched directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status is applied only while the service holds the same playlist as this screen.
            // isPlayingThisPlaylist is also false while audioService is null, so broadcasts that
            // arrive before the binding completes are dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pribevia.radioapp.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.pribevia.radioapp.extra.STATE");
                intent.getIntExtra("com.pribevia.radioapp.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a State
                // constant and NullPointerException if the STATE extra is absent, so senders must
                // put a State name in that extra.
                switch (AudioService.State.valueOf(sState))
                {
                    // A new track is loading. Its title is fetched from the service, pause is
                    // shown if this playlist is playing, and the position resets to 0:00 with the
                    // time display steadily visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // After a stop, resetProgress finds the seek bar if needed and zeroes it
                    // together with the time text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A real title is blanked after a stop, but the no_track placeholder is
                        // left on screen. If no title has been set yet, statusText is null and the
                        // title is left untouched.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi refreshes the title and position and, while the service
                        // reports playing, schedules progressUpdater to tick every second.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the play button returns and the time display starts blinking
                    // through the blinker.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so the rows can reflect the new player
                // state. recyclerView is dereferenced without a check because onCreate already
                // requires it to exist.
                RecyclerView.Adapter listViewAdapter = recyclerView.getAdapter();
                if (listViewAdapter != null)
                {
                    listViewAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.pribevia.radioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int nSeekPosition = intent.getIntExtra("com.pribevia.radioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nSeekPosition);
                    setTimeText(TimeFormatter.format(nSeekPosition));
                }
                else {
                    int nSeekPosition = intent.getIntExtra("com.pribevia.radioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(nSeekPosition));
                }
            }
            else if ("com.pribevia.radioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. Otherwise, if the
                // service is already stopped and a real title is on screen, an empty string is
                // shown instead, so a stopped player does not pick up a late title.
                String sNowPlayingText = intent.getStringExtra("com.pribevia.radioapp.extra.NOW_PLAYING_TEXT");
                if ((sNowPlayingText == null) || (sNowPlayingText.length() == 0)) {
                    sNowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() ==
                                AudioService.State.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                sNowPlayingText = "";
                            }
                    }
                }
                setTrackTitle(sNowPlayingText);
            }
            else if ("com.pribevia.radioapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.pribevia.radioapp.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title, which also records it in statusText;
                // a broadcast without a message leaves the title as it was.
                String sErrorMessage = intent.getStringExtra("com.pribevia.radioapp.extra.ERROR_MESSAGE");
                if (sErrorMessage != null) {
                    setTrackTitle(sErrorMessage);
                }
            }
        }
    }

    // Broadcast receiver to receive status broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; neither result changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pribevia.radioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.pribevia.radioapp.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Non-null exactly while registered. onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A running task is cancelled with interruption and dropped in onStop, so it does not outlive
     * the visible activity.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * The content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The vertical offset of the track-info scroll view. It is saved while the dialog is showing
     * and reapplied by a posted runnable after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * This and the five fields after it feed dialog 2. A null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details the progress dialog (id 3) is fetching. It is saved as a Parcelable,
     * so that after recreation onPrepareDialog for dialog 3 still has an item to fetch for.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata or stream-info task. It is cancelled in onDestroy and when the user
     * cancels the progress dialog, and cleared when its result arrives.
     */
    MetadataTask pendingTask;
    /**
     * hasNewHtml compares a stream URI with this value. A live stream whose URI equals it skips
     * the server query and shows empty stream information at once.
     */
    volatile String lastErrorHtml;
    /**
     * Copied from Playlist.isExpandable or from saved state. When it is true, the playlist goes
     * through the playlist manager and the JSON file, onStop saves it, and onRestart resets the
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The service connection
     * or refreshPlaylistAdapter consumes it by setting it false once playback has been considered.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose expanded action view serves as the progress spinner. It is null
     * before the menu is created or when the refresh action was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the spinner as soon as the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing. The dialog's OK button and cancel listener clear
     * it, and onSaveInstanceState saves the scroll position only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOwner nowPlayingCache;

    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, and updatePlaybackUi
     * copies the service's title to the screen only while it is null.
     */
    private TextView trackTitleView;

    /// Play, pause and stop buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeSettings, and the share fallbacks use
     * it to look up the app name.
     */
    int themeIndex = -1;
    /**
     * The group id (1 ringtone, 2 notification, 3 alarm) of a sound action waiting for a
     * permission, or -1 when nothing is pending. It doubles as the runtime permission request
     * code.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist index that the pending sound action applies to, or -1 when none is pending; it
     * is always set and cleared together with pendingPermissionType.
     */
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick successive mode changes replace the text of the
     * same toast instead of creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * This starting value stays in place until applyToolbarColors replaces it during onCreate and
     * again when a toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is requested, and serviceBound is set when
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // UI
    private boolean ringtoneEnabled = false;
    /**
     * With the values assigned here, the context menu leaves out the ringtone, notification and
     * alarm entries, and the matching group handlers do nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Holds the visibility that the next blinker tick will apply to the time display.
     */
    private boolean blinkVisible = false;

    /**
     * Its runnable is posted on blinker.handler every intervalMillis by startBlinking and removed
     * by stopBlinking; blinker.running stops it from being scheduled twice.
     */
    private Blinker blinker;

    /**
     * Created on the main thread while the activity is constructed, so runnables posted to it from
     * task callbacks run on the main thread, where views and dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The display rotation at creation, read from the default display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The index from the AutoPlayTrack launch extra, or -1 for none. It is consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a bound
     * service first.
     */
    private int autoPlayTrack = -1;

    public Radio265249()
    {
        super();
        // Toggles the time display on and off while playback is paused.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public void run()        {
                if (currentTimeView != null)
                {
                    // Each tick applies blinkVisible and then inverts it, so ticks alternate
                    // between shown and hidden. If the time view has not been found yet, the tick
                    // changes nothing and keeps its phase.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Chooses the accent colour: the swatch colour, or the toolbar theme's accent when -1 is
     * passed. It derives a contrasting text colour and tints the play, pause and stop icons and
     * the title and time text with the accent. If -1 is passed and the theme attribute resolves to
     * 0, the previous accentColor is kept.
     */
    private void applyToolbarColors(int nSwatchColor)
    {
        if (nSwatchColor == -1)
        {
            // If not using the swatch color,
            // use the theme color for the accent color.
            int nThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (nThemeId != 0)
            {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, nThemeId));
            }
        }
        else {
            accentColor = nSwatchColor;
        }
        // The text colour defaults to the accent itself and is replaced by a contrasting colour
        // only when the toolbar theme resolves.
        toolbarTextColor = accentColor;
        int nThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (nThemeId != 0)
        {
            toolbarTextColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemedContext(this, nThemeId), accentColor);
        }
        // The controls layout may lack any of these views, so each lookup is null-checked and only
        // the views that are found are tinted.
        ImageView imagePlay = findViewById(R.id.play);
        if (imagePlay != null)
        {
            imagePlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = findViewById(R.id.pause);
        if (imagePause != null)
        {
            imagePause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textViewTitle = findViewById(R.id.track_title);
        if (textViewTitle != null)
        {
            textViewTitle.setTextColor(accentColor);
        }
        TextView textViewTime = findViewById(R.id.time_current);
        if (textViewTime != null)
        {
            textViewTime.setTextColor(accentColor);
        }
        ImageView imageStop = findViewById(R.id.stop);
        if (imageStop != null)
        {
            imageStop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The accent argument is passed on to
     * applyToolbarColors, where -1 again means that the theme accent should be used.
     */
    @Override
    protected void onToolbarSwatchReady(int nSwatchColor, int nAccentColor)
    {
        if (nSwatchColor != -1) {
            toolbarSwatchColor = nSwatchColor;
            LinearLayout layoutControls =
                    findViewById(R.id.music_controls);
            if (layoutControls != null) {
                layoutControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(nAccentColor);
    }

    /// Service connections receive this when the service starts
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the controls and restarts blinking if
        // paused on this playlist. It then reconciles playlists and finally honours a launch track
        // or an auto-play request, at most once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            CacheBinder binder = (CacheBinder)service;
            // serviceReference.get() may return null, which the null checks that follow allow for.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                // Blink if paused
                startBlinking();
            }
            // If the playlist manager has not delivered a playlist yet, nothing is reconciled
            // here; PlaylistManagerReceiver hands the playlist to the service once it arrives.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
                {
                    // The service is using the same playlist. Take it over and notify the adapter.
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // From here on, the activity and the service both refer to the Playlist
                        // object that getPlaylist returned, so its current index is shared with
                        // the adapter.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pliAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (pliAdapter != null)
                        {
                            pliAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // No service playlist. Load playlist via service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A launch track takes precedence over auto-play and is started whatever the
                // service is doing; both requests are then cleared so they cannot fire again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // As in refreshPlaylistAdapter, a session that is playing, or is paused on this
                // list, is left alone.
                if (autoPlayOnStart) {
                    // Track 0 starts only when the service is stopped, or is paused on a different
                    // playlist. For example, a pause on this same playlist is left in place.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(svcPlaylist)))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at the shared file audio_cache.dat and then asks
     * AudioCacheLoader to merge this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the cache service, cast the IBinder and get the service instance
            CacheBinder binder = (CacheBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had loaded.
            AudioCacheService cacheService = audioCacheService;
            String sCacheFilename = "audio_cache.dat";
            if (sCacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // Nothing is switched if the service already uses the shared file. With no
                    // current file it switches with true as the second argument; otherwise it
                    // first saves the current file and registers it with null, then switches with
                    // false.
                    if (!sCacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache(sCacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            AudioCacheService.registerCache(cacheService.currentFileName, null);
                            cacheService.switchCache(sCacheFilename, false);
                        }
                    }
                } else {
                    // With no cache map loaded yet, the service switches straight to the shared
                    // file.
                    cacheService.switchCache(sCacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one, unless it is known to be missing.
            String sActivityCacheFilename = "Radio265249_cache.dat";
            boolean bNotFound = false;
            if (sActivityCacheFilename.length() > 0) {
                // A "notfound_" flag in the AudioCacheService preferences marks the activity's
                // cache file as known to be missing, and no loader is started when it is set. The
                // key checked here is notfound_Radio265249_cache.dat.
                SharedPreferences preferences = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    bNotFound = preferences.getBoolean("notfound_".concat(String.valueOf(sActivityCacheFilename)),
                            false);
                }
                // The loader runs only if the file is not known to be missing and is not already
                // the service's current file. MERGE_AND_DELETE is passed as true.
                if (!bNotFound && !sActivityCacheFilename.equals(cacheService.currentFileName)) {
                    Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.pribevia.radioapp.extra.FILENAME", sActivityCacheFilename);
                    loaderIntent.putExtra("com.pribevia.radioapp.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(loaderIntent);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the now-playing cache; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            nowPlayingCache = null;
        }
    };

    /// Event tag used for analytics.
    private static String getEventTag()
    {
        // Lower-casing the literal gives the tag "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, decides on auto-play, and then
     * obtains the playlist in one of three ways. It either waits for a manager that is already
     * busy, asks the manager to load the saved JSON, or builds the playlist from resources.
     * recyclerView and layoutManager must exist before the resource branch calls
     * refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265249_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id set in R.layout.radio_controls
            // instead of taking the stub's id. onToolbarSwatchReady looks up R.id.music_controls
            // as a LinearLayout, so the swatch background applies only if that layout carries that
            // id.
            viewStub.setInflatedId(View.NO_ID);
            View result = viewStub.inflate();
            if (result == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already cached and is given this activity as
        // its click listener, so clicks go to onClick and are dispatched by view id.
        if (this.playButton == null)
        {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not change its own size, which lets
        // it skip a full layout pass when the list is redrawn.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (themeIndex == -1)
        {
            themeIndex = ThemeSettings.getThemeIndex(this);
        }
        // The local flag also becomes true when an info fetch was in progress, while the field
        // keeps only the saved dialog flag; both feed the choice of maximum age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState; renaming one side
            // alone loses that value on recreation.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once, which also looks up
            // trackTitleView.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean bIsFromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            int nAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            // The launch extra stays on the intent, so it is taken on a fresh launch only.
            if (savedInstanceState == null)
                autoPlayTrack = nAutoPlayTrackIndex;
            // The notification extra only suppresses auto-play; a launch track from the intent is
            // still honoured.
            bIsFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that did not come from the notification. For
        // example, rotating the screen supplies saved state, so no track is restarted.
        if (savedInstanceState != null)
        {
            autoPlayOnStart = false;
        }
        else if (bIsFromNotification) {
            autoPlayOnStart = false;
        }
        else {
            autoPlayOnStart = true;
        }

        // While the manager is loading, expanding or saving, no new request is sent; its result
        // arrives later through PlaylistManagerReceiver, which onStart registers.
        if ((Radio265249_PlaylistManager.isLoading(this) || Radio265249_PlaylistManager.isExpanding(this)
                || Radio265249_PlaylistManager.isSaving(this)))
        {
            // The Playlist Manager is still working on the playlist.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Radio265249_PlaylistManager.isExpanding(this))
            {
                // Playlist is being refreshed. Show the wheel.
                startRefreshSpinner();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                needRefreshAction = true;

                // Allow a day-old saved playlist unless track info is being shown or fetched.
                long tMaxAge = (!this.showingTrackInfo && !showingTrackInfo) ?
                        86400000L :
                        0L;

                // Asks the manager to load the saved file. PLAYLIST_LOADED installs the result,
                // and PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
                Intent playlistIntent = new Intent("com.pribevia.radioapp.Radio265249.PlaylistManager.action.LOAD",
                        null, this, Radio265249_PlaylistManager.class);

                playlistIntent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.FILENAME",
                        "Radio265249_playlist.json");
                playlistIntent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", tMaxAge);
                startService(playlistIntent);
            }
            else {
                // Build the playlist directly from the resources.
                Playlist.Builder pb = new Playlist.Builder(this);
                // This playlist id is the same one that expandPlaylist uses.
                pb.id = "Radio265249/radio_playlist_0";
                // loadPreferences returns the builder that is used from here on. The modes
                // assigned after it override whatever it loaded for start, shuffle and repeat.
                pb = pb.loadPreferences(this);
                pb.startMode = Playlist.StartMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                // audioService is still null at this point in a new instance, so
                // refreshPlaylistAdapter only fills the list, and auto-play is left to
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layoutAd =
                findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layoutAd);

        // The rotation is read from the default display; a null display leaves lastRotation at -1.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the accent from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each step is guarded so that
     * repeated calls do not bind or register twice. It finally refreshes the controls if the
     * service is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The intent carries the
            // START action and the player type extra, and onServiceConnected completes the setup.
            Intent serviceIntent = new Intent("com.pribevia.radioapp.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.pribevia.radioapp.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Register receiver for service status changes
            IntentFilter filter = new IntentFilter("com.pribevia.radioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.pribevia.radioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pribevia.radioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.pribevia.radioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.pribevia.radioapp.broadcast.ERROR");
            // A filter with extra categories still matches intents that carry no categories, so
            // broadcasts without categories are received as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Register receiver for ringtone service results
            IntentFilter filter = new IntentFilter("com.pribevia.radioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pribevia.radioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Register receiver for playlist manager results
            IntentFilter filter = new IntentFilter("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // This only has an effect when the binding survived from an earlier start, because
        // updatePlaybackUi returns while audioService is null.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reset the ads when the activity comes back from being stopped.
        if (this.playlistExpandable)
        {
            AdManager.resetAds();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current index so that the next
        // restoreListScroll can return to the same row.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout layoutAd =
                findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layoutAd);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache status
     * task, unbinds, and unregisters all three receivers. It then drops the cached title view and
     * seek bar so they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            if (!Radio265249_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (this.cacheStatusTask != null)
        {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Unbind from the service, also while the binding is still pending; playback keeps
            // running in the service.
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);

            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);

            this.playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle and resetProgress look them up again.
        // stopRefreshSpinner also cancels any pending spinner start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        if (this.pendingTask != null)
        {
            // Attempt to cancel the AsyncTask which is about to fetch the track info.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // Clearing the item keeps it out of the state saved afterwards and out of any later dialog
        // preparation.
        this.pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate. The scroll offset is stored only while
        // the info dialog is showing, so otherwise onCreate reads its default of 0.
        super.onSaveInstanceState(outState);

        if (this.pendingAudioItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View infoView = this.trackInfoView.findViewById(R.id.scrollview);
                if (infoView != null)
                {
                    // The live scroll position is taken from the dialog's scroll view so that the
                    // restored dialog opens at the same place.
                    trackInfoScrollY = infoView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /// Ask the playlist manager to rebuild the playlist from the resources.
    private void expandPlaylist()
    {
        // Hands a fresh builder playlist to the manager through setCurrentPlaylist before sending
        // the intent, so the manager has an object to fill from the four resource arrays and then
        // save to the JSON file. The reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING,
        // and both stop the spinner.
        Intent intent = new Intent("com.pribevia.radioapp.Radio265249.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio265249_PlaylistManager.class);

        Playlist.Builder pb = new Playlist.Builder(this);
        pb.id = "Radio265249/radio_playlist_0";
        pb.startMode = Playlist.StartMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = this.getClass().getName();

        Radio265249_PlaylistManager.setCurrentPlaylist(pb.build());

        // Instruct the service to populate the playlist
        // from the playlist resources.
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265249_track_files);
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265249_track_titles);
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265249_track_descriptions);
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265249_track_types);
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.FILENAME", "Radio265249_playlist.json");
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now if the refresh item exists, or flags it to start when the menu is
        // created.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist; it then
     * restores the scroll. If the service is bound, it consumes a pending launch track or
     * auto-play request. For example, with autoPlayTrack 4 and the service stopped, track 4 plays;
     * with the service playing anything, nothing starts but the request is still cleared.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter pliAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (pliAdapter != null)
            {
                pliAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position is restored even when the playlist is still null.
        restoreListScroll();
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean bSame = playlist.isSamePlaylist(svcPlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !bSame))
            {
                // Playlist either isn't playing, or playing is going on in another list.
                // Load this one.
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean bSame = playlist.isSamePlaylist(svcPlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !bSame))
            {
                // Playlist either isn't playing, or playing is going on in another list.
                // Load this one.
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /// Play the selected item
    @Override
    public final void onItemClick(int nIdx)
    {
        // A negative index from the adapter means no row, so it is ignored.
        if (nIdx < 0) {
            return;
        }
        playTrack(nIdx);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then requires both an adapter item at that index and a
     * bound service; without either, only the local index changes. The service receives this
     * playlist and a play intent with the track index. If it is not yet bound, the same intent is
     * used to bind.
     */
    private void playTrack(int nIdx)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(nIdx);
        }
        AudioItem ai = null;
        PlaylistAdapter pliAdapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        if (pliAdapter != null) {
            ai = pliAdapter.getItem(nIdx);
        }
        if (ai == null)
        {
            return;
        }
        if (audioService == null)
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The play action name comes from the service, so the intent matches whatever action the
        // service handles.
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this,
                audioService.getClass());
        intent.putExtra("com.pribevia.radioapp.extra.TRACK_INDEX", nIdx);
        startService(intent);
        // Free title view just in case info from the new item is longer
        trackTitleView = null;
        if (!this.serviceBound)
        {
            this.serviceBinding = true;
            // Binding with the play intent means onServiceConnected runs next and refreshes the
            // controls and playlists.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist and stores its enum name
     * under REPEAT_MODE in the com.pribevia.radioapp.AudioActivity preferences. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String sMessage)
    {
        if (this.audioService != null)
        {
            // Set repeat mode in the service.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            // Set repeat mode in the local playlist.
            this.playlist.repeatMode = repeatMode;

        }
        SharedPreferences preferences =
                getSharedPreferences("com.pribevia.radioapp.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            // Write repeat mode to shared preferences.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((sMessage != null) && (sMessage.length() > 0))
        {
            showToast(sMessage);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and directly on the service's playlist object,
     * then stores its enum name under PLAYLIST_MODE in the same preferences file that
     * setRepeatMode uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String sMessage)
    {
        if (this.playlist != null)
        {
            // Set shuffle mode in the local playlist.
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist;
        if (this.audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.pribevia.radioapp.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            // Write shuffle mode to shared preferences.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((sMessage != null) && (sMessage.length() > 0))
        {
            showToast(sMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's private preferences and scrolls to it; on a first run
     * the default of 0 shows the top of the list.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Get first visible item from shared preferences.
            int nFirstVisibleItem = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(nFirstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists. For example, when no row is fully visible RecyclerView returns
     * NO_POSITION (-1), and 0 is stored instead.
     */
    private void saveListState()
    {
        if (this.layoutManager == null)
        {
            return;
        }
        int nFirstCompletelyVisibleItem =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (nFirstCompletelyVisibleItem == RecyclerView.NO_POSITION)
        {
            nFirstCompletelyVisibleItem = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Write first visible item to shared preferences.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", nFirstCompletelyVisibleItem);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share item is pinned to the action bar when shareVisible is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and keeping it starts any
     * spinner that was requested before the menu existed.
     */
    @Override    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are marked handled return true. Everything else, including the repeat items while
     * the playlist is null, is passed to the base class.
     */
    @Override    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saving the scroll first lets restoreListScroll bring the list back to the same row
            // after the reloaded playlist replaces the adapter's data.
            case R.id.refresh:
            {
                // Save list state (idx)
                saveListState();
                // Refresh playlist
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // With a service track, the text is "listening to" plus the title, unless the
                // title is empty or the no_track placeholder, followed by the URI for a remote
                // item. Otherwise the local current item is described, and an empty result falls
                // back to the app name.
                String sNowPlayingText = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String sTrackTitle = this.audioService.getNowPlayingText();
                    if ((sTrackTitle != null) && (sTrackTitle.length() > 0)
                            && !sTrackTitle.equals(getString(R.string.no_track))) {
                        sNowPlayingText = getString(R.string.listening_to, sTrackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sNowPlayingText.length() > 0) {
                            sNowPlayingText = sNowPlayingText + " ";
                        }
                        sNowPlayingText = sNowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means nothing is selected, in which case the app-name
                    // fallback below is used.
                    sNowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (sNowPlayingText.length() == 0) {
                    sNowPlayingText = getString(R.string.listening_to,
                            ThemeSettings.getAppName(this, themeIndex));
                }

                // Share current song
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sNowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // The service supplies the stop action name; without a binding the item is
                    // still reported as handled and nothing is sent.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and isSamePlaylist reports that its playlist is this one. The
     * receivers, button updates and prev/next all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (this.audioService != null) &&
                        ((this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu. The group id selects the action and the item id carries the
     * playlist index, which onContextItemSelected reads back. Track info is offered only when the
     * item exists, and the ringtone entry also requires telephony.
     */
    @Override    
    public final void onCreateItemContextMenu(ContextMenu contextMenu,
                  int nIdx)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(nIdx)) {
                AudioItem ai = playlist.getItem(nIdx);
                if (ai != null) {
                    contextMenu.setHeaderTitle(ai.title);
                    contextMenu.add(6, nIdx, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && hasPhone()) {
                    contextMenu.add(1, nIdx, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, nIdx, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, nIdx, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    contextMenu.add(4, nIdx, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches by group id, with the item id being the playlist index. An item id of -1 or an
     * unknown group goes to the base class, and every listed group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int nIdx = item.getItemId();
        if (nIdx == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 6:
                // Get track info for specified item
                if (playlist != null)
                {
                    AudioItem audioItem =
                            playlist.getItem(nIdx);
                    if (audioItem != null)
                    {
                        pendingAudioItem = audioItem;
                        // showDialog(3) opens the progress dialog, and its onPrepareDialog starts
                        // the fetch for pendingAudioItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Set ringtone
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, nIdx);
                    }
                    else {
                        ensureWriteSettingsPermission(1, nIdx);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (this.notificationEnabled)
                {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, nIdx);
                    }
                    else {
                        ensureWriteSettingsPermission(2, nIdx);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (this.alarmEnabled)
                {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, nIdx);
                    }
                    else {
                        ensureWriteSettingsPermission(3, nIdx);
                    }
                }
                break;
            case 4:
                // Share
                if (this.shareEnabled)
                {
                    Intent intentShare = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(nIdx);
                        if (audioItem != null)
                        {
                            String sText = buildNowPlayingText(audioItem);
                            if (sText.length() == 0)
                            {
                                sText = getString(R.string.listening_to,
                                        ThemeSettings.getAppName(this, themeIndex));
                            }

                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, sText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentShare != null)
                    {
                        startActivity(intentShare);
                    }
                }
                break;
            case 11:
                // Cache the media item and play it
                if (playlist != null)
                {
                    AudioItem audioItem =
                            playlist.getItem(nIdx);
                    // Only downloadable, non-live items can be cached and played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Separate request codes keep the play and reload PendingIntents distinct.
                        // PendingIntents with the same request code and matching intents are
                        // treated as one, and their extras are not compared.
                        int nPlayRequestId = RequestCodeGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String sTrackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.pribevia.radioapp.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pribevia.radioapp.extra.TRACK_INDEX", nIdx);
                        playIntent.putExtra("com.pribevia.radioapp.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null ) {
                            playIntent.putExtra("com.pribevia.radioapp.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        playIntent.putExtra("com.pribevia.radioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265249_PlaylistManager.getActionPrefix());
                        if ((sTrackTitle != null) && !sTrackTitle.isEmpty()) {
                            playIntent.putExtra("com.pribevia.radioapp.extra.TITLE", sTrackTitle);
                        }
                        // Wraps a manager load intent for the JSON file in a PendingIntent, so
                        // that another component can reload the playlist later.
                        Intent reloadIntent = Radio265249_PlaylistManager.
                                createLoadIntent(this, "Radio265249_playlist.json");
                        playIntent.putExtra("com.pribevia.radioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        reloadIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, nPlayRequestId,
                                        playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound it is asked directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY set to true and the play PendingIntent
                            // starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueue(
                                        audioItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.pribevia.radioapp.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pribevia.radioapp.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.pribevia.radioapp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pribevia.radioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventTag();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download media item
                if (playlist != null)
                {
                    AudioItem audioItem =
                            playlist.getItem(nIdx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // This is the same routing as the case above, but AUTOPLAY is false and no
                        // play intent is passed, so the item is only downloaded.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(
                                    audioItem.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.pribevia.radioapp.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pribevia.radioapp.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.pribevia.radioapp.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download
                if ((this.playlist != null) &&
                        (this.audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(nIdx);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String sUri = audioItem.uri;
                        if (cacheService.cacheMap != null && sUri != null && sUri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(sUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.pribevia.radioapp.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.pribevia.radioapp.extra.FROM_URI", sUri);
                                cancelIntent.putExtra("com.pribevia.radioapp.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.pribevia.radioapp.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                // Play selected track
                playTrack(nIdx);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Start playback from specified item
                playTrack(nIdx);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause or resume playback of the current item
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(nIdx)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop playback of the current item
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(nIdx)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Remove file from cache
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean bRemoved = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(nIdx))
                    {
                        // The item is loaded into the player; stop it first.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(playlist.getTrack(nIdx));
                        }
                        bRemoved = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.deleteCacheFile(playlist.getTrack(nIdx));
                        bRemoved = true;
                    }
                    if (bRemoved)
                    {
                        // The list is redrawn whenever a delete was requested; bRemoved does not
                        // reflect whether the file actually existed.
                        RecyclerView.Adapter listViewAdapter = this.recyclerView.getAdapter();
                        if (listViewAdapter != null)
                        {
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete downloaded file
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(nIdx);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCacheFile(
                                    audioItem.uri);
                        }
                        else {
                            // Without a bound cache service, the delete is requested with an
                            // intent carrying only the URI.
                            Intent deleteIntent = new Intent("com.pribevia.radioapp.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pribevia.radioapp.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending action, then runs it immediately if WRITE_EXTERNAL_STORAGE is already
     * granted. Otherwise it requests the permission with the group id as request code, showing an
     * explanation first when the platform recommends one. onRequestPermissionsResult completes the
     * action.
     */
    private void ensureStoragePermission(int nPermission, int nItem)
    {
        this.pendingPermissionType = nPermission;
        this.pendingPermissionItem = nItem;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String sPermission = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener eventHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // still holds the group id stored above.
                                ActivityCompat
                                        .requestPermissions(Radio265249.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending action so a later permission result
                                // cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()  {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(sPermission, eventHandler, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                nPermission);
            }
        }
        else
        {
            // Permission granted already, continue with whatever we were planning to do
            switch (nPermission) {
                // Maps group id 1 to the ringtone, 2 to the notification sound and 3 to the alarm
                // sound, the same mapping used in onRequestPermissionsResult.
                case 1:
                    setAsRingtone(nItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(nItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(nItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Back or a touch outside the dialog goes to the cancel listener rather than the button
     * handler, which is why both listeners clear the pending action.
     */
    private void showPermissionDialog(String sPermission,
                                      DialogInterface.OnClickListener eventHandler,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both positive and negative buttons use the same handler
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(sPermission)
                .setPositiveButton(android.R.string.ok, eventHandler)
                .setNegativeButton(android.R.string.cancel, eventHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the group ids from ensureStoragePermission; when the permission is
     * granted, the stored item is set as the matching sound type. The pending state is cleared
     * afterwards whatever the outcome, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                boolean bHandledHere = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (bHandledHere) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                boolean bHandledHere = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (bHandledHere) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                boolean bHandledHere = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (bHandledHere) {
                    setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;

    }

    /**
     * Asks the user before opening the system screen. The result returns to onActivityResult with
     * request code 50, which continues with the storage check if writing is then allowed.
     */
    private void ensureWriteSettingsPermission(final int nPermissionType, final int nPermissionItem)
    {
        this.pendingPermissionType = nPermissionType;
        this.pendingPermissionItem = nPermissionItem;
        String sPermission = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener eventHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen where the user can allow modifying settings.
                        Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the setting for this app rather than the general
                        // list.
                        permissionRequestIntent.setData(Uri.parse("package:com.pribevia.radioapp"));
                        startActivityForResult(permissionRequestIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()  {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(sPermission, eventHandler, cancelListener);
    }

    /**
     * Below Android 6.0 there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Clears the pending state, then on the main thread closes the progress dialog, fills the
     * track-info fields from the stream info and opens dialog 2. Posting to mainHandler keeps this
     * UI work on the main thread whatever thread delivers the callback. Empty or null info
     * produces only the item title and an empty stream section, which onPrepareDialog hides.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
    {
        this.pendingTask = null;
        this.pendingAudioItem = null;
        if (this.mainHandler != null)
        {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getNowPlaying().length() > 0)
                        {
                            // For example, the title "Station" with now-playing text "Song"
                            // becomes "Station", a blank line, then "Song".
                            trackInfoTitle = item.title + newLine + newLine + info.getNowPlaying();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The first line reads online if serverStatus is nonzero and offline if it
                        // is 0, followed by lines for current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(info.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastErrorHtml. While lastErrorHtml is null, every
     * non-null URL counts as new.
     */
    private boolean hasNewHtml(String sURL)
    {
        return (sURL != null) &&
                        !sURL.equals(this.lastErrorHtml);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog wrapping trackInfoView, and 3 is the
     * indeterminate progress dialog. Their content is filled each time in onPrepareDialog, and
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The managed dialog 2 is not removed after use, so this view is reused on later
                // shows and onPrepareDialog overwrites its content each time.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whatButton)
                            {
                                // Both dismissal paths clear the flag, so onSaveInstanceState
                                // stops saving the scroll position once the dialog is closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the managed dialog, so the next
                // showDialog(3) builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancel the running track info task
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For 2 it copies the track-info fields into the
     * view; for 3 it starts the fetch that ends by showing 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
            {
                // Without the flag or the view, the dialog keeps whatever content it had before.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView textView =
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, stream and description) shows its
                // heading, divider and text together when the value is non-empty, and hides all
                // three with GONE otherwise.
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored by a posted runnable because scrolling before
                        // layout has no content height to scroll within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once laid out
                            Runnable r = new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(r);
                        }
                        // Leaves the case after scheduling the scroll; the description is the last
                        // section.
                        break;
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // through a post instead of while it is still being prepared.
                final AudioItem item = this.pendingAudioItem;
                if (item == null)
                {
                    if (this.mainHandler != null)
                    {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams query the stream server through StreamInfoTask. If hasNewHtml
                // reports the URI as not new, empty info is shown at once instead.
                if (item.type.isLive())
                {
                    // Live stream: query the stream server for its status.
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        StreamInfoTask.Callback callback =
                                new StreamInfoTask.Callback() {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                onTrackInfoLoaded(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        this.onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                    break;
                }
                this.pendingAudioItem = item;
                // For non-live items, this one callback serves both the asset and the remote
                // metadata task and shows dialog 2 from the main thread.
                MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist,
                                                 final String album, final String year)
                    {
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // For example, a missing or empty metadata title falls back to
                                    // the playlist's own title for the item.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items read their tags from the bundled file through an
                // AssetFileDescriptor; every other non-live item is read from its URI by
                // RemoteMetadataTask.
                if (item.isAsset())
                {
                    // Read the metadata from the bundled asset file.
                    AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
                    this.pendingTask = task;
                    try {
                        String sUri = item.uri;
                        String sFolder = playlist.audioFolder;
                        // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder uses the URI alone.
                        String sPath = sFolder != null && !"".equals(sFolder) ? sFolder + "/" + sUri : sUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(sPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingAudioItem = null;
                        if (this.mainHandler != null)
                        {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    break;
                }
                RemoteMetadataTask task = new RemoteMetadataTask(metadataCallback);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                break;
            }
            default:
                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and an action is
     * still pending, the flow moves on to the storage check; otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionType != -1) &&
                        (this.pendingPermissionItem != -1)
                        ) {
                    ensureStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager is treated as having a phone; otherwise PHONE_TYPE_NONE means the
     * device has no telephony.
     */
    private boolean hasPhone()
    {
        boolean bHasPhone;
        // Do not offer to set a ringtone
        // if the device has no telephony.
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
        {
            bHasPhone = true;
        }
        else {
            int phoneType = manager.getPhoneType();
            bHasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return bHasPhone;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and, for the
     * ringtone type, telephony. Each failure shows a toast. On success SetRingtoneService receives
     * the item, the audio folder and the RingtoneManager type.
     */
    private void setAsRingtone(int nItem, int nRingtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(nItem))
                {
                    audioItem = playlist.getItem(nItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(nRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() &&
                            (nRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.pribevia.radioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.pribevia.radioapp.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        ringtoneIntent.putExtra("com.pribevia.radioapp.SetRingtoneService.RINGTONE_TYPE", nRingtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(nRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. The callers shown pass only these three.
     */
    private String getRingtoneTypeName(int nRingtoneType)
    {
        String sRingtoneTypeName;
        switch (nRingtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                sRingtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sRingtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sRingtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(nRingtoneType));
        }
        return sRingtoneTypeName;
    }

    /**
     * Only read-write storage counts; MEDIA_MOUNTED_READ_ONLY and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, appends the URI for remote
     * items, falls back to the URI when there is no title, and wraps the result in the
     * listening_to string. For example, title "Song" with artist "Band" and no album or year gives
     * "Song (Band)"; adding album "Tour" gives "Song (Band, Tour)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String sNowPlayingText = "";

        if (audioItem != null)
        {
            String sTrackTitle = audioItem.title;
            if ((sTrackTitle != null) && (sTrackTitle.length() > 0))
            {
                sNowPlayingText = sTrackTitle;

                String sTrackArtist = audioItem.artist;
                String sTrackAlbum = audioItem.album;
                String sTrackYear = audioItem.year;
                boolean bHasArtist = (sTrackArtist != null) && (sTrackArtist.length() > 0);
                boolean bHasAlbum = (sTrackAlbum != null) && (sTrackAlbum.length() > 0);
                boolean bHasYear = (sTrackYear != null) && (sTrackYear.length() > 0);
                if (bHasArtist || bHasAlbum || bHasYear)
                {
                    sNowPlayingText += " (";
                    if (bHasArtist)
                    {
                        sNowPlayingText += sTrackArtist;
                        if (bHasAlbum)
                        {
                            sNowPlayingText += ", " + sTrackAlbum;
                            if (bHasYear)
                            {
                                sNowPlayingText += ", " + sTrackYear;
                            }
                        }
                        else {
                            if (bHasYear)
                            {
                                sNowPlayingText += ", " + sTrackYear;
                            }
                        }
                    }
                    else {
                        if (bHasAlbum)
                        {
                            sNowPlayingText += sTrackAlbum;
                            if (bHasYear)
                            {
                                sNowPlayingText += ", " + sTrackYear;
                            }
                        }
                        else {
                            if (bHasYear)
                            {
                                sNowPlayingText += sTrackYear;
                            }
                        }
                    }
                    sNowPlayingText += ")";
                }
                // Remote items get their URI after a space so that the shared text links to the
                // stream.
                if (audioItem.isRemote()) {
                    if (sNowPlayingText.length() > 0) {
                        sNowPlayingText = sNowPlayingText + " ";
                    }
                    sNowPlayingText = sNowPlayingText + audioItem.uri;
                }
            }
            else {
                String sMediaPath = audioItem.uri;
                if ((sMediaPath != null) && (sMediaPath.length() > 0)) {
                    sNowPlayingText = audioItem.uri;
                }
            }
        }
        sNowPlayingText = getString(R.string.listening_to, sNowPlayingText);
        return sNowPlayingText;
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and plays its current index,
     * or 0 without a playlist. Pause and stop use the service's own actions. Prev and next go to
     * the service only while it plays this playlist; otherwise they just move the local selection
     * and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play or resume
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(
                        this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                intent.putExtra("com.pribevia.radioapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pribevia.radioapp.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Skip to previous
            if (this.isPlayingThisPlaylist())
            {
                Intent intent = new Intent(this.audioService.getPreviousAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
            else {
                if (this.playlist != null)
                {
                    // When the service is not playing this playlist, moving the selection only
                    // changes which row is current; nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter listViewAdapter = this.recyclerView.getAdapter();
                    if (listViewAdapter != null)
                    {
                        listViewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // Skip to next
            if (this.isPlayingThisPlaylist())
            {
                Intent intent = new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
            else {
                if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listViewAdapter = this.recyclerView.getAdapter();
                    if (listViewAdapter != null)
                    {
                        listViewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn off shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Change repeat mode
            Playlist.RepeatMode repeatModeToggle = Playlist.RepeatMode.OFF;
            switch (repeatModeToggle) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists the
     * request is remembered and carried out by onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            // Start it once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request even when there is no menu item, so a later menu creation does
     * not start a spinner.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. With a track loaded, it
     * sets the title only if the title view was reset, shows the position (0:00 for -1) and, while
     * playing, schedules progressUpdater one second later. The buttons follow isPlaying.
     */
    private void updatePlaybackUi()
    {
        if (this.audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                if (this.trackTitleView == null) {
                    String sTrackTitle = this.audioService.getNowPlayingText();
                    setTrackTitle(sTrackTitle);
                }
                int nCurrentPos = this.audioService.getCurrentPosition();
                if (nCurrentPos != -1)
                {
                    setTimeText(TimeFormatter.format(nCurrentPos));
                }
                else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying())
                {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Places the playlist object in the manager's static slot and then asks the manager to save it
     * under Radio265249_playlist.json, so the slot must be set before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pribevia.radioapp.Radio265249.PlaylistManager.action.SAVE",
                null, this, Radio265249_PlaylistManager.class);
        intent.putExtra("com.pribevia.radioapp.PlaylistManager.extra.FILENAME", "Radio265249_playlist.json");
        Radio265249_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. A loaded or expanded playlist replaces the local one, is
         * reconciled with the service and redrawn. Not loaded triggers an expansion from
         * resources. An expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares against the old local
                // list. It is true when the service is bound and either has no playlist or holds
                // this one. For example, a service bound to another playlist gives false and keeps
                // that playback.
                boolean bReload = !(audioService == null ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace our local copy of the playlist with the new one.
                Playlist pl = Radio265249_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The loaded playlist gets repeat mode OFF and the shuffle mode from
                    // getShuffleMode before the service sees it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    prepareServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is saved back through the manager straight away.
                    savePlaylist();
                    if (bReload)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Re-applies the blinking time display when the service is paused on the
                    // playlist that has just been installed.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        // Blink if paused
                        startBlinking();
                    }
                }
            }
            else if ("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resource
                expandPlaylist();
            }
            else if ("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist, again evaluated against the old local list
                // before it is replaced.
                boolean bReload = !(audioService == null ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace our local copy of the playlist with the new one.
                Playlist pl = Radio265249_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    prepareServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (bReload)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.pribevia.radioapp.Radio265249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sPlaylistStatus = intent.getStringExtra("com.pribevia.radioapp.PlaylistManager.extra.STATUS");
                if (sPlaylistStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant, so
                    // the manager must send one of those names.
                    PlaylistStatus status = PlaylistStatus.valueOf(sPlaylistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /// Hand the new playlist to the service, keeping the service's current track selected.
    private void prepareServicePlaylist(Playlist newPlaylist)
    {
        // Both callers set playlist to newPlaylist beforehand, so other is newPlaylist here. If it
        // differs field by field from the service's list but isSamePlaylist still matches, the
        // service's current item is located in newPlaylist and made current. The service state is
        // copied in, and the service gets newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.ensureLoaded();
                Playlist other = playlist;
                boolean bEqual = true;
                if (other != svcPlaylist)
                {
                    if (other instanceof Playlist)
                    {
                        if (!ObjectUtils.areEqual(svcPlaylist.startMode, other.startMode)
                                || !ObjectUtils.areEqual(svcPlaylist.id, other.id)
                                || !ObjectUtils.areEqual(svcPlaylist.defaultRepeatMode, other.defaultRepeatMode)
                                || !ObjectUtils.areEqual(svcPlaylist.audioFolder, other.audioFolder)
                                || !ObjectUtils.areEqual(svcPlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.areEqual(svcPlaylist.title, other.title)
                                || !ObjectUtils.areEqual(svcPlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.areEqual(svcPlaylist.filename, other.filename)
                                || !ObjectUtils.areEqual(svcPlaylist.items, other.items)
                                || !ObjectUtils.areEqual(svcPlaylist.ownerClassName, other.ownerClassName))
                        {
                            bEqual = false;
                        }
                    }
                    else
                    {
                        bEqual = false;
                    }
                }
                if (!bEqual)
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service list that is not the same playlist keeps its own position;
                        // newPlaylist is still handed over below.
                        return;
                    }
                    // If the service's index still points at its current item, that index is
                    // reused. For example, with index -1 while item X plays and X's URI at
                    // position 3 of the new list, index 3 becomes current.
                    int nIdx = svcPlaylist.getCurrentIndex();
                    if ((nIdx == -1) || !AudioItem.isSame(svcPlaylist.getItem(nIdx),
                            audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        nIdx = -1;
                        if (ai != null)
                        {
                            // Look the item up first by identity, then by URI.
                            if (newPlaylist.items != null)
                            {
                                int nSize = newPlaylist.items.size();
                                for (int n = 0; n < nSize; n++)
                                {
                                    // The item is matched by equals first, then by
                                    // case-insensitive URI, so an item rebuilt from the JSON file
                                    // can still be found by its address.
                                    if (ai.equals(newPlaylist.items.get(n)))
                                    {
                                        nIdx = n;
                                        break;
                                    }
                                }
                            }
                            if (nIdx == -1)
                            {
                                String sUri = ai.uri;
                                if (newPlaylist.items != null && sUri != null)
                                {
                                    int nSize = newPlaylist.items.size();
                                    for (int n = 0; n < nSize; n++)
                                    {
                                        if (sUri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                        {
                                            nIdx = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(nIdx))
                    {
                        newPlaylist.setCurrentIndex(nIdx);
                    }
                }
                // The service's state is copied even when the lists matched, so saveListState
                // records what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows pause only when asked to and when the service is playing this playlist; in every other
     * case it shows play. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean bShowPauseButton)
    {
        if (bShowPauseButton &&
                isPlayingThisPlaylist())
        {
            if (this.playButton == null)
            {
                this.playButton = findViewById(R.id.play);
            }
            if (this.playButton != null)
            {
                // Hide play button.
                this.playButton.setVisibility(View.GONE);
            }
            if (this.pauseButton == null)
            {
                this.pauseButton = findViewById(R.id.pause);
            }
            if (this.pauseButton != null)
            {
                // Show pause button.
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (this.playButton == null)
            {
                this.playButton = findViewById(R.id.play);
            }
            if (this.playButton != null)
            {
                // Show play button.
                this.playButton.setVisibility(View.VISIBLE);
            }
            if (this.pauseButton == null)
            {
                this.pauseButton = findViewById(R.id.pause);
            }
            if (this.pauseButton != null)
            {
                // Hide pause button.
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String sMessage)
    {
        // Empty messages are ignored; the single toast is created on first use with an empty text
        // and then reused.
        if ((sMessage == null) || (sMessage.length() <= 0))
        {
            return;
        }
        if (toast == null)
        {
            toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(sMessage);
            toast.show();
        }
    }

    /**
     * Looks up the time view lazily. Until it exists the text is dropped, and startBlinking and
     * stopBlinking then have no view to act on.
     */
    private void setTimeText(String sTime)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(sTime);
        }
    }

    // Updates the seek bar and time display every second while playing.
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run()
                {
                    if (audioService == null)
                    {
                        return;
                    }
                    if (seekBar != null) {
                        int nCurrentPos = audioService.getCurrentPosition();
                        if (nCurrentPos != -1) {
                            seekBar.setProgress(nCurrentPos);
                            setTimeText(TimeFormatter.format(nCurrentPos));
                        } else {
                            seekBar.setProgress(nCurrentPos);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        int nCurrentPos = audioService.getCurrentPosition();
                        if (nCurrentPos != -1) {
                            setTimeText(TimeFormatter.format(nCurrentPos));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            };

    /**
     * statusText is updated even when the view is missing, so the title survives in saved state
     * and is written out later.
     */
    private void setTrackTitle(String sTitle)
    {
        statusText = sTitle;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(sTitle);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service reports for that name.
     */
    private boolean fileExistsInCache(String sFilename)
    {
        return audioCacheService != null && sFilename != null && sFilename.length() > 0
                && new File(audioCacheService.getFilePath(sFilename)).exists();
    }

    /**
     * Removes the pending tick, clears the running flag and leaves the time visible. It acts only
     * after the time view has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if it is not yet known, then zeroes it together with the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The running flag stops a second schedule; the first tick comes after intervalMillis.
     */
    private void startBlinking()
    {
        if (blinker != null && !blinker.running)
        {
            blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
            blinker.running = true;
        }
    }

    /// Reconciles the cache entries of the playlist items with the files and the player state.
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through this reference on the worker thread.
         */
        Radio265249 activity;

        /**
         * The list is redrawn only for a task that was not cancelled and changed at least one
         * cache entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bChanged = (Boolean) result;
            if (!this.isCancelled() && bChanged && activity.recyclerView != null) {
                RecyclerView.Adapter listViewAdapter = activity.recyclerView.getAdapter();
                if (listViewAdapter != null) {
                    listViewAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist on the worker thread, checking isCancelled between items. Entries
         * kept on disk lose that flag if their file is gone or storage is unreadable. Downloaded
         * entries gain it when the file exists and otherwise return to NONE. With the service
         * bound, queued downloads resume when connected, stale PLAYING or STREAMING rows become
         * STOPPED, and the current item takes its state from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bChanged = false;
            Playlist thisPlaylist = activity.playlist;
            if ((thisPlaylist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                boolean isExternalStorageReadable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Connectivity is sampled once per run; queued downloads are resumed only while
                // ConnectionChecker reports a connection.
                boolean bConnected = ConnectionChecker.isConnected();
                if (activity.audioService != null)
                {
                    boolean bPlaylistMatch =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeAudioItem;
                    if (bPlaylistMatch)
                    {
                        activeAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the active item comes from
                        // AudioItem.empty() and bPlaylistMatch is false, so no row is treated as
                        // current.
                        activeAudioItem = AudioItem.empty();
                    }
                    int nItemCount = activity.playlist.size();
                    for (int nItemIdx = 0; (nItemIdx < nItemCount) && !isCancelled(); ++nItemIdx)
                    {
                        AudioItem audioItem = activity.playlist.getItem(nItemIdx);
                        if (audioItem != null)
                        {
                            String sItemMediaId = audioItem.uri;
                            boolean bMatch;
                            if ((activeAudioItem != null) &&
                                    (audioItem.uri != null) &&
                                    (activeAudioItem.uri != null)) {
                                // URIs are compared case-insensitively after
                                // AudioItem.normalizeUri, so two spellings that normalise alike
                                // still count as the item that is playing.
                                bMatch = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(activeAudioItem.uri));
                            } else {
                                bMatch = false;
                            }

                            if (activity.audioCacheService.hasEntry(sItemMediaId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sItemMediaId);
                                // hasEntry has just reported the entry, so the item is read
                                // without a null check.
                                if (cacheItem.keepOnDisk)
                                {
                                    if (!(isExternalStorageReadable && activity.fileExistsInCache(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.setKeepOnDisk(sItemMediaId, false);
                                        bChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (isExternalStorageReadable && activity.fileExistsInCache(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setKeepOnDisk(sItemMediaId, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(sItemMediaId, CacheItem.Status.NONE);
                                    }
                                    bChanged = true;
                                }

                                CacheItem.Status statusCode = cacheItem.status;
                                if (bConnected &&
                                        (statusCode == CacheItem.Status.QUEUED)) {
                                    // Resume queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((statusCode == CacheItem.Status.PLAYING) ||
                                        (statusCode == CacheItem.Status.STREAMING)) &&
                                        (!bPlaylistMatch || !bMatch)) {
                                    activity.audioCacheService.setStatus(sItemMediaId,
                                            CacheItem.Status.STOPPED);
                                    bChanged = true;
                                }
                            }
                            if (bPlaylistMatch && bMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(sItemMediaId,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(sItemMediaId,
                                                CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    // A current item that is neither playing nor paused is left as
                                    // it is and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(sItemMediaId,
                                            CacheItem.Status.PAUSED);
                                }
                                bChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the disk checks run; entries that need no
                    // change continue early and do not set bChanged.
                    int nItemCount = activity.playlist.size();
                    for (int nItemIdx = 0; (nItemIdx < nItemCount) && !isCancelled(); ++nItemIdx) {
                        AudioItem audioItem = activity.playlist.getItem(nItemIdx);
                        if (audioItem != null) {
                            String sItemMediaId = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(sItemMediaId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sItemMediaId);
                                if (cacheItem.keepOnDisk)
                                {
                                    if (isExternalStorageReadable && activity.fileExistsInCache(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepOnDisk(sItemMediaId, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageReadable && activity.fileExistsInCache(cacheItem.filename)) {
                                        activity.audioCacheService.setKeepOnDisk(sItemMediaId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sItemMediaId, CacheItem.Status.NONE);
                                    }
                                }
                                bChanged = true;
                            }
                        }
                    }
                }
            }

            return bChanged;
        }

        /**
         * After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled run
         * never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

}
