// Stand-in for the ironSource ad-quality SDK: the view test ViewSyncTask calls; no view matches.
package com.ironsource.adqualitysdk.sdk.i;

import android.view.View;

final class ke {

    static boolean ﻐ(View view, Object target, Object extra, boolean flagB, boolean flagC) {
        return false;
    }
}
