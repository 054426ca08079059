/*
 * State, player and currentItem change on the main thread: commands and player callbacks arrive
 * there, and playlist copies from the worker thread are posted to it through runningService.
 * setState is the one way the state changes; it also copies the state into the playlist and
 * broadcasts it with the player type. Every track starts in startTrack, which releases the old
 * player, builds a new one and waits in Preparing. Completion, skips and errors lead back to
 * startTrack, stopPlayback or fail. Each player callback is checked against the current player, so
 * events from a released one are ignored.
 */
package com.pribevia.radioapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screen's playlist with a MediaPlayer: a live station from its stream URL, an asset
 * item from the playlist's audio folder in the assets. Commands arrive as intents (PLAY, PAUSE,
 * STOP, PREVIOUS, NEXT); changes of state, track, text and position go out as local broadcasts.
 * While playing it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out as text in STATE_CHANGED, so renaming a value changes the broadcast.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.pribevia.radioapp.audio.action.";
    private static final String BROADCAST_PREFIX = "com.pribevia.radioapp.broadcast.";
    private static final String EXTRA_TRACK_INDEX = "com.pribevia.radioapp.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pribevia.radioapp.extra.PLAYER_TYPE";
    /**
     * The notification channel is created in onCreate on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The live service, set in onCreate and cleared in onDestroy, so the playlist manager's
     * static calls reach it from its worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Taken from each bind or start intent that carries PLAYER_TYPE, kept otherwise, and echoed in
     * every state broadcast.
     */
    public int playerType;
    /** Whether a playlist handed over by the playlist manager starts playing while stopped. */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * The item loaded into the player. It is kept apart from the playlist's current index, so a
     * new copy of the playlist can be pointed at it again.
     */
    private AudioItem currentItem;
    /**
     * The current item's title, or its uri when the title is empty.
     */
    private String nowPlayingText = "";
    private State state = State.Stopped;
    /** Null while stopped; prepared whenever the state is Playing or Paused. */
    private MediaPlayer player;
    /**
     * Posts playlist hand-overs from the worker thread onto the main thread.
     */
    private Handler mainHandler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist on API 26+ before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // This is set last, once the handler exists, because handOver uses the handler as soon as
        // it sees the service.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // The player is released first, so no playback outlives the service.
        releasePlayer();
        // Without a player the service is stopped; a screen may still ask it.
        state = State.Stopped;
        stopForeground(true);
        // It is cleared only if it still points to this instance, so a newer service created
        // meanwhile keeps its place.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The previous type is kept when the bind intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // The bound screen gets a CacheBinder around this service.
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only binds; the other actions are the player's commands.
        String action = intent.getAction();
        // The type is read before the action runs, so the state broadcasts of this same command
        // already carry it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (getPlayAction().equals(action)) {
            // -1 when no index is given; play then falls back to the first item.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                skipTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL marks a user's skip, unlike the TRACK_ENDED that onCompletion passes.
                skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current item comes from the network rather than from the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in milliseconds while playing or paused, otherwise -1. */
    public int getCurrentPosition() {
        // The player is touched only in Playing or Paused, when it is prepared; Preparing also
        // gives -1.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist object, not in the service, so with no playlist
            // it is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Releases the player and leaves the foreground; the current item stays for the next PLAY. */
    public void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        // stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    /** A new copy of a playlist, read from its file by the playlist manager's worker thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist the playlist manager has just expanded, from its worker thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // The field is read once into a local, so a service destroyed meanwhile cannot turn to
        // null between the check and the use.
        final AudioService service = runningService;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A copy of the playlist being played replaces it, with the item being played selected in the
     * copy. Any other playlist is ignored.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (playlist == null || !playlist.isSamePlaylist(newPlaylist)) {
            return;
        }
        // The search goes by uri because indexes can differ in the new copy. With no current item,
        // or no match, the copy keeps its own index.
        for (int n = 0; currentItem != null && n < newPlaylist.size(); n++) {
            if (AudioItem.isSame(currentItem, newPlaylist.getItem(n))) {
                newPlaylist.setCurrentIndex(n);
                break;
            }
        }
        // The copy takes over the player state, and setState keeps it in step from here on.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
        // Auto-play starts only from Stopped, so a copy that arrives while playing or paused does
        // not restart the track.
        if (autoPlay && state == State.Stopped) {
            play(newPlaylist.getCurrentIndex());
        }
    }

    /** A paused item resumes; any other index starts from the beginning. Invalid means the first. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, -1 from a PLAY without TRACK_INDEX, or an index past the end, plays item 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resuming needs the paused player and the same uri; choosing another item while paused
        // starts that item afresh.
        if (state == State.Paused && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            // The prepared player resumes from where pause left it.
            player.start();
            setState(State.Playing);
            showNotification();
        } else {
            startTrack(index);
        }
    }

    /** -1 means the list ended in that direction: nothing changes. */
    private void skipTo(int index) {
        if (index != -1) {
            startTrack(index);
        }
    }

    private void pause() {
        // Only Playing can pause; a pause during Preparing or Stopped does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            // The paused position lets screens show where playback will resume.
            intent.putExtra("com.pribevia.radioapp.extra.SEEK_POSITION", player.getCurrentPosition());
            broadcast(intent);
            showNotification();
        }
    }

    private void startTrack(int index) {
        // The old player is released before the index moves, so its late callbacks can no longer
        // match player.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        // The track and text broadcasts go out before Preparing, so listeners already know the new
        // item when the state changes.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.pribevia.radioapp.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        setState(State.Preparing);
        // Each track gets a fresh player, and the state stays Preparing until onPrepared.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "audio" and uri "a.mp3" give the asset "audio/a.mp3".
                String folder = playlist.audioFolder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                // openFd works only for assets stored uncompressed in the package and throws an
                // IOException otherwise.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // setDataSource has taken the descriptor by the time it returns, so the
                    // descriptor is closed here in every case.
                    descriptor.close();
                }
            } else {
                // A remote URL, or any other uri with a scheme, goes straight to the player.
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs off the calling thread; onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup failure ends like a playback error: stopped first, then an ERROR
            // broadcast.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The event is ignored if a stop or another track came first, because the state or the
        // player has changed meanwhile.
        if (mediaPlayer == player && state == State.Preparing) {
            player.start();
            setState(State.Playing);
            showNotification();
        }
    }

    /** At the end of a track the playlist's repeat mode picks the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // The screen's Play hands over a null playlist when it has none yet.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        // -1 means the playlist offers no next track, or there is no playlist.
        if (index == -1) {
            stopPlayback();
        } else {
            startTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the error. Stopped goes out first because the screen blanks its title
     * on Stopped, and the error message is to stay there.
     */
    private void fail() {
        // The message names the uri of the item that failed.
        String message = getString(R.string.failed_to_open_url, currentItem.uri);
        stopPlayback();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra("com.pribevia.radioapp.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the native player, and the field is set to null so later calls treat
            // it as gone.
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so a screen reading the playlist sees the same
            // state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra("com.pribevia.radioapp.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, like those of the cache services.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground while playing; while paused the notification stays, detached, with the
     * pause icon. Tapping it opens the playlist's screen, or the app without an owner.
     */
    private void showNotification() {
        boolean playing = state == State.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // A playlist with an owner screen class reopens that screen; otherwise the launcher intent
        // is used, which may be null.
        Intent intent = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            // Request code 0 with UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras; IMMUTABLE is required when targeting API 31 or later.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (playing) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // Passing false keeps the notification posted when leaving the foreground, and notify
            // then updates it to the paused form.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }
}
