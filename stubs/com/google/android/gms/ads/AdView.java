// Stand-in for the ads library's banner view. There is no ad network here: loads fail and the view
// stays empty. It keeps whether it is paused or destroyed, as the activity's lifecycle tells it.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private boolean paused;
	private boolean destroyed;

	public AdView(final Context context) {
		super(context);
	}

	/**
	 * Ignored here; the library's AdView throws if no size is set before loadAd.
	 */
	public void setAdSize(final AdSize adSize) {
	}

	public void setAdUnitId(final String adUnitId) {
	}

	/** With no ad network the load fails, and the banner stays empty. */
	public void loadAd(final AdRequest request) {
	}

	/** Destroys the banner. */
	public void a() {
		destroyed = true;
	}

	/** Pauses the banner. */
	public void b() {
		paused = true;
	}

	/** Resumes the banner. */
	public void c() {
		paused = false;
	}
}
