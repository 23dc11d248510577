/*
 * Starts the engine activity through GameHarness and checks that it registers itself as the static
 * activity and context. It also checks that events queued on its GL view run on a separate thread,
 * and that every added listener receives activity results and lifecycle calls.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxActivityTest {

    @Test
    public void startsRunsGLEventsAndHandsOnLifecycle() throws Exception {
        ActivityController<Cocos2dxActivity> controller = GameHarness.start();
        Cocos2dxActivity activity = controller.get();
        assertSame(activity, Cocos2dxActivity.getActivity().get());
        assertSame(activity, Cocos2dxActivity.getContext());

        // The task returns the thread that ran it; get() blocks until the GL thread has run it, so
        // the comparison shows queueEvent hands work off the test thread.
        FutureTask<Thread> glThread = new FutureTask<Thread>(Thread::currentThread);
        activity.getGLView().queueEvent(glThread);
        assertNotEquals(Thread.currentThread(), glThread.get());

        final List<String> events = new ArrayList<String>();
        // Two listeners are added, so each event must appear twice in the list, once per listener.
        for (int i = 0; i < 2; i++) {
            activity.addEventListener(new CocosActivityEventListener() {
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    events.add("result " + requestCode + " " + resultCode);
                }
                public void onDestroy() { events.add("destroy"); }
                public void onPause() { events.add("pause"); }
                public void onResume() { events.add("resume"); }
                public void onStop() { events.add("stop"); }
            });
        }
        Intent request = new Intent("any");
        activity.startActivityForResult(request, 7);
        shadowOf(activity).receiveResult(request, 3, null);
        controller.pause().resume().pause().stop().destroy();
        // The result comes first because it is received before the lifecycle steps, which follow
        // the controller's pause, resume, pause, stop, destroy order.
        assertEquals(List.of("result 7 3", "result 7 3", "pause", "pause", "resume", "resume",
                "pause", "pause", "stop", "stop", "destroy", "destroy"), events);
    }
}
