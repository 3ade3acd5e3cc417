/*
 * Implemented by whatever takes the play view's input; PlayerSurfaceView forwards touches and key
 * presses here and reports them as handled.
 */
package com.brivitor.playsdk.widget;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives the touch and key input of the play view.
 */
public interface PlayerEventHandler {
    void setOnTouchEvent(MotionEvent event);

    void setOnKeyUp(int keyCode, KeyEvent event);

    void setOnKeyDown(int keyCode, KeyEvent event);
}
