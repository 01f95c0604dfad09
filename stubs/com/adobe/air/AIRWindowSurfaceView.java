// Stand-in for the Adobe AIR runtime's surface view, which draws the stage; on a device the runtime
// provides it. It caches the height its holder last reported, and the part of the stage it skips
// from the top while the soft keyboard is up.
package com.adobe.air;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

public class AIRWindowSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private int mHt;
    private int mSkipHeightFromTop;

    public AIRWindowSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void forceSoftKeyboardDown() {
        InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
        manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /** Shows the whole stage again. */
    public void nativeShowOriginalRect() {
        mSkipHeightFromTop = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHt = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
