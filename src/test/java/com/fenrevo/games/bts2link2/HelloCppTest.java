/*
 * Robolectric tests that launch HelloCpp afresh before each test, drive it through its static
 * entry points as the native game would, and read the outcome from the activity's views,
 * Robolectric's shadows of dialogs and started intents, and the stub ads and sign-in objects. Work
 * posted to the main looper, such as the ads stub's load failures, only runs when a test calls
 * idle().
 */
package com.fenrevo.games.bts2link2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
public class HelloCppTest {
	private ActivityController<HelloCpp> controller;
	private HelloCpp activity;

	@Before
	public void launch() {
		// Zeroed before setup(), because the start-up interstitial load already counts its
		// failures; the 2 asserted later assumes a count that began at 0.
		HelloCpp.failedAdCount = 0;
		controller = Robolectric.buildActivity(HelloCpp.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Drains the main looper's queue so that posted callbacks have run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void startShowsSurfaceAndBannerAndBannerFollowsCallsAndLifecycle() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertSame(activity.bannerAd, content.getChildAt(1));
		Point display = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(display);
		assertEquals(display.x, activity.bannerAd.getLayoutParams().width);
		assertTrue(new File("/sdcard/Android/data/com.example.games.bts2link2/").isDirectory());
		assertTrue(HelloCpp.getIsPassTime());

		HelloCpp.nativeHideBanner();
		assertEquals(View.GONE, activity.bannerAd.getVisibility());
		HelloCpp.nativeShowBanner();
		assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
		controller.pause();
		// The AdView stub keeps its pause and destroy state in private fields with no getters, so
		// these are read by reflection.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.bannerAd, "paused"));
		controller.resume();
		assertFalse(ReflectionHelpers.<Boolean>getField(activity.bannerAd, "paused"));
		controller.pause().stop().destroy();
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.bannerAd, "destroyed"));
	}

	private static int failedCountAfterAdsFrom(int count) {
		HelloCpp.failedAdCount = count;
		HelloCpp.nativeAds();
		idle();
		return HelloCpp.failedAdCount;
	}

	@Test
	public void failedInterstitialLoadsAreRetriedOnlyAtSetCountsAndClosingResets() {
		// The first load at start failed and was retried once.
		assertEquals(2, HelloCpp.failedAdCount);
		// From retried - 1 the failing load brings the count to a retry value, which loads once
		// more and fails again: from 99 the count goes to 100, then to 101.
		for (int retried : new int[] {1, 100, 200, 300, 400, 500}) {
			assertEquals("retried at " + retried, retried + 1, failedCountAfterAdsFrom(retried - 1));
		}
		// From 149 the one failure makes 150, which is not a retry value, so nothing more loads;
		// from 500 the count stops at 501, and from 501 nothing is counted at all.
		assertEquals(150, failedCountAfterAdsFrom(149));
		assertEquals(501, failedCountAfterAdsFrom(500));
		assertEquals(501, failedCountAfterAdsFrom(501));

		// c() is the stub's closed-ad callback; the expected 2 matches a reset count followed by a
		// fresh load that fails and is retried once.
		ReflectionHelpers.<AdListener>getField(activity.interstitialAd, "listener").c();
		idle();
		assertEquals(2, HelloCpp.failedAdCount);
	}

	@Test
	public void signInScoreAndLeaderboards() {
		HelloCpp.submitScore("board", 7);
		assertEquals(activity.getString(R.string.goog_score).replace("{score}", "7").replace("{leaderboardID}", "board"),
				latestAlertMessage());
		assertFalse(latestAlertMessage().contains("{"));
		HelloCpp.showLeaderboard("board");
		assertEquals(activity.getString(R.string.goog_leaderboard).replace("{leaderboardID}", "board"),
				latestAlertMessage());
		HelloCpp.showLeaderboards();
		assertEquals(activity.getString(R.string.goog_signed_out), latestAlertMessage());

		HelloCpp.nativeSetGPlus();
		// With no account on the stub client, connecting leaves the player signed out.
		assertFalse(HelloCpp.nativeGetGPlus());
		activity.getGoogleApiClient().addTestAccount();
		ShadowActivity shadow = shadowOf(activity);
		HelloCpp.nativeScore(7);
		assertTrue(HelloCpp.nativeGetGPlus());
		// While signed out, the score call only signs in and opens no screen.
		assertEquals(null, shadow.getNextStartedActivityForResult());

		HelloCpp.nativeScore(-1);
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		// A score of -1 opens the high-score board with request code 10002 and no score extra,
		// since nothing has been submitted yet.
		assertEquals(10002, screen.requestCode);
		assertEquals(HelloCpp.LEADERBOARD_ID_HIGH_SCORE, screen.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		assertFalse(screen.intent.hasExtra(Games.Leaderboards.EXTRA_SCORE));
		HelloCpp.nativeScore(42);
		// 42 is submitted before the screen opens, so the stub's best score rides on the Intent.
		assertEquals(42L, shadow.getNextStartedActivityForResult().intent.getLongExtra(Games.Leaderboards.EXTRA_SCORE, 0));
		HelloCpp.showLeaderboards();
		assertEquals(10001, shadow.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void rateMoreShareAndAlert() throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		HelloCpp.nativeRate();
		assertEquals("market://details?id=com.example.games.bts2link2", shadow.getNextStartedActivity().getDataString());
		HelloCpp.nativeMore();
		Intent more = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().contains("store/search"));
		HelloCpp.nativeShare();
		// Share starts a chooser, and the text Intent is the one wrapped inside it.
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.example.games.bts2link2"));

		HelloCpp.displayAlert("Level cleared");
		assertEquals("Level cleared", latestAlertMessage());
		assertEquals(activity.getString(android.R.string.ok),
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		// The game's own thread calls it too.
		Throwable[] thrown = new Throwable[1];
		// displayAlert must also work when called off the main thread; any throwable is kept and
		// checked after join() and idle().
		Thread gameThread = new Thread(() -> {
			try { HelloCpp.displayAlert("Game over"); } catch (Throwable t) { thrown[0] = t; }
		});
		gameThread.start();
		gameThread.join();
		idle();
		assertNull(thrown[0]);
		assertEquals("Game over", latestAlertMessage());
	}
}
