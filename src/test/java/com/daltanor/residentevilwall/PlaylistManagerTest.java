/*
 * Tests PlaylistManager by calling onHandleIntent on the test thread for load, expand, save and
 * cancel intents. After each call the main looper is idled so the manager's local broadcasts reach
 * the list registered in setUp. The result is then read back with readStatus. Each test checks the
 * status, the broadcast names in order, and the static current playlist along with
 * AudioService.playlist. Both of those are cleared before every test. The files saved by
 * PlaylistStore are read back to confirm what was written.
 */
package com.daltanor.residentevilwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." and a name, and broadcasts are the prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.daltanor.residentevilwall.PlaylistManager.extra.";

    private PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Both playlists are static, so every test first clears them.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Only created, never started. Each intent is handed to onHandleIntent directly.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    //  Runs the intent as the service's worker thread does, then delivers the broadcasts
    private PlaylistStatus handle(Intent intent) {
        // The work ends before this returns, so idling then delivers every broadcast it sent.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return PlaylistManager.readStatus(manager);
    }

    private Intent action(String name) {
        // Names the manager's class explicitly, so the intent targets that component.
        return new Intent(PREFIX + "action." + name, null, manager, PlaylistManager.class);
    }

    private List<String> broadcastNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        return names;
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name of " + id);
        expander.author = "Author";
        return expander.addTracks(new String[] {"http://localhost/a.mp3"}, new String[] {"A"},
                new String[] {"Track A"}, new String[] {"music"}).build();
    }

    private Intent expandIntent(String filename) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistStore(playlist("p1")).save(manager, "list.json");
        assertEquals(PlaylistStatus.FRESH, handle(
                PlaylistManager.createLoadIntent(manager, "list.json")));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Author", loaded.author);
        assertEquals("Track A", loaded.tracks.get(0).description);
        assertSame(loaded, AudioService.playlist);
        assertEquals(List.of("PLAYLIST_LOADED"), broadcastNames());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void loadFailuresLeaveNoPlaylist() throws Exception {
        new Playlist.PlaylistStore(playlist("old")).save(manager, "old.json");
        // Waiting 20 ms makes the file older than the 5 ms maximum age given below, which yields
        // STALE.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, handle(action("LOAD")
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
        assertEquals(PlaylistStatus.NOT_FOUND, handle(
                PlaylistManager.createLoadIntent(manager, "missing.json")));
        try (FileOutputStream out = manager.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(
                PlaylistManager.createLoadIntent(manager, "broken.json")));
        // An empty file name gives ERROR_LOADING. It broadcasts ERROR where stale, missing and
        // broken files each broadcast PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(
                PlaylistManager.createLoadIntent(manager, "")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcastNames());
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        Playlist original = playlist("p2");
        PlaylistManager.setCurrentPlaylist(original);
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent("expanded.json")));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastNames());
        // AudioService keeps the original object while the current playlist becomes the expanded
        // one.
        assertSame(original, AudioService.playlist);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("p2", expanded.id);
        assertEquals("Author", expanded.author);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track two", expanded.tracks.get(1).title);

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(manager, "expanded.json");
        // Reading the saved file back gives the same two tracks.
        assertEquals(2, new Playlist(store, manager).tracks.size());
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // With no current playlist, expanding fails with only an ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent("x.json")));
        assertEquals(List.of("ERROR"), broadcastNames());
    }

    @Test
    public void expandingStatusIsReadFromAnotherComponent() {
        PlaylistManager.setCurrentPlaylist(playlist("p3"));
        try {
            // Without resource ids the arrays can't be read, and the expansion stops where it is.
            handle(action("EXPAND"));
        } catch (Resources.NotFoundException expected) {
        }
        Context other = manager.getApplicationContext();
        assertTrue(PlaylistManager.isExpanding((android.app.Application) other));
        assertTrue(PlaylistManager.isLoadingOrExpanding((android.app.Application) other));
        assertTrue(PlaylistManager.isSavingOrExpanding((android.app.Application) other));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p4"));
        assertEquals(PlaylistStatus.SAVED, handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcastNames());
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(manager, "saved.json");
        assertEquals("p4", new Playlist(store, manager).id);

        assertEquals(PlaylistStatus.ERROR_SAVING, handle(action("SAVE")));
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcastNames());
    }

    //  A manager that is sent CANCEL while it reads the playlist arrays
    public static class CancelledWhileExpanding extends PlaylistManager {
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
                    return super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelEndsTheLoadOrExpansionUnderWay() throws Exception {
        new Playlist.PlaylistStore(playlist("p5")).save(manager, "list.json");
        // A CANCEL sent before the load still applies to it, which gives CANCELLED_LOADING and no
        // playlist.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(
                PlaylistManager.createLoadIntent(manager, "list.json")));
        assertNull(PlaylistManager.getCurrentPlaylist());

        PlaylistManager.setCurrentPlaylist(playlist("p6"));
        // A new instance of the cancelling subclass handles the expansion.
        manager = Robolectric.buildService(CancelledWhileExpanding.class).create().get();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expandIntent("x.json")));
        assertEquals(List.of("ERROR", "ERROR"), broadcastNames());
        // The cancelled expansion leaves the one-track playlist current.
        assertEquals(1, PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
