/*
 * Holds one games client for the activity and turns its connection state into sign-in callbacks:
 * signIn(), which startSignIn() also calls, runs connect() and then at once checks isConnected()
 * to choose onSignInSucceeded() or onSignInFailed(), while isSignedIn() and both getters read that
 * same client.
 */
package com.fenrevo.games.bts2link2;

import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The base of the game's activities: it holds the games client and signs in through it, telling
 * the activity the outcome through onSignInSucceeded or onSignInFailed.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity {
	private final GoogleApiClient apiClient = new GoogleApiClient();

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public GoogleApiClient getGoogleApiClient() {
		return apiClient;
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public void signIn() {
		apiClient.connect();
		if (apiClient.isConnected()) onSignInSucceeded();
		else onSignInFailed();
	}

	public void startSignIn() {
		signIn();
	}
}
