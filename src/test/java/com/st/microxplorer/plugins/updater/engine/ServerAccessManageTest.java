/*
 * Runs ServerAccessManage against an in-process HTTP server, a stub FTP server and one shared
 * ProgressBarDialog. The HTTP contexts each act out one case: ranged and whole-file answers,
 * missing files, a busy server, a slow one, a stalled one, redirects, and proxy or server logins.
 * Each test writes a preferences file in its own temporary directory, builds an engine on it, and
 * checks the return code, the saved bytes, the MD5, the error text or the dialog's bar. Proxy
 * properties, the default Authenticator and the paused flag belong to the whole JVM, so they are
 * reset after every test.
 */
package com.st.microxplorer.plugins.updater.engine;

import static com.st.microxplorer.plugins.updater.gui.ProgressBarDialogTest.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.plugins.updater.gui.ProgressBarDialog;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.stub.StubFtpServer;
import org.mockftpserver.stub.command.ListCommandHandler;
import org.mockftpserver.stub.command.RetrCommandHandler;

class ServerAccessManageTest {

	/**
	 * The payload every download must reproduce byte for byte; its 300000 bytes span many buffer
	 * reads.
	 */
	static final byte[] DATA = new byte[300_000];
	static HttpServer server;
	static String base;
	static ProgressBarDialog dialog;
	static final AtomicInteger hits = new AtomicInteger();
	/**
	 * Written by server threads and read by the test thread, hence volatile.
	 */
	static volatile String proxyAuthorization;
	static volatile String authorization;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws IOException {
		// A fixed seed makes the same payload on every run.
		new Random(7).nextBytes(DATA);
		// Port 0 lets the system pick a free port, which base records once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The slow and broken handlers block for 1500 ms, so a pool of threads lets other requests
		// be answered meanwhile.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/file", exchange -> serve(exchange, true));
		server.createContext("/whole", exchange -> serve(exchange, false));
		// Always answers 503 and counts the requests, so a test can tell whether the engine
		// retried.
		server.createContext("/busy", exchange -> {
			hits.incrementAndGet();
			reply(exchange, 503);
		});
		// Pauses longer than the 300 ms time-out that the tests set, so the client gives up before
		// any answer arrives.
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			reply(exchange, 200);
		});
		server.createContext("/broken", exchange -> {
			if (exchange.getRequestHeaders().containsKey("Range")) {
				serve(exchange, true);
				return;
			}
			// the first answer stalls after a third of the file, past the client's read time-out
			exchange.sendResponseHeaders(200, DATA.length);
			exchange.getResponseBody().write(DATA, 0, 100_000);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		// A relative Location; the loop below redirects to its own absolute URL, so following it
		// never ends.
		server.createContext("/moved", exchange -> redirect(exchange, "/file"));
		server.createContext("/loop", exchange -> redirect(exchange, base + "/loop"));
		// Answers 407 with a Basic challenge until a Proxy-Authorization header arrives, then
		// serves the whole file; the header is kept for the test.
		server.createContext("/auth", exchange -> {
			proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			if (proxyAuthorization == null) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				reply(exchange, 407);
			} else {
				serve(exchange, false);
			}
		});
		// Always refuses with 401 and records any Authorization header it was sent.
		server.createContext("/login", exchange -> {
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"files\"");
			reply(exchange, 401);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One dialog for all tests, whose listener ignores its button events; support() feeds it
		// the engine's progress.
		dialog = new ProgressBarDialog((PropertyChangeListener) event -> { }, null, null);
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
		dialog.dispose();
	}

	/**
	 * The JVM-wide proxy properties, default Authenticator and paused flag would otherwise carry
	 * over into the next test.
	 */
	@AfterEach
	void clearProxy() {
		for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
			System.clearProperty(key);
		}
		Authenticator.setDefault(null);
		ProgressBarDialog.isPaused = false;
	}

	/**
	 * Stripping the non-digits from the Range header gives the start offset: "bytes=100000-"
	 * becomes 100000, so the answer is 206 with "bytes 100000-299999/300000" and 200000 body
	 * bytes. Without a Range, or with honourRange false, it sends 200 and all 300000 bytes.
	 */
	static void serve(HttpExchange exchange, boolean honourRange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = (honourRange && range != null) ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
		// A length of -1 sends no body, so the size is set by hand in Content-Length for the
		// engine's HEAD request.
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(DATA.length));
			exchange.sendResponseHeaders(200, -1);
		} else {
			if (from > 0) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
			}
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(DATA, from, DATA.length - from);
			}
		}
		exchange.close();
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		reply(exchange, 302);
	}

	static void reply(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/**
	 * The same path on every call, so a rewrite replaces what an engine built earlier finds when
	 * it reads the file again.
	 */
	UserPreferencesManager preferences(String lines) throws IOException {
		Path file = dir.resolve("preferences.properties");
		Files.writeString(file, lines);
		return new UserPreferencesManager(file.toString());
	}

	/**
	 * The dialog is both source and listener, so the engine's events update the shared dialog's
	 * bar and labels.
	 */
	static PropertyChangeSupport support() {
		PropertyChangeSupport support = new PropertyChangeSupport(dialog);
		support.addPropertyChangeListener(dialog);
		return support;
	}

	static String md5(byte[] bytes) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	/**
	 * Passes 0 as the expected size.
	 */
	int read(ServerAccessManage engine, String url) {
		return engine.readHttpFile(url, dir.resolve("out.bin").toString(), 0, support());
	}

	@Test
	void downloadShowsProgressAndRenamesTheTempFile() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));
		String file = dir.resolve("data.bin").toString();

		assertEquals(10, engine.readHttpFile(base + "/file", file, DATA.length, support()));
		assertArrayEquals(DATA, Files.readAllBytes(Path.of(file)));
		// The download is written to FILE.tmp and renamed at the end, so no temp file may remain.
		assertFalse(new File(file + ".tmp").exists());
		assertTrue(engine.getHashPossible());
		assertEquals(md5(DATA), engine.getLastMD5());
		assertEquals(100, find(dialog, JProgressBar.class).get(0).getValue());
	}

	@Test
	void resumeContinuesTheTempFileWithARangeRequest() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));
		Path file = dir.resolve("resumed.bin");
		// A temp file holding the first third makes the engine ask for the rest with a Range
		// request.
		Files.write(Path.of(file + ".tmp"), Arrays.copyOf(DATA, 100_000));

		assertEquals(10, engine.readHttpFile(base + "/file", file.toString(), DATA.length, support()));
		assertArrayEquals(DATA, Files.readAllBytes(file));
		assertEquals(md5(DATA), engine.getLastMD5());

		// a server that ignores Range answers 200 with the whole file, which replaces the temp file
		Files.write(Path.of(file + ".tmp"), Arrays.copyOf(DATA, 100_000));
		assertEquals(10, engine.readHttpFile(base + "/whole", file.toString(), DATA.length, support()));
		assertArrayEquals(DATA, Files.readAllBytes(file));
		assertEquals(md5(DATA), engine.getLastMD5());
	}

	@Test
	void sizeComesFromAHeadRequest() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));

		assertEquals(DATA.length, engine.getHttpFileSize(base + "/file"));
		// No context matches /missing, so the server answers 404.
		assertTrue(engine.getHttpFileSize(base + "/missing") < 0);
		assertEquals("Problem, file not found on Server", engine.getErrorMessage());
	}

	@Test
	void errorsGiveTheirCodesAndRetryableOnesAreRetriedOnce() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));

		assertEquals(1, read(engine, base + "/missing"));
		assertEquals("Problem, file not found on Server", engine.getErrorMessage());
		assertTrue(engine.isFatalError());

		hits.set(0);
		// Two hits show that the 503 was retried once, and once only.
		assertEquals(13, read(engine, base + "/busy"));
		assertEquals(2, hits.get());
		assertFalse(engine.isFatalError());

		// With a 300 ms time-out below /slow's 1500 ms pause, the read fails with code 8, an error
		// that is not fatal.
		engine.setHttpTimeOut(2000, 300);
		assertEquals(8, read(engine, base + "/slow"));
		assertFalse(engine.isFatalError());

		// With retries turned off, the busy server is asked only once.
		engine.enableRetryOnTimeOut(false);
		hits.set(0);
		assertEquals(13, read(engine, base + "/busy"));
		assertEquals(1, hits.get());

		// A malformed URL, a non-HTTP scheme and a host that cannot resolve each give their own
		// code.
		assertEquals(4, read(engine, "not a url"));
		assertEquals(5, read(engine, "ftp://127.0.0.1/file"));
		assertEquals(6, read(engine, "http://no-such-host.invalid/file"));
		assertEquals("Unknown host server name.", engine.getErrorMessage());
	}

	@Test
	void redirectsAreFollowedButNotForever() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));

		assertEquals(10, read(engine, base + "/moved"));
		assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("out.bin")));
		// A redirect loop ends with code 3 instead of running forever.
		assertEquals(3, read(engine, base + "/loop"));
	}

	@Test
	void brokenDownloadIsResumedWithItsMD5AndAFullBar() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));
		engine.setHttpTimeOut(2000, 300);
		Path file = dir.resolve("broken.bin");

		// The first answer stalls after 100000 bytes, the time-out fires, and the retry sends a
		// Range for the rest; the MD5 and a determinate bar at 100 show that both parts were
		// joined.
		assertEquals(10, engine.readHttpFile(base + "/broken", file.toString(), DATA.length, support()));
		assertArrayEquals(DATA, Files.readAllBytes(file));
		assertEquals(md5(DATA), engine.getLastMD5());
		JProgressBar bar = find(dialog, JProgressBar.class).get(0);
		assertFalse(bar.isIndeterminate());
		assertEquals(100, bar.getValue());
	}

	/** Starts a download that waits, paused, on the LoadLocalFilesThread monitor. */
	static Thread startPaused(ServerAccessManage engine, String file, int[] code) throws InterruptedException {
		ProgressBarDialog.pauseDownload();
		Thread download = new Thread(() -> code[0] = engine.readHttpFile(base + "/file", file, DATA.length, support()));
		download.start();
		for (int wait = 0; wait < 500 && download.getState() != Thread.State.WAITING; wait++) {
			Thread.sleep(20);
		}
		return download;
	}

	@Test
	void pausedDownloadFinishesAfterResume() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));
		int[] code = {0};
		Thread download = startPaused(engine, dir.resolve("paused.bin").toString(), code);

		// Still alive after 500 ms shows the download is held by the pause.
		download.join(500);
		assertTrue(download.isAlive());
		ProgressBarDialog.resumeDownload();
		download.join(10000);
		assertEquals(10, code[0]);
	}

	@Test
	void cancelEndsTheDownloadWithoutTheFile() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences(""));
		int[] code = {0};
		Path file = dir.resolve("cancelled.bin");
		Thread download = startPaused(engine, file.toString(), code);

		// The stop request comes first, so the thread that is woken up next sees it and returns 9
		// without creating the final file.
		engine.stopReadHttpFile();
		ProgressBarDialog.wakeUpThreadDowload();
		download.join(10000);
		assertEquals(9, code[0]);
		assertEquals("User Cancel Download", engine.getErrorMessage());
		assertFalse(Files.exists(file));
	}

	@Test
	void proxyInfosFollowThePreferences() throws Exception {
		// With no proxy every field is empty, even the stored login; a manual proxy whose port key
		// is missing reports "" for port.
		assertEquals(Map.of("proxytype", "none", "hostname", "", "port", "", "username", "", "password", ""),
				new ServerAccessManage(preferences("proxyType=0\nuserLogin=me\n")).getProxyInfos());
		assertEquals(Map.of("proxytype", "manual", "hostname", "proxy.test", "port", "8080", "username", "me", "password", "pw"),
				new ServerAccessManage(preferences("proxyType=2\nproxyHostname=proxy.test\nproxyAuthentication=1\nuserLogin=me\nuserPassword=pw\n")).getProxyInfos());
		// Without proxyAuthentication=1 the login is not reported.
		assertEquals("", new ServerAccessManage(preferences("proxyType=2\nproxyHostname=proxy.test\nuserLogin=me\n")).getProxyInfos().get("username"));

		// A system proxy is read from the http.proxyHost and http.proxyPort properties.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "3128");
		assertEquals(Map.of("proxytype", "system", "hostname", "localhost", "port", "3128", "username", "", "password", ""),
				new ServerAccessManage(preferences("proxyType=1\n")).getProxyInfos());
	}

	@Test
	void appliedProxySettingsFollowTheChangedPreferences() throws Exception {
		ServerAccessManage engine = new ServerAccessManage(preferences("proxyType=0\n"));

		preferences("proxyType=2\nproxyHostname=proxy.test\nproxyPort=3128\n");
		engine.applyProxySettingsAndAuthentication();
		assertEquals("proxy.test", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));

		preferences("proxyType=0\n");
		engine.applyProxySettingsAndAuthentication();
		assertNull(System.getProperty("http.proxyHost"));
	}

	@Test
	void downloadGoesThroughTheManualProxyWithItsLogin() throws Exception {
		// The manual proxy is this test server itself, so files.invalid is never resolved and the
		// request reaches the proxy with the full URL.
		String proxy = "proxyType=2\nproxyHostname=127.0.0.1\nproxyPort=" + server.getAddress().getPort() + "\n";
		ServerAccessManage engine = new ServerAccessManage(preferences(proxy));

		assertEquals(10, read(engine, "http://files.invalid/file"));
		assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("out.bin")));

		engine = new ServerAccessManage(preferences(proxy + "proxyAuthentication=1\nuserLogin=me\nuserPassword=pw\n"));
		assertEquals(10, read(engine, "http://files.invalid/auth"));
		// The proxy login is sent as Basic base64 of "me:pw".
		assertEquals("Basic " + Base64.getEncoder().encodeToString("me:pw".getBytes(StandardCharsets.UTF_8)), proxyAuthorization);

		// the proxy's login is not handed to a server that asks for a login
		assertEquals(3, read(engine, "http://files.invalid/login"));
		assertNull(authorization);
	}

	@Test
	void ftpSavesTheFirstMatchingFile() throws Exception {
		// The engine connects to port 21 of the host it is given.
		StubFtpServer ftp = new StubFtpServer();
		ftp.setServerControlPort(21);
		// the engine logs in with an empty user name, which this server takes
		ftp.setCommandHandler(CommandNames.USER, new StaticReplyCommandHandler(230));
		((ListCommandHandler) ftp.getCommandHandler(CommandNames.LIST)).setDirectoryListing(
				"-rw-r--r--   1 owner    group           8 Jan 01 10:00 notes.txt\n"
				+ "-rw-r--r--   1 owner    group           8 Jan 01 10:00 board-db-2.zip");
		// an archive's bytes, CR LF among them, are saved as they are
		byte[] content = {'P', 'K', '\r', '\n', 0, (byte) 0xff, '\r', '\n'};
		((RetrCommandHandler) ftp.getCommandHandler(CommandNames.RETR)).setFileContents(content);
		ftp.start();
		try {
			ServerAccessManage engine = new ServerAccessManage(preferences(""));
			// A directory path with its separator; board-db matches the listed board-db-2.zip, and
			// its bytes are saved under the name board-db.
			String destination = dir.toString() + File.separator;

			assertTrue(engine.openFtpConnexion("127.0.0.1", support()));
			assertFalse(engine.readFtpFile("absent", destination, support()));
			assertTrue(engine.closeFtpConnexion());

			assertTrue(engine.openFtpConnexion("127.0.0.1", support()));
			assertTrue(engine.readFtpFile("board-db", destination, support()));
			assertArrayEquals(content, Files.readAllBytes(dir.resolve("board-db")));
			assertTrue(engine.closeFtpConnexion());
			// Closing a connection that is already closed returns false.
			assertFalse(engine.closeFtpConnexion());
		} finally {
			ftp.stop();
		}
	}

	@Test
	void bufferSizeComesFromTheSystemProperty() throws Exception {
		// The buffer size is read when the engine is built, so the property is cleared at once and
		// other tests keep the default.
		System.setProperty("MX_UPDATER_BUFFER_SIZE", "1");
		ServerAccessManage engine;
		try {
			engine = new ServerAccessManage(preferences(""));
		} finally {
			System.clearProperty("MX_UPDATER_BUFFER_SIZE");
		}
		AtomicInteger reads = new AtomicInteger();
		PropertyChangeSupport support = support();
		// Counts the progress texts the engine sends; 300000 bytes read at most 1024 at a time
		// need at least 292 reads.
		support.addPropertyChangeListener("Dialog_SetProgressText", event -> reads.incrementAndGet());

		assertEquals(10, engine.readHttpFile(base + "/file", dir.resolve("small.bin").toString(), DATA.length, support));
		// each read of at most 1 KB reports its progress
		assertTrue(reads.get() >= DATA.length / 1024, "reads: " + reads.get());
	}
}
