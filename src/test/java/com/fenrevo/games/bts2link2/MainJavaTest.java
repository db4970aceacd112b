/*
 * Robolectric tests of MainJava, each launched afresh with the static failedAdCount zeroed first,
 * because that counter outlives the activity and the start-up interstitial load already adds to
 * it. Each test calls the static native* and leaderboard entry points as the game would, then
 * checks the effect through the window and views, Robolectric's shadows of dialogs, started
 * activities and permission requests, and the stub ads, games and sign-in classes. Main-looper
 * work, such as the ad stub's failure callbacks and dialog button handlers, runs only when a test
 * calls idle().
 */
package com.fenrevo.games.bts2link2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.games.Games;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainJavaTest {
	/**
	 * The id that MainJava's high-score leaderboard screen is expected to carry, compared only as
	 * an opaque string.
	 */
	private static final String LEADERBOARD = "CgkIrYKllfgYEAIQAA";

	private ActivityController<MainJava> controller;
	private MainJava activity;

	@Before
	public void launch() {
		MainJava.failedAdCount = 0;
		controller = Robolectric.buildActivity(MainJava.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void start() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertSame(activity.adView, content.getChildAt(1));
		Point display = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(display);
		assertEquals(display.x, activity.adView.getLayoutParams().width);
		// The first interstitial load failed and was retried once.
		assertEquals(2, MainJava.failedAdCount);
		assertTrue(MainJava.getIsPassTime());
		// Start-up also made the storage folder, and its path ends in this package's data folder
		// under Android/data.
		assertTrue(new File(MainJava.nativeGetSdFolder()).isDirectory());
		assertTrue(MainJava.nativeGetSdFolder().endsWith("/Android/data/com.fenrevo.games.bts2link2"));
	}

	@Test
	public void bannerFollowsNativeCallsAndLifecycle() {
		MainJava.nativeHideBanner();
		assertEquals(View.GONE, activity.adView.getVisibility());
		MainJava.nativeShowBanner();
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		controller.pause();
		// The AdView stub keeps its pause and destroy state in private fields with no getters, so
		// these are read by reflection.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.adView, "paused"));
		controller.resume();
		assertFalse(ReflectionHelpers.<Boolean>getField(activity.adView, "paused"));
		controller.pause().stop().destroy();
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.adView, "destroyed"));
	}

	/**
	 * Sets the count, calls nativeAds, idles so the stub's posted failure runs, and returns the
	 * count after it.
	 */
	private static int failedCountAfterAdsFrom(int count) {
		MainJava.failedAdCount = count;
		MainJava.nativeAds();
		idle();
		return MainJava.failedAdCount;
	}

	@Test
	public void failedInterstitialLoadsAreRetriedOnlyAtSetCounts() {
		// From retried - 1 the failing load brings the count to a retry value, which loads once
		// more and fails again: from 99 the count goes to 100, then to 101.
		for (int retried : new int[] {1, 100, 200, 300, 400, 500}) {
			assertEquals("retried at " + retried, retried + 1, failedCountAfterAdsFrom(retried - 1));
		}
		// 149 fails once to 150, which is not a retry value; 500 stops at 501, and 501 is not
		// counted at all.
		assertEquals(150, failedCountAfterAdsFrom(149));
		assertEquals(501, failedCountAfterAdsFrom(500));
		assertEquals(501, failedCountAfterAdsFrom(501));
	}

	@Test
	public void closedInterstitialResetsTheCountAndLoadsTheNext() {
		// The count is set high to show that closing resets it whatever its value; c() is the
		// stub's closed-ad callback, and 2 then matches a fresh load that fails at 1 and is
		// retried once.
		MainJava.failedAdCount = 300;
		ReflectionHelpers.<AdListener>getField(activity.interstitialAd, "listener").c();
		idle();
		assertEquals(2, MainJava.failedAdCount);
	}

	@Test
	public void signInNeedsAnAccount() {
		assertFalse(MainJava.nativeGetGPlus());
		MainJava.nativeSetGPlus();
		// With no account on the stub client, connect() leaves the player signed out.
		assertFalse(MainJava.nativeGetGPlus());
		activity.getApiClient().addTestAccount();
		// Sign-in is tried again after the account is added, because the stub reads the account
		// only when connecting.
		MainJava.nativeSetGPlus();
		assertTrue(MainJava.nativeGetGPlus());
	}

	@Test
	public void scoreSignedOutOnlySignsInThenSubmitsAndOpensLeaderboards() {
		ShadowActivity shadow = shadowOf(activity);
		activity.getApiClient().addTestAccount();
		// While signed out, the score call only signs in and starts no screen.
		MainJava.nativeScore(7);
		assertTrue(MainJava.nativeGetGPlus());
		assertEquals(null, shadow.getNextStartedActivityForResult());

		// -1 opens the high-score board without submitting; nothing has been submitted yet, so the
		// stub puts no score extra on it.
		MainJava.nativeScore(-1);
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		assertEquals(10002, screen.requestCode);
		assertEquals(LEADERBOARD, screen.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		assertFalse(screen.intent.hasExtra(Games.Leaderboards.EXTRA_SCORE));

		// 42 is submitted before the board opens, and the stub puts its best score, 42, on the
		// Intent.
		MainJava.nativeScore(42);
		screen = shadow.getNextStartedActivityForResult();
		assertEquals(10002, screen.requestCode);
		assertEquals(42L, screen.intent.getLongExtra(Games.Leaderboards.EXTRA_SCORE, 0));

		MainJava.showLeaderboards();
		screen = shadow.getNextStartedActivityForResult();
		assertEquals(10001, screen.requestCode);
		assertEquals(Games.Leaderboards.ACTION_SHOW_ALL_LEADERBOARDS, screen.intent.getAction());
	}

	@Test
	public void signedOutLeaderboardCallsShowAlerts() {
		// While signed out, each call shows a no_connection alert with its placeholders filled,
		// and no screen is started.
		MainJava.submitScore("board", 7);
		assertEquals(activity.getString(R.string.no_connection_score).replace("{score}", "7")
				.replace("{leaderboardID}", "board"), latestAlertMessage());
		assertFalse(latestAlertMessage().contains("{"));
		MainJava.showLeaderboard("board");
		assertEquals(activity.getString(R.string.no_connection_leaderboard_xml).replace("{leaderboardID}", "board"),
				latestAlertMessage());
		MainJava.showLeaderboards();
		assertEquals(activity.getString(R.string.no_connection_leaderboard), latestAlertMessage());
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void displayAlertShowsTheTextWithOk() throws InterruptedException {
		MainJava.displayAlert("Level cleared");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Level cleared", latestAlertMessage());
		assertEquals(activity.getString(android.R.string.ok), alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		// The game's own thread calls it too.
		Throwable[] thrown = new Throwable[1];
		// displayAlert must also work when called off the main thread; any throwable is kept and
		// checked after join() and idle().
		Thread gameThread = new Thread(() -> {
			try { MainJava.displayAlert("Game over"); } catch (Throwable t) { thrown[0] = t; }
		});
		gameThread.start();
		gameThread.join();
		idle();
		assertNull(thrown[0]);
		assertEquals("Game over", latestAlertMessage());
	}

	@Test
	public void rateMoreAndShareStartTheirIntents() {
		ShadowActivity shadow = shadowOf(activity);
		MainJava.nativeRate();
		Intent rate = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.fenrevo.games.bts2link2", rate.getDataString());
		MainJava.nativeMore();
		Intent more = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().contains("store/search"));
		MainJava.nativeShare();
		// Share starts a chooser, and the text Intent is the one wrapped inside it.
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.fenrevo.games.bts2link2"));
	}

	@Test
	public void createStorageMakesTheDataFolder() {
		File folder = new File(MainJava.nativeGetSdFolder());
		// The folder is removed first, and nativeCreateStorage is then expected to make it again.
		folder.delete();
		MainJava.nativeCreateStorage();
		assertTrue(folder.isDirectory());
	}

	@Test
	public void storagePermissionFlow() {
		// Robolectric's package manager grants the app's own permissions.
		assertTrue(MainJava.nativeGetStoragePermisson());

		MainJava.nativeShowStoragePermissionWarning();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.storage_permission_warning_title), shadowOf(warning).getTitle());
		// The flag is false while the warning is up and true once its negative button is clicked
		// and idle() has run the handler.
		assertFalse(MainJava.nativeGetNextStorageWarning());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(MainJava.nativeGetNextStorageWarning());

		MainJava.nativeShowStoragePermissionRequest();
		// The request uses code 600, and a granted result sets the next-request flag.
		assertEquals(600, shadowOf(activity).getLastRequestedPermission().requestCode);
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		activity.onRequestPermissionsResult(600, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(MainJava.nativeGetNextStorageRequest());

		// A denial and an empty result array, which Android gives when a request is cancelled,
		// must each open a new exit dialog rather than leave the earlier one latest.
		for (int[] refused : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			activity.onRequestPermissionsResult(600, permissions, refused);
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(before, exit);
			assertEquals(activity.getString(R.string.storage_permission_exit_title), shadowOf(exit).getTitle());
		}
	}
}
