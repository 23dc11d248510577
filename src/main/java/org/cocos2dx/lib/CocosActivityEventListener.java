/*
 * Defines callbacks for an Android activity's result delivery and its pause, resume, stop and
 * destroy lifecycle events.
 */
package org.cocos2dx.lib;

import android.content.Intent;

public interface CocosActivityEventListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onDestroy();
    void onPause();
    void onResume();
    void onStop();
}
