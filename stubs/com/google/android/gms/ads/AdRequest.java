// Stand-in for the ads library's AdRequest (no ad service here): a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}

		public AdRequest a() {
			return build();
		}
	}
}
