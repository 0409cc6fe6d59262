package com.ironsource.adqualitysdk.sdk.i;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

final class ViewSyncTask extends ir {
    final z outer;
    private Activity activity;
    private View view;

    ViewSyncTask(z outer, Activity activity, View view) {
        this.outer = outer;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void ﾒ() {
        // The shared list is cleared first so results from an earlier run never carry over into
        // this one.
        z.access$15700(outer).clear();
        z.access$16200(activity, view, z.access$16300(outer),
                z.c.access$17000(z.access$15800(outer)), z.c.access$16700(z.access$15800(outer)),
                z.c.access$16900(z.access$15800(outer)), z.access$15700(outer));

        if (ke.ﻐ(view, z.access$16300(outer), null,
                z.c.access$16700(z.access$15800(outer)),
                z.c.access$16900(z.access$15800(outer)))) {
            z.access$15700(outer).add(view);
        }

        // A copy is handed on, so a later run clearing the shared list leaves this result
        // untouched.
        ArrayList list = new ArrayList(z.access$15700(outer));
        // When the flag is set, delivery is deferred through t.ﻛ; otherwise the copy is delivered
        // inline on this thread.
        if (z.c.access$16600(z.access$15800(outer))) {
            t.ﻛ(new ViewSyncCallback(this, list));
        } else {
            z.access$16000(outer, list);
        }
    }
}
