/*
 * Hosts a native game engine view inside an Android activity and gives the native side static
 * entry points for ads, the storage folder, the storage permission, sharing and game-service
 * leaderboards. onCreate must run first: it stores the activity in the static instance that the
 * static methods dereference, picks the storage folder, builds the banner and interstitial ads and
 * works out the pass-time flag. Native code drives the permission flow by calling a show method
 * and then polling a boolean getter, whose flag is set by a dialog button or by the permission
 * result. Dialog, banner and game-service work is posted to the UI thread.
 */
package com.fenrevo.games.bts2link2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

public class MainJava extends BaseGameActivity{
	/**
	 * Set in onCreate; it is used as the dialog context in displayAlert and for reading string
	 * resources.
	 */
	static Context appContext;
	static MainJava instance;
	
	/**
	 * Starts true and is overwritten once at the end of onCreate; it is not re-read after the user
	 * grants the permission, so a later grant shows up only through nextStorageRequest.
	 */
	private boolean storagePermissionGranted=true;
	/**
	 * Set to true by the warning dialog's button; nothing in this class sets it back to false.
	 */
	boolean nextStorageWarning=false;
	private boolean nextStorageRequest=false;
	
	InterstitialAd interstitialAd;
	AdView                    adView;
    /**
     * Static count of consecutive interstitial load failures, kept across activity instances; the
     * listener's c() resets it to zero.
     */
    static int failedAdCount=0;
    /**
     * Empty until createStorage runs, so nativeGetSdFolder returns an empty string before then.
     */
    private static String sdFolder="";
    /**
     * Computed once in onCreate from the device clock and never cleared in this class.
     */
    static private boolean passTimeReached=false;
	
	@SuppressWarnings("deprecation")
	private Point getDisplaySize(final Display display) {
	    // API 13 and above reads the size directly with Display.getSize; older devices use the
	    // reflective fallback.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getDisplaySizeApi13(display) : getDisplaySizeLegacy(display);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private Point getDisplaySizeApi13(final Display display) {
	    final Point screen = new Point(0, 0);
	    display.getSize(screen);
	    return screen;
	}
	
	private Point getDisplaySizeLegacy(final Display display) {
	    try {
	        // Looks up getWidth and getHeight by reflection, so these methods are not linked
	        // directly and the class still loads without them.
	        final Method widthMethod = Display.class.getMethod("getWidth");
	        final Method heightMethod = Display.class.getMethod("getHeight");
	
	        return new Point((Integer) widthMethod.invoke(display),
	                (Integer) heightMethod.invoke(display));
	
	    } catch (final NoSuchMethodException nsme) {
	        // Each failure returns a different negative point: -1 method missing, -2 bad argument,
	        // -3 no access, -4 the call itself threw.
	        return new Point(-1, -1);
	
	    } catch (final IllegalArgumentException iae) {
	        return new Point(-2, -2);
	
	    } catch (final IllegalAccessException iae) {
	        return new Point(-3, -3);
	
	    } catch (final InvocationTargetException ite) {
	        return new Point(-4, -4);
	    }
	}
	
