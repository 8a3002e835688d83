// Stand-in for Google Play services' banner view com.google.android.gms.ads.AdView. No ad service
// here: the view shows nothing and never reports an ad loaded to its AdListener.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        // The view starts gone and takes no space in a layout, while the library's AdView starts
        // visible.
        setVisibility(GONE);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Requests nothing: no ad ever arrives. */
    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
