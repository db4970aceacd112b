// Stand-in for the ads library's AdListener (no ad service here): a(errorCode) is called when a
// load fails, c() when a shown ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void a(final int errorCode) {
	}

	public void c() {
	}
}