	public static void displayAlert(final String alertText){
	    // The native side calls this from its own thread, so the dialog is made on the UI thread.
	    MainJava.instance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            AlertDialog.Builder builder = new AlertDialog.Builder(MainJava.appContext);
	            builder.setMessage(alertText);
	            builder.setNeutralButton( appContext.getResources().getString(android.R.string.ok), null);
	            AlertDialog alert = builder.create();
	            alert.show();
	        }
	    });
	}
	
	@Override
	public void onSignInFailed(){}
	
	@Override
	public void onSignInSucceeded(){}
	
	/**
	 * Reads the static flag through the instance, so it needs onCreate to have set instance first.
	 */
	public static boolean getIsPassTime(){return MainJava.instance.passTimeReached;}
	public boolean isGPlusSignedIn(){return isSignedIn();}
	public void beginSignIn(){startSignIn();}
	public GoogleApiClient getApiClient(){return getGoogleApiClient();}
	public void createStorage(){
		useSdcardFolder();
		File d = new File(sdFolder);
		// Falls back to the path under Environment.getExternalStorageDirectory only when the fixed
		// path still does not exist after the mkdirs attempt.
		if(!d.exists())useExternalStorageFolder();
	}
	public void useSdcardFolder(){
		sdFolder="/sdcard/Android/data/com.fenrevo.games.bts2link2";
		try{
			File d = new File(sdFolder);
			// Any exception from mkdirs is swallowed; createStorage checks the folder's existence
			// afterwards instead.
			if(!d.exists())d.mkdirs();
		}catch(Exception ex){}
	}
	public void useExternalStorageFolder(){
		sdFolder=Environment.getExternalStorageDirectory().getPath()
			+"/Android/data/com.fenrevo.games.bts2link2";
		try{
			File d = new File(sdFolder);
			if(!d.exists())d.mkdirs();
		}catch(Exception ex){}
	}
	@Override
	public Cocos2dxGLSurfaceView onCreateView(){
		Cocos2dxGLSurfaceView cocos2dxEGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for 5-6-5 red, green and blue bits with no alpha, a 16-bit depth buffer and an
        // 8-bit stencil buffer.
        cocos2dxEGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return cocos2dxEGLSurfaceView;
	}
	
	public static String nativeGetSdFolder(){return sdFolder;}
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before every other call here, because the static native entry points reach
        // the activity only through instance.
        MainJava.instance=this;
        MainJava.appContext=this;
        
        // Runs before the ads are built, so sdFolder is set by the time native code can ask for
        // it.
        createStorage();
        
        /*Keep the screen on*/
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final String bannerAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID";
        
        // The banner is as wide as the display, in pixels, and as tall as its content.
        int screenWidth = getDisplaySize(getWindowManager().getDefaultDisplay()).x;
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        this.adView = new AdView (this);
        this.adView.setAdSize (AdSize.g);
        this.adView.setAdUnitId (bannerAdUnitId);

        AdRequest adRequest = new AdRequest.Builder().a();
        this.adView.loadAd (adRequest);

        this.adView.setBackgroundColor (Color.BLACK);
        // Only this second colour takes effect, so the banner's background ends up transparent.
        this.adView.setBackgroundColor(Color.TRANSPARENT);

        addContentView (this.adView, adParams);
        
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(
		    "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Failures are counted rather than retried every time: with calls to a one after another,
        // a reload happens when the count reaches 1, 100, 200, 300, 400 and 500, so six in all.
        interstitialAd.setAdListener(new AdListener() {  

    		// Retries loading only on a few failure counts
    		@Override
		    public void a(int errorCode) {
    			// Once the count is past 500 the listener stops counting, so it stays at 501 until
    			// c() resets it.
    			if(MainJava.failedAdCount > 500) return;
    			MainJava.failedAdCount++;
    			if(MainJava.failedAdCount == 1 || MainJava.failedAdCount == 100 || MainJava.failedAdCount == 200 || 
    					MainJava.failedAdCount == 300 || MainJava.failedAdCount == 400 || MainJava.failedAdCount == 500) {
		    	    MainJava.this.interstitialAd.loadAd(new AdRequest.Builder().a());
    			}
		    }
    		
    		@Override
		    public void c() {
    			// Resets the failure count so that the next failure is again treated as the first
    			// and reloads at once, then asks for a new interstitial.
    			MainJava.failedAdCount = 0;
		    	MainJava.this.interstitialAd.loadAd(new AdRequest.Builder().a());
		    }
    	});
		interstitialAd.loadAd(adRequestBuilder.a());
        
        /*Pass time is reached from 28 August 2018 on*/
        Date timeAndDate=new Date();
        Calendar calendarAndMoreTime=Calendar.getInstance();
        calendarAndMoreTime.setTime(timeAndDate);
        // Calendar.MONTH counts from zero, so one is added to get the calendar month from 1 to 12.
        int monthOfTheYear = calendarAndMoreTime.get(Calendar.MONTH)+1;
        int yearWhenItDoesntMatter = calendarAndMoreTime.get(Calendar.YEAR);
        int dayOfTheMonth = calendarAndMoreTime.get(Calendar.DAY_OF_MONTH);
        // Any later year passes outright; the checks below handle only the cutoff year itself.
        if(yearWhenItDoesntMatter>=2019)MainJava.passTimeReached=true;
        // Within the cutoff year the flag is set for every month after the cutoff month, and
        // within the cutoff month from the cutoff day onward.
        if(yearWhenItDoesntMatter==2018){
        	if(monthOfTheYear>=9)MainJava.passTimeReached=true;
        	else if(monthOfTheYear==8&&dayOfTheMonth>=28)MainJava.passTimeReached=true;
        }
        // Read once here; below API 23 hasStoragePermission returns true without asking the
        // package manager.
        storagePermissionGranted=hasStoragePermission();
        if("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID".indexOf("XXXXXXXXX")<0)System.exit(0);//exit app
    }

    @Override
    public void onDestroy() {
	        // The banner's calls come before super in onDestroy and onPause, but after super in
	        // onResume.
	        if (this.adView != null)
	            this.adView.a();

	        super.onDestroy();
	    }

	    @Override
	    public void onPause() {
	        if (this.adView != null)
	            this.adView.b();

	        super.onPause();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();

	        if (this.adView != null)
	            this.adView.c();
	    }

    /**
     * Posted to the UI thread because native code calls it from its own thread; GONE also frees
     * the banner's layout space.
     */
    public static void hide2Banner() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainJava.instance.adView.setVisibility (View.GONE);
            }
        });
    }

    public static void show2Banner() {
        instance.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                MainJava.instance.adView.setVisibility (View.VISIBLE);
            }
        });
    }

    public static void showInterstitialAd() {
        MainJava.instance.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                // When a() is true the code calls b(); otherwise it starts a new load, and nothing
                // is shown on this call.
                if(MainJava.instance.interstitialAd.a()){
                	MainJava.instance.interstitialAd.b();    
                }else{
                    MainJava.instance.interstitialAd.loadAd(new AdRequest.Builder().a());
                }
                    
            }
        });
    }
	
	@SuppressWarnings("deprecation")
    private boolean hasStoragePermission(){
    	// Before API 23 the permission comes from installation, so no runtime check is needed.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return PackageManager.PERMISSION_GRANTED==this.getPackageManager().checkPermission(
    			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,this.getPackageName());
    }
    	
    /**
     * Reports the value cached in onCreate, not a fresh permission check.
     */
    public static boolean nativeGetStoragePermisson(){
    	return MainJava.instance.storagePermissionGranted;
    }
    
    public static void nativeShowStoragePermissionWarning(){
    	MainJava.instance.showStoragePermissionWarning();
    }
    
    /**
     * The dialog cannot be dismissed by back or outside touches, so its single button is the only
     * way to set nextStorageWarning.
     */
    private void showStoragePermissionWarning(){
    	MainJava.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainJava.instance);
				builder.setTitle(R.string.storage_permission_warning_title)
						.setMessage(R.string.storage_permission_warning_message)
						.setNegativeButton(R.string.storage_permission_warning_button,
								 new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MainJava.this.nextStorageWarning=true;
									}
								});
				AlertDialog alert = builder.create();
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
    }
    
    /**
     * Polled by native code after it shows the warning, to know when to request the permission.
     */
    public static boolean nativeGetNextStorageWarning(){
    	return MainJava.instance.nextStorageWarning;
    }
    
    /**
     * Request code 600 ties this call to the case handled in onRequestPermissionsResult.
     */
    public static void nativeShowStoragePermissionRequest(){
    	MainJava.instance.requestStoragePermission();
    }
    
    /**
     * Like the warning dialog it cannot be cancelled, so the user's only way out is the button
     * that ends the process.
     */
    private void showStorageExitDialog(){
    	MainJava.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainJava.instance);
				builder.setTitle(R.string.storage_permission_exit_title)
						.setMessage(R.string.storage_permission_exit_message)
						.setNegativeButton(R.string.storage_permission_exit_button,
								 new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										System.exit(0);
									}
								});
				AlertDialog alert = builder.create();
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
    }
    
    @SuppressLint("NewApi")
    private void requestStoragePermission(){
    	this.requestPermissions(new String[]{
    			android.Manifest.permission.WRITE_EXTERNAL_STORAGE},600);
    }
        
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	        // Any other request code is ignored.
	        case 600: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // permission was granted
	            	MainJava.this.nextStorageRequest=true;
	            } else {
	                // permission denied
	            	this.showStorageExitDialog();
	            }
	            break;
	        }
	        default:
	        	break;
	    }
	}
	
	/**
	 * Becomes true only after a grant for request 600; native code polls it to continue.
	 */
	public static boolean nativeGetNextStorageRequest(){
		return MainJava.instance.nextStorageRequest;
	}

	public static boolean nativeGetGPlus(){return MainJava.instance.isGPlusSignedIn();}  
    
    /**
     * The Runnable copies its arguments into its own fields through init, and inside run the names
     * leaderboard and score refer to those fields.
     */
    public static void submitScore (String leaderboard, int score) {
        MainJava.instance.runOnUiThread (new Runnable() {
            String leaderboard;
            int score;
            protected Runnable init (final String leaderboard, final int score) {
                this.leaderboard = leaderboard;
                this.score = score;
                return this;
            }

            @Override
            public void run() {
            	if(!MainJava.instance.isGPlusSignedIn()){
            		// Fills the string's placeholders; for example score 42 replaces "{score}"
            		// with "42", and "{leaderboardID}" gets the leaderboard id.
            		displayAlert(MainJava.appContext.getResources().getString(R.string.no_connection_score)
            			.replace("{score}", ""+this.score).replace("{leaderboardID}", this.leaderboard));
            		return;
            	}
            	Games.j.a(
					MainJava.instance.getApiClient(), leaderboard, score);
            }
        }.init(leaderboard, score));
    }

	public static void showLeaderboards() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!MainJava.instance.isGPlusSignedIn()){
					displayAlert(MainJava.appContext.getResources().getString(R.string
							.no_connection_leaderboard));
					return;
				}
				// Request code 10001 marks this result, apart from 10002 for a single leaderboard.
				MainJava.instance.startActivityForResult(
					Games.j.a(MainJava.instance.getApiClient()),10001);
			}
		});
	}

	public static void showLeaderboard(String leaderboard) {
        instance.runOnUiThread (new Runnable() {
        	String leaderboard;
            protected Runnable init (String leaderboard) {
                this.leaderboard = leaderboard;
                return this;
            }

            @Override
            public void run() {
            	if(!MainJava.instance.isGPlusSignedIn()){
            		displayAlert(MainJava.appContext.getResources().getString(R.string
            			.no_connection_leaderboard_xml).replace("{leaderboardID}",
            					this.leaderboard));
            		return;
            	}
                // Uses the Runnable's leaderboard field set by init, with request code 10002.
                instance.startActivityForResult(Games.j.a(
					MainJava.instance.getApiClient(),leaderboard),10002);
            }
        }.init (leaderboard));
    }
	
	public static void nativeShare(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com"+
			".fenrevo.games.bts2link2");
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BTS 2 Link 2");
	    // Wraps the send intent in a chooser, so the user picks the app that gets the plain-text
	    // link and subject.
	    instance.startActivity(Intent.createChooser(sendIntent, "Shave via"));

	}

	public static void nativeAds() {showInterstitialAd();}
	
	public static void nativeRate() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			Uri.parse("market://details?id=com.fenrevo.games.bts2link2"));
		// If no activity handles the market link, the exception is swallowed and nothing happens.
		try{instance.startActivity(browserIntent);}catch(ActivityNotFoundException ex){}
	}
	public static void nativeMore() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			Uri.parse("https://play.google.com/store/search?q=pub:FenrevoStudio"));
		instance.startActivity(browserIntent);
	}
	public static void nativeHideBanner(){hide2Banner();}
	public static void nativeShowBanner(){show2Banner();}
	public static void nativeSetGPlus(){instance.beginSignIn();}
    
    /**
     * When signed out this only starts sign-in and the score is not submitted; when signed in, a
     * negative score skips submission but the leaderboard still opens.
     */
    public static void nativeScore(int score){
    	if(!instance.isGPlusSignedIn())instance.beginSignIn();
    	else{
	    	// Only non-negative scores are submitted, and both calls use the same fixed
	    	// leaderboard id.
	    	if(score>=0)submitScore("CgkIrYKllfgYEAIQAA",score);
			showLeaderboard("CgkIrYKllfgYEAIQAA");
    	}
    }
    
    public static void nativeCreateStorage(){instance.createStorage();}
	
    static {
        // Loads the native library when the class is first loaded, before any activity code runs,
        // so the native side is ready before onCreate.
        System.loadLibrary("cocos2dcpp");
    }
}
