/*
 * Robolectric tests for AudioCacheService against a real local HTTP server, checking its files,
 * status changes, broadcasts and listener calls. setUp serves three paths: a normal audio file,
 * one that blocks mid-body until released, and an HTML page. It also registers one receiver for
 * all the service's broadcasts and binds to the service so tests can call it directly. runStarted
 * runs the intents the service starts, and await polls the main looper until a condition holds or
 * five seconds pass.
 */
package com.alnolor.oussamaanchidsalmane;

import static com.alnolor.oussamaanchidsalmane.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefixes for the service's actions, extras and broadcasts; tests append names such as
     * LOAD_CACHE, FILENAME or LOADED.
     */
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    private static final String EXTRA = "com.example.audioplayer.extra.";
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    /**
     * The body of every response; the slow path sends it twice.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Statuses in the order the bound listener reported them.
     */
    private final List<CacheItem.Status> heard = new ArrayList<>();
    /**
     * Every broadcast the receiver got, in arrival order; sent() filters it by name.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow response open until the test or tearDown counts it down, so no server thread
     * is left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The Accept header of the latest request, used to check which types the service asks for.
     */
    private String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 picks a free port; url() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> respond(ex, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", true));
        server.createContext("/page", ex -> respond(ex, "text/html; charset=utf-8", false));
        server.start();
        IntentFilter filter = new IntentFilter();
        // One receiver listens for all six broadcast names. CATEGORY_DEFAULT is added so
        // broadcasts carrying that category still match.
        for (String name : "LOADED SAVED ERROR STATUS_CHANGE ALREADY_IN_CACHE DELETED".split(" ")) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from the app itself.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding yields the service instance itself, so tests call its methods directly as well
        // as sending it intents.
        cache = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Only the status is recorded; every download in a test reports here, whatever its url.
        cache.setListener((url, status) -> heard.add(status));
    }

    @After
    public void tearDown() {
        // Releases any slow response still hanging before stopping the server with no delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends a 200 with the given type. A length of 0 means chunked with no fixed length, so a slow
     * body can pause after its first part.
     */
    private void respond(HttpExchange ex, String type, boolean slow) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY);
            if (slow) {
                // Flushed so the client receives the first part and starts writing its file before
                // the pause.
                out.flush();
                // Blocks this server thread until the test or tearDown releases it.
                release.await();
                out.write(BODY);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // Sends an intent with one string extra straight to the test's own service instance.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    /** Plays the system: runs each intent the app started in the service it names. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Loops until no started intent is left, so services started during a run are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = running.get(name);
            if (service == null) {
                // The intent is passed to buildService and then delivered again through
                // startCommand.
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            // Every intent gets start id 1, unlike AppHost, which counts them.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, idling the main looper each time so posted
        // broadcasts and listener calls arrive; on timeout the assertion fails.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** What AudioCacheService broadcast under that name. */
    private List<Intent> sent(String name) {
        return received.stream().filter(i -> i.getAction().equals(BROADCAST + name))
                .collect(Collectors.toList());
    }

    /**
     * count is the total under that name so far, not the number of new ones; a second load waits
     * for LOADED to reach 2.
     */
    private void runUntil(String name, int count) throws Exception {
        runStarted();
        await(() -> sent(name).size() == count);
    }

    /**
     * downloadFile must accept the url; the started intent is then run, and the test waits until
     * the url counts as cached.
     */
    private void download(String url) throws Exception {
        assertTrue(cache.downloadFile(url, false, false));
        runStarted();
        await(() -> cache.isCached(url));
    }

    @Test
    public void loadsSavesAndSwitchesCacheFiles() throws Exception {
        String url = url("/a.mp3");
        // Loading under a fresh name gives an empty cache and broadcasts LOADED carrying that
        // name.
        start("LOAD_CACHE", "FILENAME", "a.dat");
        runUntil("LOADED", 1);
        assertEquals("a.dat", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.containsItem(url));
        download(url);
        String path = cache.getFilePath(url);

        // Switching saves the current cache under its old name first and then loads the new one,
        // so SAVED names a.dat and b.dat does not know the url.
        cache.requestCache("b.dat");
        runUntil("SAVED", 1);
        assertEquals("a.dat", sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        runUntil("LOADED", 2);
        assertFalse(cache.containsItem(url));

        // Switching back restores the entry from a.dat with the same path and DOWNLOADED status,
        // since the file stayed on disk.
        cache.requestCache("a.dat");
        runUntil("SAVED", 2);
        runUntil("LOADED", 3);
        assertEquals(path, cache.getFilePath(url));
        assertEquals(new File(path).getName(), cache.getFileName(url));
        assertEquals(DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isCached(url));

        // Four bytes that are not a valid cache file: loading them must end in ERROR and keep the
        // previous cache, so the url stays cached.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 1});
        cache.requestCache("bad.dat");
        runUntil("SAVED", 3);
        runUntil("ERROR", 1);
        assertTrue(cache.isCached(url));
    }

    @Test
    public void downloadsReportEachStatusToBroadcastsAndTheListener() throws Exception {
        String url = url("/a.mp3");
        download(url);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        // The request must ask for any audio type.
        assertEquals("audio/*", accept);
        // A new download reports QUEUED, DOWNLOADING and DOWNLOADED in order, and the
        // STATUS_CHANGE broadcasts carry the same sequence by name.
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), heard);
        assertEquals(heard, sent("STATUS_CHANGE").stream()
                .map(i -> CacheItem.Status.valueOf(i.getStringExtra(EXTRA + "STATUS")))
                .collect(Collectors.toList()));

        // A second request for a cached url still returns true, but it only broadcasts
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.downloadFile(url, false, false));
        await(() -> sent("ALREADY_IN_CACHE").size() == 1);
        assertNull(shadowOf(app).getNextStartedService());

        // Two downloads are started together and the test waits for two ERROR broadcasts: the HTML
        // type is refused, the missing path gives 404, and the FILE extra carries each message.
        start("DOWNLOAD", "FROM_URI", url("/page"));
        start("DOWNLOAD", "FROM_URI", url("/missing"));
        runUntil("ERROR", 2);
        assertEquals("Unacceptable content type text/html; charset=utf-8",
                sent("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("HTTP 404 Not Found", sent("ERROR").get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(ERROR, cache.getStatus(url("/page")));
        assertEquals(ERROR, cache.getStatus(url("/missing")));
        // Failed downloads leave no file behind; only the a.mp3 download's file remains.
        assertEquals(1, new File(cache.getCacheDirPath()).list().length);

        // With no active network, this request is refused at once: downloadFile returns false and
        // starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(url("/page"), true, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        File dir = new File(cache.getCacheDirPath());
        // The slow path lets the test cancel while the item is DOWNLOADING and some bytes have
        // already reached a file.
        assertTrue(cache.downloadFile(url, false, false));
        runStarted();
        await(() -> cache.getStatus(url) == DOWNLOADING && dir.list().length > 0 && dir.listFiles()[0].length() > 0);
        // runStarted afterwards runs whatever intent the cancel started, if any, before the server
        // is released.
        cache.cancelDownload(url);
        runStarted();
        // Releasing the server lets the blocked transfer end; the item must then be CANCELLED with
        // its partial file gone.
        release.countDown();
        await(() -> cache.getStatus(url) == CANCELLED);
        assertEquals(0, dir.list().length);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = url("/a.mp3");
        download(url);
        File file = new File(cache.getFilePath(url));
        // Deleting through an intent broadcasts DELETED, removes the file and puts the item back
        // to READY.
        start("DELETE", "FROM_URI", url);
        await(() -> sent("DELETED").size() == 1);
        assertFalse(file.exists());
        assertEquals(READY, cache.getStatus(url));
        assertFalse(cache.isCached(url));

        download(url);
        // The file is removed without telling the service; deleteCachedFile must still return true
        // and reset the item.
        assertTrue(file.delete());
        assertTrue(cache.deleteCachedFile(url));
        assertEquals(READY, cache.getStatus(url));
        assertFalse(cache.isCached(url));
    }
}
