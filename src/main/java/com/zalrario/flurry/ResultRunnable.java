/*
 * Runnable that, via runEnd, wakes one thread waiting on the lock passed to its constructor; the
 * default run does only that. Its int, boolean and string fields hold a result that a subclass can
 * set for the caller.
 */
package com.zalrario.flurry;

public class ResultRunnable implements Runnable {
	private Object myLock = null;
	private int int_result;
	private boolean	bool_result;
	private String string_result;

	ResultRunnable( Object lock ) {
		myLock = lock;
	}
	
	public void runEnd() {
		synchronized ( myLock ) {
			myLock.notify();
		}
	}
	
	public int getIntResult() {
		return int_result;
	}
	public void setIntResult( int _i ) {
		int_result = _i;
	}
	public boolean getBoolResult() {
		return bool_result;
	}
	public void setBoolResult( boolean _b ) {
		bool_result = _b;
	}
	public String getStringResult() {
		return string_result;
	}
	public void setStringResult( String _str ) {
		string_result = _str;
	}

	@Override
	public void run() {
		this.runEnd();
	}
}
