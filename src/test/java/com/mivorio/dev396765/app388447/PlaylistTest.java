/*
 * Checks, on a three-track station list (stream, file, asset), the Playlist rules the player
 * depends on. These cover moving next and previous under each repeat mode, shuffle order, list
 * identity and current index, and AudioItem parcelling and matching. It also checks which stations
 * count as expandable. Each test builds its own lists, so none shares state with another.
 */
package com.mivorio.dev396765.app388447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The Playlist and AudioItem rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Radio113995's three tracks (stream, file, asset), built as its screen builds them. */
    private Playlist station(String owner) {
        // The owner is part of a list's identity: lists differing only in owner are not the same
        // list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Radio113995/radio_playlist_0";
        expander.ownerClassName = owner;
        return expander.withResources(context, R.array.Radio113995_track_files, R.array.Radio113995_track_titles,
                R.array.Radio113995_track_descriptions, R.array.Radio113995_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = station("Radio113995");
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // OFF: moving on from the last track (2 of 3) leaves no current track, -1.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // ALL_TRACKS wraps forward 2 → 0, and previous wraps back 0 → 2.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // One track repeats when it ends, but next still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        // An automatic advance at the track's end keeps index 0.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        // Previous from 1 goes to 0, then stays at 0; under ONE_TRACK it does not wrap to 2.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStopsUnlessRepeatingAll() {
        Playlist playlist = station("Radio113995");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Starting from no current track, three advances visit three different tracks.
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // A fourth advance finds none left and ends with -1.
        assertEquals(-1, playlist.getCurrentIndex());
        // A track picked after the end plays on to another one.
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Four advances, more than the three tracks, always land on a valid index when repeating
        // all.
        for (int i = 0; i < 4; i++) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void sameListSameObjectAndCurrentIndex() {
        Playlist playlist = station("Radio113995");
        assertFalse(playlist.isCurrentIndex(-1));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrentIndex(1));
        assertFalse(playlist.isCurrentIndex(0));

        // Lists built apart by the same screen are the same list, but not the same object.
        Playlist again = station("Radio113995");
        assertTrue(playlist.isSamePlaylist(again));
        assertFalse(playlist.isSameObject(again));
        assertFalse(playlist.isSamePlaylist(station("Radio72207")));
        assertFalse(playlist.isSamePlaylist(null));
        // indexOf matches an item from a separately built list; an empty item is never found.
        assertEquals(2, again.indexOf(playlist.getItem(2)));
        assertEquals(-1, again.indexOf(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcelAndEmptyMatchesNothing() {
        // Index 2 is the asset track; the artist is set so the parcel must carry an extra field
        // too.
        AudioItem asset = station("Radio113995").getItem(2);
        asset.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        asset.writeToParcel(parcel, 0);
        // Rewinds so the item is read from where it was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(asset, copy));
        assertTrue(copy.isAsset());
        assertEquals("Artist", copy.artist);

        assertFalse(AudioItem.areSame(null, copy));
        // An empty item matches nothing, not even another empty item.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        assertFalse(copy.isSameItem(AudioItem.empty()));
    }

    @Test
    public void onlyAStationWithARemotePlaylistIsExpandable() {
        // Radio72198 is the station whose .pls list PlaylistManagerTest expands; Radio113995's
        // stream, file and asset give nothing to expand.
        assertTrue(Playlist.isExpandable(context, R.array.Radio72198_track_types, R.array.Radio72198_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio113995_track_types, R.array.Radio113995_track_files));
    }
}
