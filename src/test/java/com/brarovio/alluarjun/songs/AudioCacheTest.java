/*
 * Robolectric tests for AudioCacheService, its loader, saver and updater workers, AudioCacheMap
 * and FileDownloader, run against a local HttpServer that returns the same bytes to every request.
 * A receiver records each listed local broadcast, and tests assert on the sequence of actions and
 * extras it collects. runUntil drives the work: it drains the main looper, runs each service that
 * the code started through to completion on the test thread, and sleeps so background threads can
 * progress, failing after ten seconds. Paths starting with /html are served as text/html and those
 * starting with /missing get a 404, which is how the error cases are produced.
 */
package com.brarovio.alluarjun.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The audio cache service, its workers and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; actions() strips it so assertions can use short
     * names.
     */
    private static final String P = "com.brarovio.alluarjun.songs.";
    /**
     * Served as the body for every path, including the 404 and HTML answers, so downloaded files
     * can be compared byte for byte.
     */
    private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes();

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /html case returns status 200 with a non-audio type, so the error test covers
            // the content-type check separately from the HTTP status.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            // Only actions added here reach the recorder; a broadcast missing from this list never
            // shows up in received.
            filter.addAction(P + action);
        }
        // The workers add CATEGORY_DEFAULT to their broadcasts, and a filter matches only when it
        // holds every category of the intent, so this line is required.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created but never started; tests call onStartCommand or the API methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the recorder is unregistered, so broadcasts sent during
        // teardown still have a receiver.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    /**
     * Returns the latest matching intent, or null when none has arrived yet.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs main-thread work and hands on each service the code starts, until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // A ten-second deadline; on timeout, the failure message lists the actions received so
        // far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; got " + actions(), System.currentTimeMillis() < end);
            // Runs posted main-thread work, such as local broadcast delivery and AsyncTask
            // onPostExecute callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next queued startService intent, so each started service is run once.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Class<? extends IntentService> type =
                        Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
                // handleIntent runs onHandleIntent synchronously on the test thread, and destroy
                // then ends that instance.
                Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
            } else {
                // When nothing was started, the test waits briefly so download and delete threads
                // can finish.
                Thread.sleep(5);
            }
        }
    }

    private void runUntilReceived(String action) throws Exception {
        runUntil(() -> last(action) != null);
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals this URI are kept, in the
            // order they arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        command("DOWNLOAD", "FROM_URI", uri);
        // Waits for either outcome, so the error test can reuse this helper.
        runUntil(() -> last("AudioCache.broadcast.DOWNLOADED") != null || last("AudioCache.broadcast.ERROR") != null);
        return uri;
    }

    @Test
    public void downloadsASongIntoTheCacheOnceAndLeavesTheForeground() throws Exception {
        String uri = download("/song.mp3");

        assertTrue(service.isDownloaded(uri));
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(actions().contains("FileDownloader.broadcast.PROGRESS"));
        // The exact sequence shows that each status change is broadcast once and that no other
        // status comes in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a downloaded URI answers ALREADY_IN_CACHE with the existing path
        // and starts no further service.
        command("DOWNLOAD", "FROM_URI", uri);
        runUntilReceived("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void anHttpErrorOrAnHtmlAnswerIsAnError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/html.mp3"}) {
            // Cleared for each path, so statuses() sees only this round's broadcasts.
            received.clear();
            String uri = download(path);
            assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            assertFalse(service.isDownloaded(uri));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deletesADownloadedSong() throws Exception {
        String uri = download("/song.mp3");
        File file = new File(service.getItemPath(uri));

        command("DELETE", "FROM_URI", uri);
        runUntilReceived("AudioCache.broadcast.DELETED");

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savesTheCacheToAFileWhenAsked() throws Exception {
        // Item keys are not required to be URLs; "song" serves as a key here.
        service.setItemKept("song", true);
        service.setItemStatus("song", CacheItem.Status.DOWNLOADED);

        // With ONLY_IF_CHANGED set, the two changes above are what make the save happen.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "j3.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runUntilReceived("AudioCache.broadcast.SAVED");

        // The saver's SAVED must arrive before the service's own SAVED.
        assertTrue(actions().indexOf("AudioCacheSaver.broadcast.SAVED") < actions().indexOf("AudioCache.broadcast.SAVED"));
        AudioCacheMap saved = AudioCacheMap.readFrom(app, "j3.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("song").status);
        assertTrue(saved.getItem("song").kept);
    }

    @Test
    public void loadsASelectedCacheAndKeepsWhatWasAddedMeanwhile() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setKept("song", true);
        stored.setItemPath("song", "/music/song.mp3");
        stored.writeTo(app, "j4.cache");

        service.selectCache("j4.cache", true);
        // Added before the loaded map arrives; the last assertion checks that loading keeps it
        // alongside the loaded items.
        service.setItemStatus("interim", CacheItem.Status.QUEUED);
        runUntilReceived("AudioCache.broadcast.LOADED");

        assertTrue(service.isDownloaded("song"));
        // The item name is the last segment of the stored path.
        assertEquals("song.mp3", service.getItemName("song"));
        assertTrue(service.hasItem("interim"));
    }

    @Test
    public void mergesAnotherCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("other song", CacheItem.Status.READY);
        other.writeTo(app, "other.cache");
        service.setItemStatus("current song", CacheItem.Status.READY);

        // The loader is started directly with MERGE_AND_DELETE, and the wait also covers the
        // deletion of the other cache file.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "other.cache").putExtra(P + "extra.MERGE_AND_DELETE", true));
        runUntil(() -> last("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("other.cache").exists());

        assertTrue(service.hasItem("other song"));
        assertTrue(service.hasItem("current song"));
        // Once merged, the other file's map is no longer registered.
        assertEquals(null, AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void aMissingCacheFileIsAnError() throws Exception {
        // A missing file makes the loader report FILE_NOT_FOUND, which the service turns into its
        // own ERROR.
        service.selectCache("missing.cache", true);
        runUntilReceived("AudioCache.broadcast.ERROR");
        assertTrue(actions().contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileAndStartsAutoplay() throws Exception {
        // Registering the map directly means selectCache has nothing to load from a file.
        AudioCacheService.registerCache("j5a.cache", new AudioCacheMap(8, null));
        service.selectCache("j5a.cache", false);
        String uri = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.download(uri, false, true, play);
        AudioCacheService.registerCache("j5b.cache", new AudioCacheMap(8, null));
        // The selection switches before the download completes, so the result belongs to the first
        // cache file rather than the current one.
        service.selectCache("j5b.cache", false);

        runUntilReceived("AudioCache.broadcast.DOWNLOADED");

        assertTrue(AudioCacheService.getCache("j5a.cache").isDownloaded(uri));
        // The download is recorded both in the registered map and in its saved file, while the
        // current cache never gets the item.
        assertTrue(AudioCacheMap.readFrom(app, "j5a.cache").isDownloaded(uri));
        assertFalse(service.hasItem(uri));
        // The PendingIntent handed to download is sent once the download is done.
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theLeastRecentlyUsedItemGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Bound of 2; the listener records the URI and whether the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, itemPath, ok) -> deleted.add(fromUri + " " + ok));
        File first = File.createTempFile("first", ".mp3");
        File second = File.createTempFile("second", ".mp3");
        map.setItemPath("first", first.getPath());
        map.setItemPath("second", second.getPath());
        // Reading first moves it to the recent end, so second becomes the eldest.
        map.getItemPath("first");

        // A third new key makes size() 3 > 2, which evicts second and starts the deletion of its
        // file.
        map.setStatus("third", CacheItem.Status.QUEUED);
        // The listener is called from onPostExecute, which runUntil's looper idle delivers.
        runUntil(() -> !deleted.isEmpty());

        // ok is true because the temp file existed when the deletion ran.
        assertEquals(List.of("second true"), deleted);
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertTrue(map.hasItem("first") && !map.hasItem("second") && map.hasItem("third"));
    }

    @Test
    public void answersBoundClientsAndBroadcastsEachStatusChange() throws Exception {
        // onBind returns a ServiceBinder, and the service it holds is used through CacheApi; the
        // cast cannot be checked at runtime.
        @SuppressWarnings("unchecked")
        CacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();

        api.setItemStatus("song", CacheItem.Status.QUEUED);
        // A repeated status produces no second broadcast, as statuses() shows below.
        api.setItemStatus("song", CacheItem.Status.QUEUED);
        api.setItemKept("song", true);
        // Delivers the queued local broadcasts before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("QUEUED"), statuses("song"));
        assertFalse(api.isDownloaded("song"));
        // setItemKept alone leaves the path "", so the item is not downloaded.
        assertEquals("", api.getItemPath("song"));
        assertTrue(api.getCachePath().endsWith("com.brarovio.alluarjun.songs"));
    }

    @Test
    public void fileDownloaderFetchesIntoAFolderAndACancelIsNoRequest() throws Exception {
        File folder = Files.createTempDirectory("downloads").toFile();
        String uri = url("/song.mp3");
        // Only created; onHandleIntent and onStartCommand are called by hand to control their
        // order.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();

        downloader.onHandleIntent(new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()).putExtra("tag", "mine"));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // These cancels, one with the finished URI and one without any URI, arrive after the
        // download is done.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(cancel);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();

        // The file is named from the URL's last segment inside the given folder.
        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
        // The download's three broadcasts are followed by exactly two CANCELLED ones, with no
        // second DOWNLOADING, so no cancel starts a download.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.CANCELLED"), actions());
        assertEquals("mine", last("FileDownloader.broadcast.DOWNLOADED").getStringExtra("tag"));
    }

    @Test
    public void fileDownloaderWithoutAUriIsAnError() {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // No FROM_URI extra is given, which gives the "Invalid parameters." error checked below.
        downloader.onHandleIntent(new Intent().putExtra(FileDownloader.EXTRA_TO_PATH, "/tmp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid parameters.", last("FileDownloader.broadcast.ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }
}
