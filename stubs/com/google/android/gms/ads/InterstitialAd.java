// Stand-in for the ads library's InterstitialAd. There is no ad network here: every load fails and
// is reported to the listener's a(int) on the main thread, so no ad is ever ready to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public InterstitialAd(final Context context) {
	}

	public void setAdUnitId(final String adUnitId) {
	}

	public void setAdListener(final AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(final AdRequest request) {
		final AdListener current = listener;
		// Without a listener nothing happens here; the library loads the ad regardless.
		if (current == null) return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				current.a(ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	/** Whether an ad is loaded and ready to show: never, since no load succeeds. */
	public boolean a() {
		return false;
	}

	/** Shows the loaded ad; with none loaded there is nothing to show. */
	public void b() {
	}
}
