/*
 * Exercises MainActivity and PlayerActivity on a Robolectric device, with all plain HTTP from the
 * JVM routed through one LectureServer process started for the whole class. The launch helpers set
 * mobile connectivity and a line number before building MainActivity. The scanned and player
 * helpers chain a scan link, a faked scanner result and the player activity, then waitFor pumps
 * the main looper while the player's request completes. The shared state is the server process and
 * its port, kept in system properties that one test briefly overrides. Tests assert on the
 * WebView's last URL, dialogs, toasts, started intents and finishing state.
 */
package com.galnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The app's behaviour on a Robolectric phone; the player's against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Tests compare whole URLs against this address with the expected query appended.
	 */
	private static final String PAGE = "http://lecture.example.com/smart/smart_main.asp";
	/**
	 * Set once in startServer and destroyed in stopServer, so every test in the class shares one
	 * server.
	 */
	private static Process server;
	private static String serverPort;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs LectureServer through the current JDK's java launcher, which compiles and runs a
		// single source file; port 0 lets the server pick any free port.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LectureServer.java", "0").start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		serverPort = line.substring(line.lastIndexOf(':') + 1);
		// Routes plain HTTP from this JVM, the app's requests included, to the loopback server
		// whatever host a URL names; the server chooses its answer by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", serverPort);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		// Cleared so later test classes in the same JVM don't send HTTP to a dead port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Device state must be set before the activity is built, because the tests expect it to be
	 * read during startup; false gives a mobile network that is disconnected.
	 */
	private static MainActivity launch(boolean network) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(network ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, network));
		// Expected, Base64- and URL-encoded, as userNumber in the main page URL.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
		return start();
	}

	/**
	 * Runs setup, i.e. create, start and resume, without touching device state, so a test can
	 * change that state first.
	 */
	private static MainActivity start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private static WebView web(Activity main) {
		return main.findViewById(R.id.smartWebView);
	}

	private static WebViewClient client(Activity main) {
		return shadowOf(web(main)).getWebViewClient();
	}

	/**
	 * Idling the main looper afterwards runs work the button posts, such as finishing or starting
	 * an activity, before the caller asserts.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * String.valueOf turns a null title into "null" instead of throwing.
	 */
	private static String latestDialogTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * Feeds a fake barcode result back as if the scanner opened by the scan link had returned;
	 * gives the activity that result starts, or null when it starts none.
	 */
	private static Intent scanned(MainActivity main, int resultCode, String contents) {
		client(main).shouldOverrideUrlLoading(web(main), "m2mscan38cn://scan");
		// Takes the scanner intent off the queue so the final call sees only what the result
		// starts.
		Intent scan = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(scan, resultCode, new Intent().putExtra("SCAN_RESULT", contents));
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Polls at most 200 times with 50 ms sleeps, about ten seconds, idling the main looper each
	 * time so background callbacks are delivered; on timeout it returns quietly and the caller's
	 * assertions fail instead.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the player as the app opens it from a QR result, once the lecture server has answered
	private static ActivityController<PlayerActivity> player(String contents) throws InterruptedException {
		// launch(true) starts a fresh MainActivity with a connected network, and the intent its
		// scan result starts becomes the player's starting intent.
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, scanned(launch(true), Activity.RESULT_OK, contents)).setup();
		VideoView video = player.get().findViewById(R.id.videoView);
		// Stops once the player is finishing, has a video address, or its latest alert dialog is
		// not a ProgressDialog, such as an error dialog; a null latest dialog also counts, so the
		// wait ends at once if none was ever shown.
		waitFor(() -> player.get().isFinishing() || shadowOf(video).getVideoURIString() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return player;
	}

	/**
	 * Base64 of the value's default-charset bytes, then URL-encoded: the form the tests expect for
	 * each query value of the main page URL.
	 */
	private static String encoded(String value) {
		return URLEncoder.encode(Base64.getEncoder().encodeToString(value.getBytes()), StandardCharsets.UTF_8);
	}

	@Test
	public void noNetworkShowsDialogWhoseButtonCloses() {
		MainActivity main = launch(false);
		assertEquals("네트워크 연결 오류", latestDialogTitle());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
	}

	@Test
	public void mainPageCarriesLineNumberCourseAndDate() {
		// regDate is seeded in preferences before launch and expected encoded in the URL, while
		// regPeriod, never seeded, stays empty.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserRegInfo", Activity.MODE_PRIVATE).edit().putString("regDate", "20261212").commit();
		WebView web = web(launch(true));
		assertEquals(PAGE + "?userNumber=" + encoded("01012345678") + "&courseID=" + encoded("C001") + "&regPeriod=&regDate=" + encoded("20261212"),
				shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// a Wi-Fi tablet: no mobile radio, no line number
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Removes the mobile network entirely and adds a connected Wi-Fi one, so the device still
		// has a network but no mobile radio.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(null);
		// start() rather than launch() keeps this Wi-Fi state; with no line number, userNumber is
		// expected to be empty.
		assertEquals(PAGE + "?userNumber=&courseID=" + encoded("C001") + "&regPeriod=&regDate=" + encoded("20261212"), shadowOf(web(start())).getLastLoadedUrl());
	}

	@Test
	public void pageLinksLoadScanOrPlay() {
		MainActivity main = launch(true);
		// An ordinary http link is expected to be taken over (true) and loaded into the same
		// WebView.
		assertTrue(client(main).shouldOverrideUrlLoading(web(main), "http://lecture.example.com/smart/notice.asp"));
		assertEquals("http://lecture.example.com/smart/notice.asp", shadowOf(web(main)).getLastLoadedUrl());

		client(main).shouldOverrideUrlLoading(web(main), "m2mscan38cn://scan");
		// peek leaves the started intent queued, so the get on the next line examines the same
		// one.
		assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		// The ids arrive in the form LectureServer.link builds; the player intent is expected to
		// carry them decoded.
		client(main).shouldOverrideUrlLoading(web(main), "m2msmartplayer38cn://play?courseID=QzAwMQ%253D%253D&lectureID=TDAwMg%253D%253D");
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C001", play.getStringExtra("courseID"));
		assertEquals("L002", play.getStringExtra("lectureID"));
	}

	@Test
	public void scanResultOpensPlayerAndCancelOpensNothing() {
		MainActivity main = launch(true);
		Intent play = scanned(main, Activity.RESULT_OK, "courseID=C001&lectureID=L003");
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("C001", play.getStringExtra("courseID"));
		assertEquals("L003", play.getStringExtra("lectureID"));
		// A cancelled scan is expected to start no activity, so scanned returns null.
		assertNull(scanned(main, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void progressFollowsLoadingAndErrorDialogEndsOrRestarts() {
		MainActivity main = launch(true);
		View progress = main.findViewById(R.id.progress);
		// The progress view is expected to follow the WebViewClient callbacks: visible on page
		// start, gone on finish.
		client(main).onPageStarted(web(main), PAGE, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client(main).onPageFinished(web(main), PAGE);
		assertEquals(View.GONE, progress.getVisibility());

		// Each dialog button finishes the activity, so the two buttons are tested on separate
		// launches.
		client(main).onReceivedError(web(main), WebViewClient.ERROR_CONNECT, "refused", PAGE);
		click(AlertDialog.BUTTON_NEGATIVE);	// 재시작
		assertTrue(main.isFinishing());
		// Restart finishes this activity and starts MainActivity again.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main = launch(true);
		client(main).onReceivedError(web(main), WebViewClient.ERROR_CONNECT, "refused", PAGE);
		click(AlertDialog.BUTTON_POSITIVE);	// 종료
		assertTrue(main.isFinishing());
		// End also kills the app's own process, which Robolectric records instead of exiting.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backKeyTwiceWithinTwoSecondsEnds() {
		MainActivity main = launch(true);
		// The first back press only shows the exit hint toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("'뒤로' 버튼을 한번 더 누르면 종료됩니다..", ShadowToast.getTextOfLatestToast());
		// 2100 ms passes the two-second window, so the next press counts as a first press again: a
		// second toast and no finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		// This press comes within two seconds of the previous one, so the activity ends.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void lectureLinkOfServedPagePlaysItsVideo() throws Exception {
		MainActivity main = launch(true);
		// Fetches the page the WebView was given over real HTTP through the proxy; the \A
		// delimiter makes next() return the whole stream.
		String page = new Scanner(new URL(shadowOf(web(main)).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		// Picks the player link whose text is L002; on failure the assertion prints the page.
		Matcher link = Pattern.compile("href=\"(m2msmartplayer38cn://[^\"]*)\">L002<").matcher(page);
		assertTrue(page, link.find());
		client(main).shouldOverrideUrlLoading(web(main), link.group(1));
		// Building the player from the intent the link started sends the ids through the app's own
		// decoding and the server's path lookup.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		VideoView video = player.findViewById(R.id.videoView);
		waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertEquals("http://lecture.example.com/video/C001_L002.mp4", shadowOf(video).getVideoURIString());
	}

	@Test
	public void playerErrorsShowTheirDialogOrToastAndEnd() throws Exception {
		// Expected to give the lecture error dialog; LectureServer answers RESULT_CD 1 for a
		// course and lecture pair it doesn't list.
		PlayerActivity player = player("courseID=C001&lectureID=L009").get();
		assertEquals("강의 오류", latestDialogTitle());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(player.isFinishing());

		// A course that doesn't match is expected to end the player with a toast rather than a
		// dialog.
		assertTrue(player("courseID=C002&lectureID=L001").get().isFinishing());
		assertEquals("해당 과정과 일치하지 않습니다.\n확인 후에 다시 시도해주세요", ShadowToast.getTextOfLatestToast());

		// Empty ids are expected to give the access error dialog; LectureServer answers RESULT_CD
		// 2 when an id is empty.
		player = player("courseID=&lectureID=").get();
		assertEquals("접근 오류", latestDialogTitle());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(player.isFinishing());

		// Binding port 0 and closing the socket at once yields a local port with nothing
		// listening, so the player's request is refused and the network error path runs.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		player = player("courseID=C001&lectureID=L001").get();
		// Restored before the assertions, so later tests reach the server even if one of these
		// fails.
		System.setProperty("http.proxyPort", serverPort);
		assertEquals("네트워크 오류", latestDialogTitle());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(player.isFinishing());
	}

	@Test
	public void playbackStartsPausesResumesAndTakesKeys() throws Exception {
		ActivityController<PlayerActivity> controller = player("courseID=C001&lectureID=L001");
		VideoView video = controller.get().findViewById(R.id.videoView);
		assertEquals("http://lecture.example.com/video/C001_L001.mp4", shadowOf(video).getVideoURIString());
		// The prepared listener is invoked directly, and playback is expected to start from it.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		video.seekTo(3000);
		// Half a second later, the loading dialog is expected to be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Pausing is expected to stop the video and keep its position: after a seek to 0 while
		// paused, resume should return to 3000 and play.
		controller.pause();
		assertFalse(video.isPlaying());
		video.seekTo(0);
		controller.resume();
		assertEquals(3000, video.getCurrentPosition());
		assertTrue(video.isPlaying());

		AudioManager audio = controller.get().getSystemService(AudioManager.class);
		// Volume starts at 5, so one press each way should read 6 and then 5 again.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Back ends the player at once, unlike MainActivity's two-press exit.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		// Ten idle seconds after destroy let any repeating task run or be cancelled; ZERO from
		// getNextScheduledTaskTime means nothing is left queued.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());	// the position check polls no more
	}
}
