// Stand-in for the ads library's AdSize (no ad service here): g is the banner size the activities
// ask for; the banner's layout gives its real width.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize g = new AdSize();

	private AdSize() {
	}
}
