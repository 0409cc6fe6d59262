/*
 * A static helper that leaves the current screen for the stream selector. It reuses a selector
 * that is already open rather than stacking a second one, plays a fade and finishes the calling
 * activity.
 */
package com.gardalio.tvshowmovies1.utils;

import android.app.Activity;
import android.content.Intent;

import com.gardalio.tvshowmovies1.activities.StreamSelectorActivity;

public final class SourceSwitchNavigator {

    private SourceSwitchNavigator() {
    }

    /**
     * Returns to the stream selector. A selector already in the back stack is brought to the
     * front, and the activities above it are closed, instead of a second one being started. The
     * caller finishes too.
     */
    @SuppressWarnings("deprecation")
    public static void openStreamSelector(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(activity, StreamSelectorActivity.class);
        // With both flags, a selector already in the task gets onNewIntent and keeps its state,
        // rather than being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // This must follow startActivity to replace the default animation; the call is deprecated
        // on newer APIs, hence the suppression.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }
}
