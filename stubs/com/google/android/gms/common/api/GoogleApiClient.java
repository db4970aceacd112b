// Stand-in for Google Play services' client (no sign-in service here). There is no Google account
// on this machine, so connect() leaves the client signed out; only a test's own call to
// addTestAccount() lets the next connect() sign in.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean hasAccount;
	private boolean connected;

	public void connect() {
		// Set at once here; the library's connect() completes asynchronously.
		connected = hasAccount;
	}

	public boolean isConnected() {
		return connected;
	}

	/** For tests only: puts an account on the device, as a player would. */
	public void addTestAccount() {
		hasAccount = true;
	}
}
