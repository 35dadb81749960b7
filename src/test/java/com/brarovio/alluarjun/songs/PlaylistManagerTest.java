/*
 * Drives Audioplayer_1593062371_cf158d89a3_PlaylistManager's save, load, expand and cancel actions
 * under Robolectric. Each test builds an action intent and runs it through handle(), which runs
 * the service's handler on the test thread and then drains the main looper so posted local
 * broadcasts reach the recorder. Assertions then check four things: the status from readStatus,
 * the last recorded broadcast, files in the app's file directory, and the static current playlist,
 * which must be the same object as AudioService.playlist. Because the current playlist is static,
 * setUp reseeds it before every test, and tearDown unregisters the recorder from the process-wide
 * broadcast manager.
 */
package com.brarovio.alluarjun.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager's load, expand, save and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name; for example, the file name travels under EXTRA +
     * "FILENAME" and the outcome under EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.brarovio.alluarjun.songs.PlaylistManager.extra.";
    /**
     * Intent actions are PREFIX + "action." + name, and broadcasts are PREFIX + "broadcast." +
     * name, for example PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getActionPrefix();

    /**
     * Keeps every broadcast of the current test in arrival order; the expand test reads index 0
     * (EXPANDED) and index 1 (SAVED).
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        // IntentFilter.match rejects an intent that carries any category the filter lacks, so
        // broadcasts tagged CATEGORY_DEFAULT would not reach the recorder without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Several tests depend on this seed: the loaded playlist must have id "p1", and the expand
        // and cancel tests expect the title "First".
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "First").toPlaylist());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Intent intent(String action) {
        // The explicit component targets the service class, so the action string alone chooses
        // what the service does.
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
    }

    private Intent handle(Intent intent) {
        // A new service instance is created for each call, so any per-instance state, such as a
        // cancel, does not carry over between handle() calls.
        Robolectric.buildIntentService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class, intent).create().handleIntent();
        // Broadcasts are posted to a main-thread Handler rather than delivered at once, so the
        // received list stays empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was broadcast; callers then fail with a NullPointerException
        // on getAction.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private PlaylistStatus status() {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.readStatus(app);
    }

    private Intent expand(String filename) {
        // Passes the resource ids of the four app arrays that supply track files, titles,
        // descriptions and types, and asks for a save to the given file afterwards.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1593062371_cf158d89a3_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1593062371_cf158d89a3_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1593062371_cf158d89a3_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1593062371_cf158d89a3_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        Intent saved = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "j10.playlist"));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertTrue(app.getFileStreamPath("j10.playlist").exists());
    }

    @Test
    public void loadsAPlaylistAndHandsItToThePlayer() {
        // Expanding saves j8.playlist to disk; clearing the current playlist afterwards makes the
        // test prove that the load reads the file rather than leftover static state.
        handle(expand("j8.playlist"));
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(app, "j8.playlist"));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
        // assertSame checks that the manager hands the player the very same Playlist object, not
        // an equal copy.
        assertSame(current, AudioService.playlist);
        // "Track 2" is the second entry of the titles array, placed at tracks index 1.
        assertEquals("Track 2", current.tracks.get(1).title);
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheAppsArraysAndSavesIt() {
        handle(expand("j9.playlist"));

        Playlist expanded = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
        assertEquals("First", expanded.title);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track1.mp3", expanded.tracks.get(0).file);
        assertEquals("The second track", expanded.tracks.get(1).description);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("j9.playlist").exists());
    }

    @Test
    public void aCancelStopsLoadingAndExpanding() {
        Audioplayer_1593062371_cf158d89a3_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand and is not queued, and the calls below reuse this
        // same instance, where the cancel is expected to still hold.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        manager.onHandleIntent(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(app, "any.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // Both load and expand are cancelled, so one cancel is not used up by a single action; the
        // empty file name is never reached.
        manager.onHandleIntent(expand(""));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the seeded playlist untouched.
        assertEquals("First", Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist().title);
    }

    @Test
    public void aMissingOrStalePlaylistIsNotLoaded() throws Exception {
        Intent notLoaded = handle(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        // The file is at least 20 ms old, but the load allows 10 ms (MAX_AGE_MILLISECS), and 20 >
        // 10, so the status must be STALE.
        Thread.sleep(20);
        notLoaded = handle(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(app, "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingWithoutAPlaylistOrSavingWithoutANameIsAnError() {
        // With no current playlist there is nothing to expand, so an ERROR broadcast and
        // ERROR_EXPANDING are expected.
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);
        Intent error = handle(expand("x.playlist"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());

        // A valid playlist is set so that the empty file name is the only reason the save can
        // fail.
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Second").toPlaylist());
        error = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }
}
