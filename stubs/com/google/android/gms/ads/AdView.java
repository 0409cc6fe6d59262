// Stand-in for the Google Mobile Ads SDK: a banner view that stays empty and reports loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports loaded to the listener from a main-thread post. */
    public void loadAd(AdRequest request) {
        // Needs no unit id or size here; the Google Mobile Ads SDK throws without them.
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdLoaded());
    }

    public void destroy() {
    }
}
