// Stand-in for the ironSource ad-quality SDK: runs a handed task.
package com.ironsource.adqualitysdk.sdk.i;

final class t {

    /**
     * Runs the task right away on the calling thread.
     */
    static void ﻛ(ir task) {
        task.ﾒ();
    }
}
