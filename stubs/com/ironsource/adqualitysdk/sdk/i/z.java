// Stand-in for the ironSource ad-quality SDK: the view-sync state that ViewSyncTask and ViewSyncCallback use; it collects and delivers nothing.
package com.ironsource.adqualitysdk.sdk.i;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class z {

    private final List<View> views = new ArrayList<>();
    private final c settings = new c();

    static List<View> access$15700(z outer) {
        return outer.views;
    }

    static c access$15800(z outer) {
        return outer.settings;
    }

    static void access$16000(z outer, List<View> views) {
    }

    static void access$16200(Activity activity, View view, Object target, boolean flagA,
                             boolean flagB, boolean flagC, List<View> views) {
    }

    static Object access$16300(z outer) {
        return null;
    }

    static final class c {

        static boolean access$16600(c settings) {
            return false;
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
