// Stand-in for the ironSource ad-quality SDK: the view-sync state that ViewSyncTask and ViewSyncCallback use; it collects nothing and keeps the list last delivered.
package com.ironsource.adqualitysdk.sdk.i;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class z {

    private final List<View> views = new ArrayList<>();
    private final c settings = new c();
    /** The list last handed to access$16000. */
    List<View> delivered;

    static List<View> access$15700(z outer) {
        return outer.views;
    }

    static c access$15800(z outer) {
        return outer.settings;
    }

    static void access$16000(z outer, List<View> views) {
        outer.delivered = views;
    }

    static void access$16200(Activity activity, View view, Object target, boolean flagA,
                             boolean flagB, boolean flagC, List<View> views) {
    }

    static Object access$16300(z outer) {
        return null;
    }

    static final class c {
        /** Whether results are delivered later, through t. */
        boolean deferred;

        static boolean access$16600(c settings) {
            return settings.deferred;
        }

        static boolean access$16700(c settings) {
            return false;
        }

        static boolean access$16900(c settings) {
            return false;
        }

        static boolean access$17000(c settings) {
            return false;
        }
    }
}
