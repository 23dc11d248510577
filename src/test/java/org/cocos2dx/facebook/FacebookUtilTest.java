/*
 * Checks the conversions between JSON text and platform types used by the social bridge: parameter
 * maps, permission lists, bundles with text and base64 binary entries, bundles back to JSON, and
 * exceptions to JSON. It also fixes what empty, broken and missing input give.
 */
package org.cocos2dx.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilTest {

    @Test
    public void paramsBecomeTextMapAndEmptyGivesNull() {
        // Empty input gives null, while broken JSON gives an empty map; valid values, JSON null
        // included, become their text.
        assertNull(FacebookUtil.translateParamToHashMap(""));
        assertEquals(Map.of("n", "1", "o", "{\"a\":true}", "z", "null"),
                FacebookUtil.translateParamToHashMap("{\"n\":1,\"o\":{\"a\":true},\"z\":null}"));
        assertTrue(FacebookUtil.translateParamToHashMap("{broken").isEmpty());
    }

    @Test
    public void permissionsBecomeTextListAndInvalidGivesEmpty() {
        // Non-string entries become their text, so 1 becomes "1"; input that is not a JSON array
        // gives an empty list.
        assertEquals(List.of("email", "1"), FacebookUtil.translateFacebookPermissionToList("[\"email\",1]"));
        assertTrue(FacebookUtil.translateFacebookPermissionToList("email").isEmpty());
    }

    @Test
    public void paramsBundleNeedsBothArraysAndDecodesBase64() {
        // Text fields are copied as given and binary fields are decoded from base64, here to the
        // bytes 1 and 2.
        Bundle bundle = FacebookUtil.translateFacebookParamsToBundle("{\"BUNDLE_FIELDS\":[{\"key\":\"msg\",\"value\":\"hi\"}],"
                + "\"BUNDLE_BINARY\":[{\"key\":\"img\",\"value\":\"AQI=\"}]}");
        assertEquals("hi", bundle.getString("msg"));
        assertArrayEquals(new byte[] {1, 2}, bundle.getByteArray("img"));
        // Fields with no binary array give an empty bundle, as null input does.
        assertTrue(FacebookUtil.translateFacebookParamsToBundle(
                "{\"BUNDLE_FIELDS\":[{\"key\":\"msg\",\"value\":\"hi\"}]}").isEmpty());
        assertTrue(FacebookUtil.translateFacebookParamsToBundle(null).isEmpty());
    }

    @Test
    public void bundleToStringKeepsItsValueTypesAndSkipsOthers() throws Exception {
        Bundle inner = new Bundle();
        inner.putString("s", "x");
        Bundle values = new Bundle();
        values.putBundle("b", inner);
        values.putInt("i", 3);
        values.putFloat("f", 1.5f);
        values.putDouble("d", 2.5);
        values.putBoolean("t", true);
        values.putLong("l", 4L);
        values.putString("n", null);
        JSONObject json = new JSONObject(FacebookUtil.translateFBBundleToString(values));
        // Seven entries were put and five come back: the long and the null string are left out,
        // while the nested bundle, int, float, double and boolean are kept.
        assertEquals(5, json.length());
        assertEquals("x", json.getJSONObject("b").getString("s"));
        assertEquals(3, json.getInt("i"));
        assertEquals(1.5, json.getDouble("f"), 0);
        assertEquals(2.5, json.getDouble("d"), 0);
        assertTrue(json.getBoolean("t"));
    }

    @Test
    public void exceptionGivesItsClassAndMessage() {
        assertEquals("{\"name\":\"class java.lang.IllegalStateException\",\"description\":\"bad\"}",
                FacebookUtil.translateExceptionToJson(new IllegalStateException("bad")).toString());
    }
}
