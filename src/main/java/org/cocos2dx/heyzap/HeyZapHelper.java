/*
 * Bridges native game code to the Heyzap ads SDK for video and incentivized ads. Each static
 * heyzap_ method creates the singleton on first use and delegates to an internal_ method. That
 * method wraps the SDK call in a local ResultRunnable, posts it to the activity's UI thread and
 * blocks the calling thread on a private lock until the runnable calls runEnd. Boolean queries
 * carry their answer back through the runnable's result field. SDK callbacks registered in
 * internal_init travel the other way: each is re-posted with queueEvent onto the GL view's thread,
 * where the matching native method is called with the ad tag.
 */
package org.cocos2dx.heyzap;

import android.content.Intent;
import android.util.Log;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.VideoAd;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CocosActivityEventListener;

public class HeyZapHelper implements CocosActivityEventListener {

    /**
     * Single shared helper, created lazily by getInstance; every static entry point reaches the
     * SDK through this object.
     */
    private static HeyZapHelper s_instance = null;
    /**
     * Weak handle to the host activity. Every UI-thread post and every SDK call that needs a
     * context dereferences it with get(), so the activity has to be alive when those run.
     */
    private WeakReference<Cocos2dxActivity> mainActivity = null;

    public HeyZapHelper(WeakReference<Cocos2dxActivity> _mainActivity) {
        this.mainActivity = _mainActivity;
    }

    /**
     * Builds the helper on the first call from the activity reference Cocos2dxActivity supplies,
     * then returns that same object on every later call.
     */
    public static HeyZapHelper getInstance() {
        if(s_instance == null) {
            s_instance = new HeyZapHelper(Cocos2dxActivity.getActivity());
            Log.d("cocos java","HeyZapHelper getInstance");
        }

        return s_instance;
    }

    /**
     * Starts the SDK with the publisher ID and registers the listeners that forward ad events to
     * native code; returns only after the UI thread has done both.
     */
    private static void heyzap_init(String publisherID) {
        // Called for its side effect of creating s_instance, which the next line reads; each
        // static entry point below follows the same pattern.
        HeyZapHelper.getInstance();
        s_instance.internal_init(publisherID);
    }

