/*
 * Drives HeyZapHelper's static entry points as the game's native code would, through
 * GameHarness.call, and checks the callbacks that reach native code with awaitNative. Each test
 * starts the engine activity again, and GameHarness.start first resets the plug-in's static state,
 * so nothing carries over between tests. An ad becomes available only after heyzap_init with a
 * publisher id and a fetch for its tag. Displaying an available ad gives show, audio start, audio
 * finish and hide callbacks, after which the tag is no longer available. With an empty publisher
 * id, fetches and displays report a failed fetch.
 */
package org.cocos2dx.heyzap;

import static org.cocos2dx.lib.GameHarness.activity;
import static org.cocos2dx.lib.GameHarness.awaitNative;
import static org.cocos2dx.lib.GameHarness.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.heyzap.sdk.ads.HeyzapAds;

import org.cocos2dx.lib.GameHarness;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeyZapHelperTest {

    @Before
    public void startGame() throws Exception {
        GameHarness.start();
    }

    /**
     * awaitNative only matches messages logged after the last one it returned, so these four must
     * arrive in this order; a hide logged before the show would be skipped and then never found.
     */
    private static void showsThenHides(String tag) throws Exception {
        assertEquals(tag, awaitNative("nativeOnAdShow"));
        awaitNative("nativeOnAdAudioStarted");
        awaitNative("nativeOnAdAudioFinished");
        assertEquals(tag, awaitNative("nativeOnAdHide"));
    }

    @Test
    public void initSetsListenersAndStartsTheSdk() throws Exception {
        // Init alone is not checked; each later fetch must answer nativeOnAdAvailable with its own
        // tag, for both ad kinds.
        call(HeyZapHelper.class, "heyzap_init", "pub1");
        call(HeyZapHelper.class, "heyzap_fetchVideoAd", "v");
        assertEquals("v", awaitNative("nativeOnAdAvailable"));
        call(HeyZapHelper.class, "heyzap_fetchIncentivizedAd", "i");
        assertEquals("i", awaitNative("nativeOnAdAvailable"));
    }

    @Test
    public void testSuiteOpensTheSdkTestScreen() throws Exception {
        // No init is needed first; the test screen shows up as a started activity, not a callback.
        call(HeyZapHelper.class, "heyzap_initTestSuite");
        assertEquals(HeyzapAds.ACTION_TEST_ACTIVITY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void videoAdIsFetchedAndShown() throws Exception {
        call(HeyZapHelper.class, "heyzap_init", "pub1");
        // Availability is tracked per tag: false before the fetch, true once nativeOnAdAvailable
        // has come, false again after the ad is shown.
        assertEquals(false, call(HeyZapHelper.class, "heyzap_IsAvailableVideoAd", "v"));
        call(HeyZapHelper.class, "heyzap_fetchVideoAd", "v");
        assertEquals("v", awaitNative("nativeOnAdAvailable"));
        assertEquals(true, call(HeyZapHelper.class, "heyzap_IsAvailableVideoAd", "v"));
        call(HeyZapHelper.class, "heyzap_displayVideoAd", "v");
        showsThenHides("v");
        assertEquals(false, call(HeyZapHelper.class, "heyzap_IsAvailableVideoAd", "v"));
    }

    @Test
    public void incentivizedAdIsFetchedShownAndCompleted() throws Exception {
        call(HeyZapHelper.class, "heyzap_init", "pub1");
        call(HeyZapHelper.class, "heyzap_fetchIncentivizedAd", "i");
        assertEquals("i", awaitNative("nativeOnAdAvailable"));
        assertEquals(true, call(HeyZapHelper.class, "heyzap_isAvailableIncentivizedAd", "i"));
        // Completion is awaited after hide, so nativeIncentiveOnCompleted must be logged after
        // nativeOnAdHide for this to pass.
        call(HeyZapHelper.class, "heyzap_displayIncentivizedAd", "i", "reward");
        showsThenHides("i");
        assertEquals("i", awaitNative("nativeIncentiveOnCompleted"));
        assertEquals(false, call(HeyZapHelper.class, "heyzap_isAvailableIncentivizedAd", "i"));
    }

    @Test
    public void fetchUnstartedAndDisplayWithNoneReadyFailToFetch() throws Exception {
        // With an empty publisher id, each fetch answers nativeOnAdFailedToFetch with its tag
        // instead of nativeOnAdAvailable.
        call(HeyZapHelper.class, "heyzap_init", "");
        call(HeyZapHelper.class, "heyzap_fetchVideoAd", "v");
        assertEquals("v", awaitNative("nativeOnAdFailedToFetch"));
        call(HeyZapHelper.class, "heyzap_fetchIncentivizedAd", "i");
        assertEquals("i", awaitNative("nativeOnAdFailedToFetch"));
        // Displaying a tag that was never fetched also reports a failed fetch rather than a show.
        call(HeyZapHelper.class, "heyzap_displayVideoAd", "v");
        assertEquals("v", awaitNative("nativeOnAdFailedToFetch"));
        call(HeyZapHelper.class, "heyzap_displayIncentivizedAd", "i", "reward");
        assertEquals("i", awaitNative("nativeOnAdFailedToFetch"));
    }
}
