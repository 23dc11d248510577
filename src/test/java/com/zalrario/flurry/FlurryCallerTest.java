/*
 * Drives the analytics bridge through the game harness and checks what reaches the stubbed agent's
 * log: session start and end with the API key, and each of the four logEvent forms with its
 * parameters and timed flag. Parameters given as JSON become a map of strings, and text that is
 * not valid JSON gives an empty map while the event is still logged.
 */
package com.zalrario.flurry;

import static org.cocos2dx.lib.GameHarness.awaitLog;
import static org.cocos2dx.lib.GameHarness.call;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.cocos2dx.lib.GameHarness;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryCallerTest {

    @Before
    public void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void sessionStartsWithItsKeyAndEnds() throws Exception {
        call(FlurryCaller.class, "flurry_startSession", "KEY1");
        awaitLog("FlurryAgent", "session started, api key KEY1");
        call(FlurryCaller.class, "flurry_stopSession");
        awaitLog("FlurryAgent", "session ended, api key KEY1");
    }

    @Test
    public void eachLogEventFormReachesFlurryAgent() throws Exception {
        call(FlurryCaller.class, "flurry_startSession", "KEY1");
        call(FlurryCaller.class, "flurry_logEvent", "open");
        // Parameters arrive as JSON text; the expected log shows them as a map, with 12 turned
        // into the text 12.
        call(FlurryCaller.class, "flurry_logEvent", "win", "{\"score\":12}");
        call(FlurryCaller.class, "flurry_logEvent", "level", true);
        // A nested object is kept as its own JSON text, so item maps to {"id":1}.
        call(FlurryCaller.class, "flurry_logEvent", "buy", "{\"item\":{\"id\":1}}", true);
        awaitLog("FlurryAgent", "event open null timed false in session KEY1");
        awaitLog("FlurryAgent", "event win {score=12} timed false in session KEY1");
        awaitLog("FlurryAgent", "event level null timed true in session KEY1");
        awaitLog("FlurryAgent", "event buy {item={\"id\":1}} timed true in session KEY1");
    }

    @Test
    public void eventWithParametersThatAreNotJsonIsLoggedWithoutThem() throws Exception {
        call(FlurryCaller.class, "flurry_startSession", "KEY1");
        // Neither "score 12" nor "{item" parses, so each event is logged with an empty map rather
        // than being dropped.
        call(FlurryCaller.class, "flurry_logEvent", "win", "score 12");
        call(FlurryCaller.class, "flurry_logEvent", "buy", "{item", true);
        awaitLog("FlurryAgent", "event win {} timed false in session KEY1");
        awaitLog("FlurryAgent", "event buy {} timed true in session KEY1");
    }

    @Test
    public void toStringMapKeepsEachValuesText() throws Exception {
        // Numbers, booleans and nested objects are all turned into their text, so true becomes
        // "true".
        assertEquals(Map.of("score", "12", "win", "true", "item", "{\"id\":1}"),
                FlurryCaller.toStringMap(new JSONObject("{\"score\":12,\"win\":true,\"item\":{\"id\":1}}")));
    }
}
