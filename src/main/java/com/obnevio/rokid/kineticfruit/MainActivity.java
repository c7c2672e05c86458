package com.obnevio.rokid.kineticfruit;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Shows the game full screen and forwards resume, pause and key presses to it, as HeadBeatView
 * asks of its host.
 */
public final class MainActivity extends Activity {
    private HeadBeatView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new HeadBeatView(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onHostResume();
    }

    @Override
    protected void onPause() {
        view.onHostPause();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return view.handleKeyDown(keyCode) || super.onKeyDown(keyCode, event);
    }
}
