/*
 * Lets one thread run work on another and wait for it. The worker calls runEnd to notify the
 * thread waiting on the shared lock, and it can leave an int, boolean or String result for that
 * thread to read.
 */
package org.cocos2dx.heyzap;

// Runnable that carries a result back to a thread waiting on the given lock
public class ResultRunnable implements Runnable {

    private Object myLock = null;

    private int	    int_result;
    private boolean bool_result;
    private String  string_result;

    ResultRunnable(Object lock){
        this.myLock = lock;
    }

    public void runEnd() {
        synchronized(myLock) {
            // notify wakes a single waiter; the callers here give each call its own lock.
            myLock.notify();
        }
    }

    public int getIntResult() {
        return this.int_result;
    }

    public void setIntResult(int _i) {
        this.int_result = _i;
    }

    public boolean getBoolResult() {
        return this.bool_result;
    }

    public void setBoolResult(boolean _b) {
        this.bool_result = _b;
    }

    public String getStringResult() {
        return this.string_result;
    }

    public void setStringResult(String _str) {
        this.string_result = _str;
    }

    public void run() {
        runEnd();
    }
}
