package org.cocos2dx.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the plug-ins as the game does: the engine activity started, each entry point called by
 * reflection from the GL thread, and what reached native code read from the native side's log.
 */
public final class GameHarness {

    public static Cocos2dxActivity activity;
    private static final Map<String, Integer> seen = new HashMap<String, Integer>();

    private static final String[] STATEFUL = {
        "com.zalrario.flurry.FlurryCaller", "com.flurry.android.FlurryAgent",
        "org.cocos2dx.facebook.FacebookHelper", "com.facebook.FacebookSdk", "com.facebook.AccessToken",
        "com.facebook.Profile", "com.facebook.ProfileTracker", "com.facebook.login.LoginManager",
        "org.cocos2dx.googleplay.IAPGooglePlay", "org.cocos2dx.heyzap.HeyZapHelper",
        "com.heyzap.sdk.ads.HeyzapAds", "com.heyzap.sdk.ads.VideoAd", "com.heyzap.sdk.ads.IncentivizedAd",
    };

    /** Starts the engine activity, with fresh plug-in singletons and stand-in state. */
    public static ActivityController<Cocos2dxActivity> start() throws Exception {
        for (String name : STATEFUL) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getName().startsWith("__")) {
                    continue;
                }
                f.setAccessible(true);
                if (f.get(null) instanceof Collection) {
                    ((Collection<?>) f.get(null)).clear();
                } else if (!Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        }
        seen.clear();
        ActivityController<Cocos2dxActivity> controller =
                Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    /** Calls a plug-in's static entry point on the GL thread, as JNI does, and returns its value. */
    public static Object call(Class<?> plugin, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
        }
        final Method method = plugin.getDeclaredMethod(name, types);
        method.setAccessible(true);
        FutureTask<Object> task = new FutureTask<Object>(() -> method.invoke(null, args));
        activity.getGLView().queueEvent(task);
        while (!task.isDone()) {
            runUiThread();
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) ((InvocationTargetException) e.getCause()).getCause();
        }
    }

    /** Every message logged under the tag so far; under "native", each callback as "<method> <argument>". */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Awaits the next native callback of that name; returns its argument. */
    public static String awaitNative(String method) throws InterruptedException {
        return awaitLog("native", method);
    }

    /**
     * Runs the UI thread until the tag's next message that starts with the given words arrives
     * after those already awaited, and returns the rest of it.
     */
    public static String awaitLog(String tag, String words) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            List<String> messages = logs(tag);
            for (int i = seen.getOrDefault(tag, 0); i < messages.size(); i++) {
                if (messages.get(i).equals(words) || messages.get(i).startsWith(words + " ")) {
                    seen.put(tag, i + 1);
                    return messages.get(i).substring(words.length()).trim();
                }
            }
            runUiThread();
        }
        fail(words + " never came under " + tag + "; it got " + logs(tag));
        return null;
    }

    public static void runUiThread() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2);
    }
}
