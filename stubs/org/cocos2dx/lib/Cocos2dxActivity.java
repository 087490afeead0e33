// Stand-in for the cocos2d-x engine's Activity: not the real engine; only the members this project calls.
// There is no native engine and no GL thread here: the view is a plain GLSurfaceView with no renderer,
// and work handed to runOnGLThread runs at once on the calling thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class Cocos2dxActivity extends Activity {

    private Cocos2dxGLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glSurfaceView = onCreateView();
        setContentView(glSurfaceView);
    }

    /** The engine's view; a subclass may return its own (configured) one. */
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /** Runs the runnable directly: there is no GL thread to queue it on. */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    /** Keeps the screen on (or lets it sleep) while this activity's window is shown. */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
