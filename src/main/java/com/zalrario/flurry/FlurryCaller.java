/*
 * Forwards Flurry analytics calls from the Cocos2d-x game to FlurryAgent on the activity's UI
 * thread. Each static flurry_* method goes through the shared s_instance, whose internal_* method
 * posts a Runnable that calls the public method of the same name. Session start, session stop and
 * the plain logEvent return at once, while the parameter and timed variants block the caller until
 * the UI thread has logged the event.
 */
package com.zalrario.flurry;

import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CocosActivityEventListener;
import org.json.JSONException;
import org.json.JSONObject;

public class FlurryCaller implements CocosActivityEventListener{

	/**
	 * Shared instance; the static entry points and the posted Runnables all read it.
	 */
	private static FlurryCaller s_instance = null;
	
	private WeakReference<Cocos2dxActivity>	mainActivity	= null;
	FlurryCaller(WeakReference<Cocos2dxActivity> _mainActivity) {
		mainActivity = _mainActivity;
	}
	
	/**
	 * Creates the instance on the first call from the activity's weak reference and registers it
	 * as the activity's event listener, so the listener is added once; later calls return the same
	 * object.
	 */
	public static FlurryCaller getInstance() {
		if( null==s_instance ) {
			s_instance = new FlurryCaller( Cocos2dxActivity.getActivity() );
			Cocos2dxActivity.getActivity().get().addEventListener(s_instance);
		}
		return s_instance;
	}
	
	//---------------------
	// FlurryAgent.startSession
	//---------------------
	public static void flurry_startSession( final String apiKey ) {
		getInstance();
		s_instance.internal_startSession(apiKey);
	}
	
	private void internal_startSession( final String apiKey ) {
		// Posts the start to the UI thread and returns without waiting for it to run.
		mainActivity.get().runOnUiThread( 
				new Runnable() {
					@Override
					public void run() {
						s_instance.startSession( apiKey );
					}
				} 
			);
	}
	
	/**
	 * Starts the Flurry session with the app context, then turns on verbose Flurry logging for
	 * every session started this way.
	 */
	public void startSession( final String apiKey ) {
		FlurryAgent.onStartSession( Cocos2dxActivity.getContext(), apiKey );
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
	}
	
	//---------------------
	// FlurryAgent.stopSession
	//---------------------
	public static void flurry_stopSession() {
		getInstance();
		s_instance.internal_stopSession();
	}
	
	private void internal_stopSession() {
		mainActivity.get().runOnUiThread( 
				new Runnable() {
					@Override
					public void run() {
						s_instance.stopSession();
					}
				} 
			);
	}
	
	public void stopSession() {
		FlurryAgent.onEndSession( Cocos2dxActivity.getContext() );
	}
	
	//---------------------
	// FlurryAgent.logEvent
	//---------------------
	public static void flurry_logEvent( final String eventName ) {
		// Uses s_instance as already set by getInstance, for example through flurry_startSession;
		// this method does not create it.
		s_instance.internal_logEvent( eventName );
	}
	
	private void internal_logEvent( final String eventName ) {
		mainActivity.get().runOnUiThread( 
				new Runnable() {
					@Override
					public void run() {
						s_instance.logEvent( eventName );
					}
				} 
			);
	}
	
	public void logEvent( final String eventName ) {
		FlurryAgent.logEvent( eventName );
	}
	
	//---------------------
	// FlurryAgent.logEvent
	//---------------------
	public static void flurry_logEvent( final String eventName, final String parameterJson ) {
		s_instance.internal_logEvent( eventName, parameterJson );
	}
	
