// Stand-in for the ironSource ad-quality SDK: the base of the tasks that t.ﻛ runs.
package com.ironsource.adqualitysdk.sdk.i;

abstract class ir {

    public abstract void ﾒ();
}
