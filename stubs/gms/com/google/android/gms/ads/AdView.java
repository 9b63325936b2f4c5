// Stand-in for Google's ad library: an ad service is not rebuilt here; this view shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    // With no ad the banner takes no room unless the layout gives it an exact size.
    @Override protected void onMeasure(int w, int h) { setMeasuredDimension(resolveSize(0, w), resolveSize(0, h)); }

    public void loadAd(AdRequest request) {}
    public void setAdListener(AdListener listener) {}
    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