	private void internal_logEvent( final String eventName, final String parameterJson ) {
		// A fresh lock for each call pairs this caller with its own Runnable only.
		Object lock = new Object();
		ResultRunnable run = new ResultRunnable( lock ) {
			@Override
			public void run() {
				synchronized( this ) {
					// Text that is not JSON leaves the parameters empty, so the event is logged without them.
					JSONObject params = new JSONObject();
					try {
						params = new JSONObject( parameterJson );
					} catch (JSONException e) {
						e.printStackTrace();
					}
					s_instance.logEvent( eventName, params );
					// Wakes the waiting caller only after the event has been handed to Flurry.
					runEnd();
				}
			}
		};
		
		try {
			// Holding the lock across the post and the wait means runEnd on the UI thread cannot
			// take the lock and notify until wait has released it, so the wake-up is not lost if
			// the Runnable runs quickly.
			synchronized( lock ) {
				mainActivity.get().runOnUiThread( run );
				lock.wait();
			}
		} catch ( InterruptedException e ) {
			
		}
	}
	
	public void logEvent( final String eventName, final JSONObject params ) {
		try {
			// If the map conversion throws, the trace is printed and the event is not logged.
			FlurryAgent.logEvent( eventName, toStringMap(params) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//---------------------
	// FlurryAgent.logEvent
	//---------------------
	public static void flurry_logEvent( final String eventName, final boolean timed ) {
		s_instance.internal_logEvent( eventName, timed );
	}
	
	private void internal_logEvent( final String eventName, final boolean timed ) {
		Object lock = new Object();
		ResultRunnable run = new ResultRunnable( lock ) {
			@Override
			public void run() {
				synchronized( this ) {
					// Same blocking handshake as the parameter variant; the timed flag is passed
					// to Flurry unchanged.
					s_instance.logEvent( eventName, timed );
					runEnd();
				}
			}
		};
		
		try {
			synchronized( lock ) {
				mainActivity.get().runOnUiThread( run );
				lock.wait();
			}
		} catch ( InterruptedException e ) {
			
		}
	}
	
	public void logEvent( final String eventName, final boolean timed ) {
		FlurryAgent.logEvent( eventName, timed );
	}
	
	//---------------------
	// FlurryAgent.logEvent
	//---------------------
	public static void flurry_logEvent( final String eventName, final String parameterJson, final boolean timed ) {
		s_instance.internal_logEvent( eventName, parameterJson, timed );
	}
	
	private void internal_logEvent( final String eventName, final String parameterJson, final boolean timed ) {
		Object lock = new Object();
		ResultRunnable run = new ResultRunnable( lock ) {
			@Override
			public void run() {
				synchronized( this ) {
					// Text that is not JSON leaves the parameters empty, so the event is logged without them.
					JSONObject params = new JSONObject();
					try {
						params = new JSONObject( parameterJson );
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					s_instance.logEvent( eventName, params, timed );
					
					runEnd();
				}
			}
		};
		
		try {
			synchronized( lock ) {
				mainActivity.get().runOnUiThread( run );
				lock.wait();
			}
		} catch ( InterruptedException e ) {
			
		}
	}
	
	public void logEvent( final String eventName, final JSONObject params, final boolean timed ) {
		try {
			FlurryAgent.logEvent( eventName, toStringMap(params), timed );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each top-level key with its value's toString, so {"bet":20,"allIn":false} becomes
	 * bet="20" and allIn="false"; an empty object gives an empty map.
	 */
	public static Map<String, String> toStringMap(JSONObject object) throws JSONException {
	    Map<String, String> map = new HashMap<String, String>();

	    Iterator<String> keysItr = object.keys();
	    while(keysItr.hasNext()) {
	    	String key = keysItr.next();
	        Object value = object.get(key);

			// Nested objects and arrays are stored as their JSON text, not expanded into further
			// keys.
			map.put(key, value.toString());
	    }
	    return map;
	}
	
	/**
	 * The lifecycle callbacks do nothing, so the listener registration in getInstance does not
	 * affect sessions.
	 */
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

	}

	@Override
	public void onStop() {
		
	}
	
	@Override
	public void onDestroy(){
		
	}
}
