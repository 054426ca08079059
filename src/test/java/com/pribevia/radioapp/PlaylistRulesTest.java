/*
 * Checks Playlist navigation and shuffle, AudioItem parcelling and its kind tests, and the
 * FileTask save/load round trip, each on lists built by playlist(size). Navigation calls return
 * the new index, and -1 means the end was reached with nothing to play next.
 */
package com.pribevia.radioapp;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import static com.pribevia.radioapp.Playlist.AdvanceReason.MANUAL;
import static com.pribevia.radioapp.Playlist.AdvanceReason.TRACK_ENDED;
import static com.pribevia.radioapp.Playlist.RepeatMode.ALL_TRACKS;
import static com.pribevia.radioapp.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.*;

/** Rules of Playlist, its FileTask and AudioItem. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * All four parallel arrays handed to addTracks hold the same strings, and each string contains
     * its index, so every item is distinct.
     */
    private static Playlist playlist(int size) {
        String[] values = new String[size];
        for (int i = 0; i < size; i++) {
            values[i] = "http://host/" + i;
        }
        return new Playlist.Expander("id", "name").addTracks(values, values, values, values).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // On a fresh list of three, previous() gives 2 and next(MANUAL) gives 0.
        assertEquals(2, playlist(3).previous());
        Playlist list = playlist(3);
        assertEquals(0, list.next(MANUAL));
        list.setCurrentIndex(2);
        // Without repeat, a track ending on the last index returns -1 and leaves the current index
        // at 2.
        assertEquals(-1, list.next(TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(1, list.previous());
        // ONE_TRACK repeats the current track only when it ended (1 stays 1), while a manual next
        // still advances to 2; ALL_TRACKS wraps 2 to 0, and previous() wraps back to 2.
        list.repeatMode = ONE_TRACK;
        assertEquals(1, list.next(TRACK_ENDED));
        assertEquals(2, list.next(MANUAL));
        list.repeatMode = ALL_TRACKS;
        assertEquals(0, list.next(MANUAL));
        assertEquals(2, list.previous());
    }

    @Test
    public void shufflePlaysEveryItemOnceThenEndsOrStartsOver() {
        Playlist list = playlist(6);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 3 of 6 must give the other five indexes once each, since played.add
        // fails on a repeat; the sixth call returns -1, ALL_TRACKS starts over at 3, and
        // previous() steps back to the last one played.
        list.setCurrentIndex(3);
        Set<Integer> played = new HashSet<>();
        played.add(3);
        for (int i = 0; i < 5; i++) {
            assertTrue(played.add(list.next(MANUAL)));
        }
        int last = list.getCurrentIndex();
        assertEquals(-1, list.next(MANUAL));
        list.repeatMode = ALL_TRACKS;
        assertEquals(3, list.next(MANUAL));
        assertEquals(last, list.previous());
    }

    @Test
    public void audioItemSurvivesAParcelAndKnowsItsKind() {
        // The item is parcelled with its mixed-case URL, a type parsed from "LIVE", and a year set
        // after construction; the round trip must give an equal item.
        AudioItem item = new AudioItem("HTTPS://Host/a", "T", null, AudioItem.Type.fromString("LIVE"));
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));

        // This live remote item is not downloadable, a bare file name of type FILE counts as an
        // asset, and isSame ignores surrounding spaces and case differences in the URL.
        assertTrue(item.isRemote());
        assertFalse(item.isDownloadable());
        assertFalse(item.isAsset());
        assertTrue(new AudioItem("a.mp3", null, null, AudioItem.Type.FILE).isAsset());
        assertTrue(AudioItem.isSame(item, new AudioItem(" https://host/A ", null, null, null)));
    }

    @Test
    public void fileTaskReadsBackWhatItSavedAndReportsMissingOrBrokenFiles() throws Exception {
        Playlist list = playlist(2);
        list.repeatMode = ONE_TRACK;
        list.items.get(1).artist = "A";
        // The save writes the repeat mode and one item's artist to the app's private file; a
        // Playlist built from the loader must match it item for item and in repeat mode.
        new Playlist.FileTask(list).save(context, "p.json");
        Playlist.FileTask loader = new Playlist.FileTask();
        loader.load(context, "p.json");
        Playlist loaded = new Playlist(loader, context);
        assertEquals(list.items, loaded.items);
        assertEquals(ONE_TRACK, loaded.repeatMode);
        assertTrue(loaded.isSamePlaylist(list));

        try {
            // A missing file surfaces as FileNotFoundException, and a file holding only "[" as an
            // IOException that leaves the same, earlier successful loader in state ERROR.
            new Playlist.FileTask().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("p.json", 0)) {
            out.write('[');
        }
        try {
            loader.load(context, "p.json");
            fail();
        } catch (IOException expected) {
        }
        assertEquals(Playlist.FileTask.State.ERROR, loader.state);
    }
}