    private void internal_init(final String publisherID) {
        Log.d("cocos java","HeyZapHelper internal_init");

        // A fresh lock per call, so two calls in flight each wait on their own monitor and a
        // notify from one runnable cannot wake the other caller.
        Object lockObj = new Object();

        // A local class, so run() can read publisherID and mainActivity from the enclosing call
        // without extra fields.
        class MyRunnable extends ResultRunnable {

            MyRunnable(Object lock) {
                super(lock);
            }

            public void run() {
                // Holds the runnable's own monitor, not lockObj, so it does not contend with the
                // caller blocked on lockObj.
                synchronized (this) {

                    // Video ad status events. Each callback hops from the thread the SDK calls it
                    // on to the GL thread with queueEvent, so native handlers run on the thread
                    // that drives the engine. The tag is final so the posted runnable can still
                    // read it when it runs.
                    VideoAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
                        public void onShow(final String tag) {
                            // The activity is looked up afresh through Cocos2dxActivity on every
                            // event rather than through mainActivity.
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdShow(tag);
                                }

                            });
                        }

                        public void onClick(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdClicked(tag);
                                }

                            });
                        }

                        public void onHide(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdHide(tag);
                                }

                            });
                        }

                        public void onFailedToShow(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdFailedToFetch(tag);
                                }

                            });
                        }

                        public void onAvailable(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdAvailable(tag);
                                }

                            });
                        }

                        public void onFailedToFetch(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdFailedToFetch(tag);
                                }

                            });
                        }

                        // Audio events carry no tag, so their native counterparts take no
                        // argument.
                        public void onAudioStarted() {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdAudioStarted();
                                }

                            });
                        }

                        public void onAudioFinished() {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdAudioFinished();
                                }

                            });
                        }
                    });

                    // Reward outcome for incentivized ads: onComplete and onIncomplete each
                    // forward the tag to their own native method on the GL thread.
                    IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
                        @Override
                        public void onComplete(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeIncentiveOnCompleted(tag);
                                }

                            });
                        }

                        @Override
                        public void onIncomplete(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeIncentiveOnInCompleted(tag);
                                }

                            });
                        }
                    });

                    // Incentivized ads get their own status listener with the same event-to-native
                    // mapping as the video listener. Native code receives the same callbacks for
                    // both ad types, and each call carries only the tag.
                    IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
                        public void onShow(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d("cocos java","nativeOnAdShow");
                                    HeyZapHelper.nativeOnAdShow(tag);
                                }

                            });
                        }

                        public void onClick(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdClicked(tag);
                                }

                            });
                        }

                        public void onHide(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdHide(tag);
                                }

                            });
                        }

                        public void onFailedToShow(final String tag){
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdFailedToFetch(tag);
                                }

                            });
                        }

                        public void onAvailable(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdAvailable(tag);
                                }

                            });
                        }

                        public void onFailedToFetch(final String tag) {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdFailedToFetch(tag);
                                }

                            });
                        }

                        public void onAudioStarted() {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdAudioStarted();
                                }

                            });
                        }

                        public void onAudioFinished() {
                            Cocos2dxActivity.getActivity().get().getGLView().queueEvent(new Runnable() {
                                public void run() {
                                    HeyZapHelper.nativeOnAdAudioFinished();
                                }

                            });
                        }
                    });

                    // Runs after all three listeners are set, so any event raised from start
                    // onward already has a receiver.
                    HeyzapAds.start(publisherID, mainActivity.get());

                    // Wakes the caller blocked on lockObj. It comes last, so the caller resumes
                    // only after start has returned.
                    runEnd();
                }

            }
        }
        MyRunnable run = new MyRunnable(lockObj);


        // Run on the UI thread and block until the runnable signals the lock
        try {
            // The caller holds lockObj while posting. runEnd also synchronizes on lockObj, so it
            // cannot notify until wait() has released the monitor, and the notify cannot fall into
            // the gap between posting and waiting.
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * Opens the SDK's test activity from the UI thread and blocks until that call has been made.
     */
    private static void heyzap_initTestSuite() {
        HeyZapHelper.getInstance();
        s_instance.internal_initTestSuite();
    }

    private void internal_initTestSuite() {
        Log.d("cocos java","HeyZapHelper internal_init");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    HeyzapAds.startTestActivity(mainActivity.get());

                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);


        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * Asks the SDK to fetch a video ad for the tag. It returns once the request has been issued on
     * the UI thread; the result arrives later through the status listener's onAvailable or
     * onFailedToFetch.
     */
    private static void heyzap_fetchVideoAd(String tag) {
        HeyZapHelper.getInstance();
        s_instance.internal_fetchVideoAd(tag);
    }

    private void internal_fetchVideoAd(final String tag) {
        Log.d("cocos java","HeyZapHelper internal_FetchVideoAd");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    VideoAd.fetch(tag);
                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);


        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * Returns whether a video ad for the tag is ready. The check runs on the UI thread and its
     * answer is passed back through the runnable.
     */
    private static boolean heyzap_IsAvailableVideoAd(String tag) {
        HeyZapHelper.getInstance();
        return s_instance.internal_IsAvailableVideoAd(tag);
    }

    private boolean internal_IsAvailableVideoAd(final String tag) {
        Log.d("cocos java","HeyZapHelper internal_IsAvailableVideoAd");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    // Stored on the runnable before runEnd. The write precedes the notify under
                    // lockObj, and the caller reacquires lockObj on waking, so the value is in
                    // place and visible when it is read.
                    setBoolResult(VideoAd.isAvailable(tag));
                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);


        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }

        // The field starts as false, and that is what comes back if the wait ends before
        // setBoolResult has run.
        return run.getBoolResult();
    }

    /**
     * Shows a video ad for the tag in the host activity; show, hide and click events come back
     * later through the status listener.
     */
    private static void heyzap_displayVideoAd(String tag) {
        HeyZapHelper.getInstance();
        s_instance.internal_displayVideoAd(tag);
    }

    private void internal_displayVideoAd(final String tag) {
        Log.d("cocos java","HeyZapHelper internal_DisplayVideoAd");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    VideoAd.display(mainActivity.get(), tag);
                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);

        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * Issues an incentivized fetch for the tag on the UI thread. Availability or failure is
     * reported later through the incentivized status listener.
     */
    private static void heyzap_fetchIncentivizedAd(String tag) {
        HeyZapHelper.getInstance();
        s_instance.internal_fetchIncentivizedAd(tag);
    }

    private void internal_fetchIncentivizedAd(final String tag) {
        Log.d("cocos java","HeyZapHelper internal_FetchIncentivizedAd");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    IncentivizedAd.fetch(tag);
                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);


        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * Same blocking query pattern as the video check, but asks IncentivizedAd; false is returned
     * until an ad for the tag has been fetched and is ready.
     */
    private static boolean heyzap_isAvailableIncentivizedAd(String tag) {
        HeyZapHelper.getInstance();
        return s_instance.internal_isAvailableIncentivizedAd(tag);
    }

    private boolean internal_isAvailableIncentivizedAd(final String tag) {
        Log.d("cocos java","HeyZapHelper internal_IsAvailableIncentivizedAd");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    setBoolResult(IncentivizedAd.isAvailable(tag));
                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);


        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }

        return run.getBoolResult();
    }


    /**
     * Shows an incentivized ad. Whether the reward was earned arrives later through onComplete or
     * onIncomplete of the incentive result listener.
     */
    private static void heyzap_displayIncentivizedAd(String tag, String customInfo) {
        HeyZapHelper.getInstance();
        s_instance.internal_displayIncentivizedAd(tag, customInfo);
    }

    private void internal_displayIncentivizedAd(final String tag, final String customInfo) {
        Log.d("cocos java","HeyZapHelper internal_DisplayIncentivizedAd");

        Object lockObj = new Object();

        class MyRunnable extends ResultRunnable {
            MyRunnable(Object lock) {super(lock);}

            public void run() {
                synchronized (this) {
                    // customInfo is handed to the SDK together with the tag.
                    IncentivizedAd.display(mainActivity.get(), tag, customInfo);
                    runEnd();
                }
            }
        }
        MyRunnable run = new MyRunnable(lockObj);

        try {
            synchronized (lockObj) {
                mainActivity.get().runOnUiThread(run);
                lockObj.wait();
            }
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * Lifecycle callbacks required by CocosActivityEventListener; none of them does anything in
     * this class.
     */
    @Override
    public void onResume() {
    }


    @Override
    public void onPause() {
    }


    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Implemented in native code. Every call to these from this class is made on the GL thread
     * through queueEvent.
     */
    private static native void nativeOnAdAvailable(String tag);
    private static native void nativeOnAdFailedToShow(String tag);
    private static native void nativeOnAdShow(String tag);
    private static native void nativeOnAdHide(String tag);
    private static native void nativeOnAdAudioStarted();
    private static native void nativeOnAdClicked(String tag);
    private static native void nativeOnAdFailedToFetch(String tag);
    private static native void nativeOnAdAudioFinished();
    private static native void nativeIncentiveOnCompleted(String tag);
    private static native void nativeIncentiveOnInCompleted(String tag);
}
