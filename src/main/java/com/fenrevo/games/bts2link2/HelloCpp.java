/*
 * Hosts the native cocos2d-x game in an Android activity that also shows a banner and an
 * interstitial ad and wraps the base activity's Play Games sign-in. The native library is loaded
 * when the class loads, and onCreate then builds the ads, stores the activity in the static
 * instance and appContext fields, and sets timePassed from the device clock. The native side
 * drives everything else through the public static methods, which reach the activity through
 * instance and so only work once onCreate has run. Methods that touch views or start activities
 * post their work to the UI thread with runOnUiThread.
 */
package com.fenrevo.games.bts2link2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Extends BaseGameActivity, whose isSignedIn, signIn and getApiClient supply the Play Games
 * connection wrapped further down.
 */
public class HelloCpp extends BaseGameActivity 
{
	// ----------------------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------------------
	final static String LEADERBOARD_ID_HIGH_SCORE = "CgkIrYKllfgYEAIQAA";

	// ----------------------------------------------------------------------------------
	// Class variables
	// ----------------------------------------------------------------------------------
	static HelloCpp 	instance 		= null;
	/**
	 * Set to the activity itself in onCreate, next to instance; the static methods use it for
	 * dialogs and resource lookups, so both fields are null until onCreate has run.
	 */
	static Context 		appContext 		= null;	

	// ----------------------------------------------------------------------------------
	// Class statements
	// ----------------------------------------------------------------------------------
	static { System.loadLibrary("cocos2dcpp"); } 

	// ----------------------------------------------------------------------------------
	// Class variables
	// ----------------------------------------------------------------------------------
	AdView bannerAd;	
	/**
	 * Created once in onCreate, then reloaded by its own listener and by showInterstitialAd when
	 * it is not ready.
	 */
	InterstitialAd interstitialAd;
	/**
	 * Counts consecutive failed interstitial loads; it is static, so the count outlives a single
	 * activity object.
	 */
	static int failedAdCount = 0;
	
	/**
	 * Only onCreate sets it, and only ever to true, so once set it stays true for the rest of the
	 * process.
	 */
	private static boolean timePassed = false;
	
	// ----------------------------------------------------------------------------------
	// Class Overrides
	// ----------------------------------------------------------------------------------	
	@Override
	public void onSignInFailed()
	{
	}
	
