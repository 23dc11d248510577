/*
 * Runnable that a waiting thread posts to another thread, carrying a bool, int or string result.
 * It signals completion by notifying the lock the poster waits on.
 */
package org.cocos2dx.facebook;

public class ResultRunnable implements Runnable {

    private boolean bool_result;
    private int int_result;
    private String string_result;
    private Object myLock = null;

    ResultRunnable(Object lock)
    {
        this.myLock = lock;
    }

    /**
     * Notifies one thread waiting on the shared lock; blocks until the waiter has released it by
     * entering `wait()`.
     */
    public void runEnd() {
        synchronized (myLock) {
            myLock.notify();
        }
    }

    public int getIntResult() {
        return int_result;
    }

    public void setIntResult(int _i) {
        int_result = _i;
    }

    public boolean getBoolResult() {
        return bool_result;
    }

    public void setBoolResult(boolean _b) {
        bool_result = _b;
    }

    public String getStringResult() {
        return string_result;
    }

    public void setStringResult(String _str) {
        string_result = _str;
    }

    /**
     * Default run only signals completion; subclasses set a result first, then call `runEnd`.
     */
    @Override
    public void run() {
        runEnd();
    }
}
