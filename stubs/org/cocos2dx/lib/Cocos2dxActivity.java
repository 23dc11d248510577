// Stand-in for the cocos2d-x engine's activity: the engine is not rebuilt here. It keeps the running
// activity, runs queued events on a GL thread of its own (no renderer, no native library), and hands
// the lifecycle and every activity result on to the listeners added.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * sActivity keeps the last activity created; each listener gets resume, pause, stop, destroy and
 * results after super, in the order added.
 */
public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sActivity = null;

    private final List<CocosActivityEventListener> mListeners = new ArrayList<CocosActivityEventListener>();
    private HandlerThread mGLThread = null;
    private GLSurfaceView mGLView = null;

    public static WeakReference<Cocos2dxActivity> getActivity() {
        return new WeakReference<Cocos2dxActivity>(sActivity);
    }

    public static Context getContext() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        mGLThread = new HandlerThread("GLThread");
        mGLThread.start();
        final Handler glHandler = new Handler(mGLThread.getLooper());
        // Events post to the stub's HandlerThread, since the platform GLSurfaceView queues them on
        // its render thread, which needs setRenderer and gets none here.
        mGLView = new GLSurfaceView(this) {
            @Override
            public void queueEvent(Runnable r) {
                glHandler.post(r);
            }
        };
        setContentView(mGLView);
    }

    public GLSurfaceView getGLView() {
        return mGLView;
    }

    public void addEventListener(CocosActivityEventListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (CocosActivityEventListener listener : mListeners) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CocosActivityEventListener listener : mListeners) {
            listener.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (CocosActivityEventListener listener : mListeners) {
            listener.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (CocosActivityEventListener listener : mListeners) {
            listener.onDestroy();
        }
        mGLThread.quitSafely();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (CocosActivityEventListener listener : mListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
