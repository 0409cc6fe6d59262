/*
 * Runs ViewSyncTask through t.ﻛ once with deferred delivery off and once with it on. Each time z
 * must receive an empty list that is a different object from its own views list, so a view left
 * there earlier is never handed back.
 */
package com.ironsource.adqualitysdk.sdk.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Job 14: the ad-quality view sync task, run by its stand-in inline and through its callback. */
@RunWith(RobolectricTestRunner.class)
public class ViewSyncTaskTest {

    @Test
    public void syncDeliversAFreshCopyInlineOrThroughTheCallback() {
        Activity activity = new AppFlow().launch(MainActivity.class, new Intent());
        View screen = activity.getWindow().getDecorView();
        z outer = new z();
        for (boolean deferred : new boolean[]{false, true}) {
            z.access$15800(outer).deferred = deferred;
            z.access$15700(outer).add(new View(activity)); // left over from an earlier run
            // Cleared so that a missing delivery fails the check instead of passing on the
            // previous loop's list.
            outer.delivered = null;
            t.ﻛ(new ViewSyncTask(outer, activity, screen));
            assertEquals(Collections.emptyList(), outer.delivered);
            assertNotSame(z.access$15700(outer), outer.delivered);
        }
    }
}
