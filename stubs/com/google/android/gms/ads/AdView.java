// Stand-in for Google Play services' AdView, which no registry here serves: an empty view that a
// layout can inflate; loadAd shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("ads", "ad requested; this stand-in shows none");
    }
}
