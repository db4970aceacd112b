package com.fenrevo.games.bts2link2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
		assertTrue(new File(MainJava.nativeGetSdFolder()).isDirectory());
		assertTrue(MainJava.nativeGetSdFolder().endsWith("/Android/data/com.fenrevo.games.bts2link2"));
	}
}
