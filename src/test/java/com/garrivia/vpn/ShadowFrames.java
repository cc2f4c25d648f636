package com.garrivia.vpn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * The connect page's globe and map run a frame loop for as long as they animate. Robolectric runs
 * frames as soon as the looper idles, so such a loop never lets it go idle: under the tests the
 * views keep their state and draw, without the loop.
 */
public final class ShadowFrames {
    private ShadowFrames() {}

    @Implements(EarthView.class)
    public static class Globe extends ShadowView {
        @Implementation protected void ensureTicking() {}
    }

    @Implements(RegionMapView.class)
    public static class Map extends ShadowView {
        @Implementation protected void ensureTicking() {}
    }
}
