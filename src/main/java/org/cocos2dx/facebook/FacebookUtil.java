/*
 * Converts between the JSON strings exchanged with native code and Android or Facebook SDK types:
 * parameter maps, profiles, access tokens, exceptions, permission lists and `Bundle`s, in both
 * directions. Every method catches `JSONException` and returns whatever it built so far rather
 * than throwing.
 */
package org.cocos2dx.facebook;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {
	/**
	 * Flattens a JSON object into string pairs. An empty input returns null, not an empty map.
	 * Nested objects are stored as their JSON text and other values via `toString`, so
	 * `{"a":1,"b":{"c":true}}` gives a="1", b=`{"c":true}`. A parse failure returns an empty map.
	 */
	public static HashMap<String, String> translateParamToHashMap(
			final String paramJson) {
        HashMap<String, String> map = null;
		if (paramJson.length() == 0) {			
			return map;			
		}
        map = new HashMap<String, String>();
		try {
            JSONObject jObject = new JSONObject(paramJson);

            for( @SuppressWarnings("unchecked")
            Iterator<String> iter = jObject.keys(); iter.hasNext(); )
            {
                String key = iter.next();
                if (jObject.get(key) instanceof JSONObject)
                {
                    String value = jObject.getString(key);
                    map.put(key, value);                     
                }
                else
                {
                    if (jObject.get(key)!=null) {
                        map.put(key, jObject.get(key).toString());
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static JSONObject translateProfileToJson(Profile profile) {
		Log.d("cocos java", "translateProfileToJson");

		JSONObject obj = new JSONObject();
		try {
			Log.d("cocos java", "profile.getFirstName "
					+ profile.getFirstName());
			Log.d("cocos java", "profile.getMiddleName "
					+ profile.getMiddleName());
			Log.d("cocos java", "profile.getLastName "
					+ profile.getLastName());
			Log.d("cocos java", "profile.getName " + profile.getName());

			// `JSONObject.put` with a null value removes the key, so a profile without, say, a
			// middle name simply lacks `middle_name`.
			obj.put("userid", profile.getId());
			obj.put("first_name", profile.getFirstName());
			obj.put("middle_name", profile.getMiddleName());
			obj.put("last_name", profile.getLastName());
			obj.put("name", profile.getName());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Builds `{"userid","appid","token","approved_permission":[...],"declined_permission":[...]}`;
	 * the permission sets become JSON arrays in their iteration order.
	 */
	public static JSONObject translateAccessTokenToJson(AccessToken token) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", token.getUserId());
			obj.put("appid", token.getApplicationId());
			obj.put("token", token.getToken());

			JSONArray approved = new JSONArray();
			for (String str : token.getPermissions()) {
				approved.put(str);
			}
			obj.put("approved_permission", approved);

			JSONArray declined = new JSONArray();
			for (String str : token.getDeclinedPermissions()) {
				declined.put(str);
			}
			obj.put("declined_permission", declined);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public static JSONObject translateExceptionToJson(Exception exp) {
		JSONObject obj = new JSONObject();
		try {
			// `Class.toString()` prefixes "class ", so a FacebookException gives "class
			// com.facebook.FacebookException"; a null message leaves out `description`.
			obj.put("name", exp.getClass().toString());
			obj.put("description", exp.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Turns a JSON array such as `["email","public_profile"]` into a two-element list; non-string
	 * items are kept via `toString`. Unparseable input yields an empty list.
	 */
	public static List<String> translateFacebookPermissionToList(
			final String permissionJson) {

		ArrayList<String> list = new ArrayList<String>();

		try {
			JSONArray jsonArray = new JSONArray(permissionJson);
			int len = jsonArray.length();
			for (int i = 0; i < len; ++i) {
				list.add(jsonArray.get(i).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Expects
	 * `{"BUNDLE_FIELDS":[{"key":..,"value":..}],"BUNDLE_BINARY":[{"key":..,"value":base64}]}`.
	 * Null or empty input returns an empty bundle.
	 */
	public static Bundle translateFacebookParamsToBundle(final String paramsJson)
	{
		Bundle requestParams = new Bundle();
		if (null==paramsJson)
			return requestParams;
		if (paramsJson.length()<=0)
			return requestParams;

		try {
			JSONObject params = new JSONObject(paramsJson);
			JSONArray bundleFieldsParams = params.getJSONArray(BUNDLE_FIELDS);
			// Both arrays must be present; if either is missing, `getJSONArray` throws before any
			// entry is added and the bundle comes back empty.
			JSONArray bundleBinaryParams = params.getJSONArray(BUNDLE_BINARY);

			for (int i=0; i<bundleFieldsParams.length(); i++) {
				JSONObject obj = bundleFieldsParams.getJSONObject(i);
				String key = obj.getString(BUNDLE_KEY);
				String value = obj.getString(BUNDLE_VALUE);
				requestParams.putString(key, value);
			}

			for (int i=0; i<bundleBinaryParams.length(); i++) {
				JSONObject obj = bundleBinaryParams.getJSONObject(i);
				String key = obj.getString(BUNDLE_KEY);
				// Binary values are Base64 text decoded to raw bytes before being stored.
				byte[] data = Base64.decode(obj.getString(BUNDLE_VALUE), Base64.DEFAULT);
				requestParams.putByteArray(key, data);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return requestParams;
	}

	/**
	 * Serializes a Bundle to a JSON object string, recursing into nested bundles. For example,
	 * {"a":"x","n":3} becomes `{"a":"x","n":3}`.
	 */
	public static String translateFBBundleToString(Bundle values)
	{
		Iterator<String> keys = values.keySet().iterator();
		JSONObject jobj = new JSONObject();
		while(keys.hasNext()){
			String key = keys.next();
			Object value = values.get(key);

			if (value instanceof Bundle)
			{
				Bundle bvalue = (Bundle)value;
				if (bvalue != null) {
					try {
						// The recursive call returns a string, which is parsed back so the child
						// is embedded as an object rather than quoted text.
						JSONObject jsubobj = new JSONObject(translateFBBundleToString(bvalue));
						jobj.put(key, jsubobj);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if (value instanceof String)
			{
				String str_value = (String)value;
				if (str_value != null) {
					try {
						jobj.put(key, str_value);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if (value instanceof Integer)
			{
				Integer int_value = (Integer)value;
				if (int_value != null) {
					try {
						jobj.put(key, int_value);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if (value instanceof Float)
			{
				Float flt_value = (Float)value;
				if (flt_value != null) {
					try {
						jobj.put(key, flt_value);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if (value instanceof Double)
			{
				Double dbl_value = (Double)value;
				if (dbl_value != null) {
					try {
						jobj.put(key, dbl_value);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if (value instanceof Boolean)
			{
				Boolean bool_value = (Boolean)value;
				if (bool_value != null) {
					try {
						jobj.put(key, bool_value);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else
				continue;

		}

		return jobj.toString();
	}

	/**
	 * JSON keys expected by `translateFacebookParamsToBundle`.
	 */
	private static final String BUNDLE_FIELDS = "BUNDLE_FIELDS";
	private static final String BUNDLE_BINARY = "BUNDLE_BINARY";
	private static final String BUNDLE_KEY = "key";
	private static final String BUNDLE_VALUE = "value";
}