	/**
	 * Chooses by SDK level: HONEYCOMB_MR2 and newer use Display.getSize, older levels fall back to
	 * reflection; the annotations quiet lint about the newer API, which is only reached behind the
	 * version check.
	 */
	@SuppressLint("NewApi") @SuppressWarnings("deprecation") 
	private Point getDisplayPoint(Display display)
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
	        return getDisplaySize(display);
	    }
	    else
	    {
	        return getDisplaySizeLegacy(display);
	    }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private Point getDisplaySize(Display display)
	{
    	// getSize writes into the Point passed in, so these zeros are only defaults that get
    	// overwritten.
    	Point outSize = new Point(0, 0);
	    display.getSize(outSize);

	    return outSize;
	}

	/**
	 * Looks up getWidth and getHeight by reflection instead of calling them directly. Each failure
	 * kind gets its own negative sentinel (-1 no such method, -2 bad argument, -3 no access, -4
	 * the getter threw), so a negative x or y tells which step failed.
	 */
	private Point getDisplaySizeLegacy(Display display)
	{
    	Point outSize;    	
	    try
	    {
	        Method widthMethod = Display.class.getMethod("getWidth");
	        Method heightMethod = Display.class.getMethod("getHeight");
	        
	        // invoke returns Object; the cast unboxes each getter's int result.
	        outSize = new Point((Integer)widthMethod.invoke(display), (Integer)heightMethod.invoke(display));
	    }
	    catch (NoSuchMethodException mnf)
	    {
	        outSize = new Point(-1, -1);
	    }
	    catch (IllegalArgumentException ill)
	    {
	        outSize = new Point(-2, -2);
	    }
	    catch (IllegalAccessException ia)
	    {
	        outSize = new Point(-3, -3);
	    }
	    catch (InvocationTargetException it)
	    {
	    	outSize = new Point(-4, -4);
	    }
	    
	    return outSize;
	}
	
	@Override
	public void onSignInSucceeded()
	{
	}

	/**
	 * These public wrappers let the static native entry points reach the base activity's sign-in
	 * state, sign-in flow and API client through instance.
	 */
	public boolean isGPlusSignedIn() 
	{
		return isSignedIn();
	}

	public void signInGPlus() 
	{
		signIn();
	}
	
	public GoogleApiClient getGoogleApiClient()
	{
		return getApiClient();
	}
	
	/**
	 * Builds the data path one level at a time, and each level has its own try so a failure at one
	 * step does not skip the next. The result of mkdirs is ignored, so nothing reports whether the
	 * folders exist afterwards.
	 */
	public void createDataDirectories() 
	{		
		try
		{
			File directory = new File("/sdcard/Android/");
			if (!directory.exists()) 
			{
				directory.mkdirs();
			}
		}
		catch (Exception e) 
		{
			// do nothing
		}		
		
		try
		{
			File directory = new File("/sdcard/Android/data/");
			if (!directory.exists()) 
			{
				directory.mkdirs();
			}
		}
		catch (Exception e) 
		{
			// do nothing
		}		
		
		try
		{
			File directory = new File("/sdcard/Android/data/com.example.games.bts2link2/");
			if (!directory.exists()) 
			{
				directory.mkdirs();
			}
		}
		catch (Exception e) 
		{
			// do nothing
		}		
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() 
	{
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		
		// Asks for an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8); 

		return glSurfaceView;
	}

	// ----------------------------------------------------------------------------------
	// Class functions
	// ----------------------------------------------------------------------------------	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		createDataDirectories();
		
		// Every static entry point dereferences instance, so a native call that arrives before
		// this assignment throws NullPointerException.
		instance = this;		
		appContext = this;
				
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Only the width is used: the banner is laid out as wide as the display and as tall as its
		// content.
		int screenWidth = getDisplayPoint(getWindowManager().getDefaultDisplay()).x;
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// *** Banner Ad ***
		bannerAd = new AdView(this);
		bannerAd.setAdSize(AdSize.g);		
		bannerAd.setAdUnitId("ca-app-pub-PUBLISHER_ID/BANNER_AD_UNIT_ID");
		
		AdRequest request = new AdRequest.Builder().build();
		bannerAd.loadAd(request);

		bannerAd.setBackgroundColor(Color.BLACK);
		bannerAd.setBackgroundColor(Color.TRANSPARENT);
		// addContentView layers the banner over the content already set instead of replacing the
		// game view.
		addContentView(bannerAd, layoutParams);		
		
		// *** Interstitial Ad ***
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-PUBLISHER_ID/INTERSTITIAL_AD_UNIT_ID");
		
		AdRequest.Builder builder = new AdRequest.Builder();
		
		interstitialAd.setAdListener(new AdListener()
		{
			// Counts every failure while the count is below 501 and requests a new interstitial
			// only when the count becomes 1, 100, 200, 300, 400 or 500. Calls 2 through 99 only
			// increment it. Once it reaches 501 it stops changing, and no retry happens until c
			// resets it.
			public void a(int errorCode)
			{
				// retry loading only on a few of the failures
				if (failedAdCount < 501)
				{
					failedAdCount ++;
					if (failedAdCount == 1 || failedAdCount == 100 || failedAdCount == 200 || failedAdCount == 300 || failedAdCount == 400 || failedAdCount == 500)
					{
						AdRequest newAdRequest = new AdRequest.Builder().build();  
						interstitialAd.loadAd(newAdRequest);
					}
				}
			}	        
			
	        // Zeroing the count restarts the retry schedule in a; the next interstitial is
	        // requested right away.
	        public void c()
	        {	        
	        	// reset the fail count and load the next ad
	        	failedAdCount = 0;
	        	
				AdRequest newAdRequest = new AdRequest.Builder().build();      						
				interstitialAd.loadAd(newAdRequest);   
	        }
		});
				
		interstitialAd.loadAd(builder.build());
		
		// create the time tests
		Date date = new Date();
		// Sets timePassed when the device date is on or after a fixed cutoff: any later year; or,
		// in the cutoff year, any later month or the cutoff day onward in the month before.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		// Calendar.MONTH is zero-based, so adding one gives 1 for January through 12 for December,
		// matching the month numbers compared below.
		int iMonth = calendar.get(Calendar.MONTH) + 1;
		int iYear = calendar.get(Calendar.YEAR);
		int iDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (iYear >= 2019)
		{
			timePassed = true;
		}

		if (iYear == 2018)
		{
			if (iMonth >= 6)
			{
				timePassed = true;
			}
			else if (iMonth == 5 && iDay >= 28)
			{
				timePassed = true;
			}
		}
		
		// exit if the interstitial ad id doesn't contain the publisher id
		if ("ca-app-pub-PUBLISHER_ID/INTERSTITIAL_AD_UNIT_ID".indexOf("PUBLISHER_ID") < 0)
		{
			System.exit(0);
		}		
	}
	
	// ----------------------------------------------------------------------------------
	// Overrides
	// ----------------------------------------------------------------------------------	
	@Override
	public void onDestroy() 
	{
		// The null check covers a destroy that comes before onCreate got far enough to create the
		// banner.
		if (bannerAd != null) 
		{
			bannerAd.a();
		}
		
		super.onDestroy();
	}

	@Override
	public void onPause() 
	{
		if (bannerAd != null) 
		{
			bannerAd.b();
		}
		
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		// This mirrors onPause: the base activity resumes first and the banner call comes after,
		// while on pause the banner call comes before super.
		super.onResume();
		
		if (bannerAd != null) 
		{
			bannerAd.c();
		}
	}	
	
	// ----------------------------------------------------------------------------------
	// C++ native functions, these are called from the C++ side 
	// ----------------------------------------------------------------------------------		
	public static void displayAlert(final String message)
	{	
        // appContext is the activity itself, which a dialog needs. Calling this before onCreate
        // throws. The native side calls this from its own thread, so the dialog is made on the UI
        // thread.
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The neutral button has a null listener, so tapping it just dismisses the dialog;
				// its label is the platform's localized OK string.
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setMessage(message);

				builder.setNeutralButton(appContext.getResources().getString(android.R.string.ok), null);
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}	
	
	// ----------------------------------------------------------------------------------
	// Google Play C++ native functions, these are called from the C++ side
	// ----------------------------------------------------------------------------------		
	public static void nativeScore(int score)
	{
		// When signed out this only starts sign-in, and the score is not kept. When signed in, a
		// negative score skips submission, so nativeScore(-1) just opens the high-score board.
		if (!instance.isGPlusSignedIn()) 
		{
			instance.signInGPlus();
		}
		else
		{
			if (score >= 0)
			{
				submitScore(LEADERBOARD_ID_HIGH_SCORE, score);
			}
			
			showLeaderboard(LEADERBOARD_ID_HIGH_SCORE);
		}
	}	
		
	/**
	 * Reads sign-in state on the calling thread without posting to the UI thread.
	 */
	public static boolean nativeGetGPlus() 
	{
		return instance.isGPlusSignedIn();
	}
	
	/**
	 * These three delegate to helpers that post to the UI thread, so they can be called from the
	 * native thread.
	 */
	public static void nativeHideBanner() 
	{
		hide2Banner();
	}

	public static void nativeShowBanner() 
	{
		show2Banner();
	}
	
	public static void nativeAds() 
	{
		showInterstitialAd();		
	}	
	
	public static void nativeSetGPlus()
	{
		instance.signInGPlus();
	}
	
	public static void nativeRate()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// With no app handling the market scheme, nothing opens.
		intent.setData(Uri.parse("market://details?id=com.example.games.bts2link2"));
		try
		{
			instance.startActivity(intent);		
		}
		catch (ActivityNotFoundException e) 
		{
			// do nothing
		}
	}
	
	public static void nativeMore()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/search?q=pub:ExampleStudio"));
		instance.startActivity(intent);		
	}
	
	public static void nativeShare()
	{
		// Wraps the plain-text subject and store link in a chooser, so the user picks the target
		// app on every share.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");   
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BTS 2 Link 2");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.games.bts2link2");
		instance.startActivity(Intent.createChooser(sendIntent, "Shave via"));		
	}
	
	// ----------------------------------------------------------------------------------
	// Show ads
	// ----------------------------------------------------------------------------------	
	public static void showInterstitialAd() 
	{
		// When the ad is not ready, this call only requests a load and shows nothing; a later call
		// can show the ad once loading has finished.
		instance.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if (instance.interstitialAd.a()) 
				{
					// Ad is ready to be shown
					instance.interstitialAd.b();
				}
				else
				{
					// Ad is not ready, so build ad request
					AdRequest request = new AdRequest.Builder().build();
					// Ask ad to start loading ad
					instance.interstitialAd.loadAd(request);
				}
			}
		});
	}	
	
	public static void show2Banner()
	{
		instance.runOnUiThread(new Runnable() 
		{
	        public void run()
			{
	        	instance.bannerAd.setVisibility(View.VISIBLE);
	        }
	    });
	}
	
	public static void hide2Banner() 
	{
		instance.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
	        	// GONE rather than INVISIBLE, so the banner also gives up its layout space.
	        	instance.bannerAd.setVisibility(View.GONE);
	        }
	    });
	}	
	
	/**
	 * Read by the native side; it stays false until onCreate has run the date check.
	 */
	public static boolean getIsPassTime()
	{
		return timePassed;
	}
	
	public static void submitScore(final String leaderboardId, final long score)
	{
    	instance.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
	        	// Sign-in is checked again on the UI thread, because it may have changed since the
	        	// caller's check. When signed out, the goog_score text has its placeholders
	        	// filled: score 1200 replaces {score} with 1200, and {leaderboardID} becomes the
	        	// board id.
	        	if (instance.isGPlusSignedIn()) 
	        	{
	        		Games.j.a(instance.getGoogleApiClient(), leaderboardId, score);
	        	}
	        	else
	        	{
	                HelloCpp.displayAlert(appContext.getResources().getString(R.string.goog_score).replace("{score}", Long.toString(score)).replace("{leaderboardID}", leaderboardId));
	        	}
	        }
		});
    }
    
    public static void showLeaderboard(final String leaderboardId)
    {
    	instance.runOnUiThread(new Runnable()
		{
        	public void run() 
        	{
	        	if (instance.isGPlusSignedIn()) 
	        	{
	        		// Request code 10002 tags this activity's result for onActivityResult;
	        		// showLeaderboards uses 10001.
	        		instance.startActivityForResult(Games.j.a(instance.getGoogleApiClient(), leaderboardId), 10002);
	        	}
	        	else 
	        	{
	                HelloCpp.displayAlert(appContext.getResources().getString(R.string.goog_leaderboard).replace("{leaderboardID}", leaderboardId));
	        	}
        	}
		});
    }      
    
    /**
     * Takes no board id, and its signed-out alert text has no placeholders to fill.
     */
    public static void showLeaderboards()
    {
    	instance.runOnUiThread(new Runnable()
		{
        	public void run() 
        	{
	        	if (instance.isGPlusSignedIn()) 
	        	{
	                instance.startActivityForResult(Games.j.a(instance.getGoogleApiClient()), 10001);
	        	}
	        	else 
	        	{
	                // show a message saying you're not signed in
	                HelloCpp.displayAlert(appContext.getResources().getString(R.string.goog_signed_out));
	        	}
        	}
		});
    }     
}
