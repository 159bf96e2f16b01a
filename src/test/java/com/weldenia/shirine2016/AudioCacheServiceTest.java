/*
 * Tests the audio cache service under Robolectric against a small HTTP server on a free loopback
 * port. Each test sends an action intent to a service instance made in setUp. Where the action
 * leads that service to start another service, the test runs that service itself with runStarted,
 * because Robolectric only records started services. It then polls for a broadcast or a state. The
 * server's handlers record the Accept header and send 1000 zero bytes. The slow handler holds back
 * a second 1000 until the release latch opens.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by the action, extra and broadcast names the tests build.
	 */
	private static final String P = "com.weldenia.shirine2016.";
	/**
	 * Gate for the slow handler, opened by the cancel test and again in tearDown so no handler
	 * thread stays blocked on it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", ex -> answer(ex, "audio/mpeg", false));
		server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
		server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", false));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// The service is created but not started; send delivers each intent through this
		// controller.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/**
	 * A response length of 0 makes the server send the body chunked, so its size need not be known
	 * up front.
	 */
	private void answer(HttpExchange ex, String type, boolean slow) throws java.io.IOException {
		accept = ex.getRequestHeaders().getFirst("Accept");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		out.write(new byte[1000]);
		// Flushing sends the first 1000 bytes before the slow pause, so the download has begun
		// while the rest is held back.
		out.flush();
		if (slow) {
			try {
				// Waits at most 10 seconds; on timeout the second half is still written.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(new byte[1000]);
		}
		out.close();
	}

	/** Sends an AudioCache action to the service, as the screens do. */
	private void send(String action, String extra, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// Flags 0 and start id 1, as for a first start.
		controller.withIntent(intent.putExtra(P + "extra." + extra, value)).startCommand(0, 1);
	}

	/** Creates and starts the next service that was started, as the system would. */
	@SuppressWarnings("unchecked")
	private ServiceController<Service> runStarted() throws Exception {
		// Takes the next recorded started-service intent off Robolectric's list, so each call gets
		// a new one.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
		// Builds a fresh instance for the intent each call; the returned controller lets a test
		// send that same instance more intents.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Reads a snapshot of the sent broadcasts, as the download thread may be adding one. */
	private Intent sent(String action) {
		// Returns the first broadcast whose action matches, or null when none has been sent yet.
		for (Object intent : shadowOf(app).getBroadcastIntents().toArray())
			if ((P + action).equals(((Intent) intent).getAction()))
				return (Intent) intent;
		return null;
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so posted
	 * broadcasts are delivered; the final assert fails the test on timeout.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadSavesFileAndMarksEntryCached() throws Exception {
		String uri = base + "/a.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		runStarted();
		await(() -> sent("AudioCache.broadcast.DOWNLOADED") != null);
		// The request must ask for audio, and the saved file must hold exactly the 1000 bytes
		// served.
		assertEquals("audio/*", accept);
		assertEquals(1000, new File(service.getFilePath(uri)).length());
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		String uri = base + "/page";
		send("DOWNLOAD", "FROM_URI", uri);
		runStarted();
		await(() -> sent("AudioCache.broadcast.ERROR") != null);
		Intent error = sent("AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		// The message must name the rejected content type, and no file may be left behind.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheState.ERROR, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelledDownloadEndsInCancelled() throws Exception {
		String uri = base + "/slow.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		ServiceController<Service> downloader = runStarted();
		// Cancels only once the entry reports DOWNLOADING, while the slow response is still held
		// open.
		await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);
		service.cancelDownload(uri);
		// The cancel intent goes to the running downloader instance, not a new one, so it reaches
		// the download already in progress.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Lets the handler finish writing so the held-open read returns.
		release.countDown();
		await(() -> service.getStatus(uri) == CacheState.CANCELLED);
		assertFalse(service.isDownloaded(uri));
		// The partial ".part" file must also be removed on cancel.
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
		// No handler serves this path; the entry is built by hand and never fetched.
		String uri = base + "/b.mp3";
		File file = new File(service.generateFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.setFilePath(uri, file.getPath());
		service.setItemCached(uri, true);
		// DELETE is handled by the cache service itself, so no started service is run here.
		send("DELETE", "FROM_URI", uri);
		await(() -> sent("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void saveThenLoadGivesBackTheEntries() throws Exception {
		service.setFilePath("u1", "/x/1.mp3");
		service.setItemStatus("u1", CacheState.DOWNLOADED);
		service.setItemCached("u1", true);
		service.setItemProgress("u2", 42, CacheState.QUEUED);
		send("SAVE_CACHE", "FILENAME", "t.dat");
		runStarted();
		await(() -> sent("AudioCache.broadcast.SAVED") != null);
		// Changes made after saving must not survive the load: u1 returns to DOWNLOADED, and u3,
		// added only afterwards, is gone, so loading replaces the entries rather than merging into
		// them.
		service.setItemStatus("u1", CacheState.ERROR);
		service.setFilePath("u3", "/x/3.mp3");
		send("LOAD_CACHE", "FILENAME", "t.dat");
		runStarted();
		await(() -> sent("AudioCache.broadcast.LOADED") != null);
		assertEquals(CacheState.DOWNLOADED, service.getStatus("u1"));
		assertTrue(service.isDownloaded("u1"));
		assertEquals("/x/1.mp3", service.getFilePath("u1"));
		assertEquals(CacheState.QUEUED, service.getStatus("u2"));
		assertEquals(42, service.getItem("u2").progress);
		assertFalse(service.hasItem("u3"));
	}
}
