// Stand-in for the cocos2d-x engine's activity (the engine is not part of this project): it only
// puts the surface from onCreateView() on screen, as the engine does. Nothing renders on it.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();
}
