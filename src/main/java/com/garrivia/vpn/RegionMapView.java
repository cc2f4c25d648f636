/*
 * Draws a picture of the chosen region, clipped to a rounded card, and animates a zoom-out and a
 * pulsing marker with a per-frame callback. show() picks the picture for the region. When the
 * picture changes, load() decodes it at reduced size and resets the zoom. ensureTicking() then
 * posts the frame callback, which eases the zoom toward 1 and advances the pulse until neither is
 * needed. onDraw reads the shared map, zoom, pulse and live fields, so every change ends in
 * invalidate(), and detaching cancels the callback.
 */
package com.garrivia.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;

// Shows a map picture of the selected region inside a rounded card, with a
// pulsing marker and the region name while the connection is live.
public class RegionMapView extends View {
    private Bitmap map;
    /**
     * Resource id of the decoded picture; show() skips decoding when it is unchanged, and
     * comparing it to the overview id decides whether the marker is drawn and pulses.
     */
    private int mapRes;
    private String selected = "";
    private boolean live;
    private float zoom = 1f;
    private float pulse;
    private long lastFrame;
    private final Choreographer.FrameCallback frame = this::onFrame;
    /**
     * True while a frame callback is posted; cleared when the animation settles or on detach, so a
     * callback already queued returns without doing anything.
     */
    private boolean ticking;
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint credit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF card = new RectF();
    private final Path clip = new Path();
    /**
     * Size the cached clip path was built for; both start at 0, so the first draw at a real size
     * builds the path.
     */
    private int clipWidth;
    private int clipHeight;
    private final float density;

    public RegionMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        label.setColor(Color.WHITE);
        label.setFakeBoldText(true);
        label.setShadowLayer(4f * density, 0, 1f, Color.argb(180, 0, 0, 0));
        credit.setColor(Color.argb(210, 255, 255, 255));
        credit.setTextSize(10f * density);
        credit.setShadowLayer(3f * density, 0, 1f, Color.argb(160, 0, 0, 0));
        // Starts on the overview picture, unzoomed, before any show() call.
        load(R.drawable.map_asia, false);
    }

    public void show(String city, ArrayList<String> cities, boolean active) {
        selected = city == null ? "" : city;
        // While the connection is inactive the overview is shown whatever city is selected, so
        // disconnecting switches back to it.
        int next = picture(active ? selected : "");
        if (next != mapRes) load(next, active);
        live = active;
        ensureTicking();
        invalidate();
    }

    private int picture(String city) {
        if ("香港".equals(city)) return R.drawable.map_hongkong;
        if ("日本".equals(city)) return R.drawable.map_tokyo;
        if ("马来西亚".equals(city)) return R.drawable.map_kuala;
        if ("韩国".equals(city)) return R.drawable.map_seoul;
        if ("台湾".equals(city)) return R.drawable.map_taipei;
        if ("新加坡".equals(city)) return R.drawable.map_singapore;
        return R.drawable.map_asia;
    }

    private void load(int res, boolean active) {
        mapRes = res;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), res, bounds);
        // Sampling keeps the decoded bitmap near the screen width instead of
        // decoding the full-size picture.
        int target = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        int sample = 1;
        // Doubles the sample size while both halved dimensions still reach the screen width; e.g.
        // a 4000x3000 picture on a 1080-pixel screen stops at 2 (2000x1500), since 4 would give
        // 1000x750, below 1080.
        while (bounds.outWidth / (sample * 2) >= target && bounds.outHeight / (sample * 2) >= target) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 drops the alpha channel and uses half the memory per pixel of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sample;
        Bitmap loaded = BitmapFactory.decodeResource(getResources(), res, options);
        // The old bitmap is recycled only after the new one has been decoded, and never when the
        // decoder hands back the same object.
        if (map != null && map != loaded) map.recycle();
        map = loaded;
        // Selecting a region starts 45% zoomed in; the frame callback eases it
        // back to the normal fill. The Asia overview starts unzoomed.
        zoom = active ? 1.45f : 1f;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensureTicking();
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing the flag before removing the callback makes any callback already dispatched
        // return without posting again.
        ticking = false;
        Choreographer.getInstance().removeFrameCallback(frame);
        super.onDetachedFromWindow();
    }

    /**
     * The guard stops a second callback being posted, which would advance the animation twice per
     * frame. Resetting lastFrame keeps idle time out of the first delta. A view out of its window
     * starts no loop; attaching starts it.
     */
    private void ensureTicking() {
        if (!ticking && isAttachedToWindow()) {
            ticking = true;
            lastFrame = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    private void onFrame(long t) {
        if (!ticking) return;
        // Delta in seconds, capped at 0.05 so a stalled frame cannot make the animation jump; a
        // 200 ms gap advances as 50 ms.
        float d = Math.min((t - lastFrame) / 1_000_000_000f, 0.05f);
        lastFrame = t;
        boolean zooming = Math.abs(1f - zoom) >= 0.004f;
        if (zooming) {
            // Closes a fixed share of the remaining gap each frame; at 60 fps (d≈0.0167) that is
            // about 3.7%, so 1.45 settles to 1 in roughly two seconds.
            zoom += (1f - zoom) * Math.min(1f, d * 2.2f);
            // Stop once visually converged instead of chasing the exponential tail.
            if (Math.abs(1f - zoom) < 0.004f) {
                zoom = 1f;
                zooming = false;
            }
        }
        // Same condition that onDraw uses to draw the marker, so the pulse only advances while it
        // is visible.
        boolean pulsing = live && mapRes != R.drawable.map_asia;
        if (pulsing) pulse += d;
        invalidate();
        if (zooming || pulsing) {
            Choreographer.getInstance().postFrameCallback(frame);
        } else {
            // Nothing is animating, so the loop stops; the next show() or attach starts it again.
            ticking = false;
        }
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        card.set(0, 0, w, h);
        c.save();
        c.clipPath(round());
        if (map != null) {
            // Scales to cover the view: the larger ratio fills both axes, then zoom enlarges it
            // further. A 2000x1500 bitmap in a 1000x500 view takes max(0.5, 0.333)=0.5, or 0.725
            // at zoom 1.45.
            float base = Math.max(w / (float) map.getWidth(), h / (float) map.getHeight()) * zoom;
            // The offsets are negative when the scaled map overflows the view, so it is cropped
            // equally on both sides.
            float x = (w - map.getWidth() * base) / 2f;
            float y = (h - map.getHeight() * base) / 2f;
            c.save();
            c.translate(x, y);
            c.scale(base, base);
            c.drawBitmap(map, 0, 0, null);
            c.restore();
        }
        if (live && mapRes != R.drawable.map_asia) {
            // The halo radius swings between 9 and 15 dp around 12; sin(pulse*4) repeats about
            // every 1.57 seconds.
            float radius = (12f + (float) Math.sin(pulse * 4f) * 3f) * density;
            dot.setColor(Color.argb(80, 43, 108, 255));
            c.drawCircle(w / 2f, h / 2f, radius, dot);
            dot.setColor(Color.WHITE);
            c.drawCircle(w / 2f, h / 2f, 8f * density, dot);
            dot.setColor(Color.parseColor("#2B6CFF"));
            c.drawCircle(w / 2f, h / 2f, 5f * density, dot);
            label.setTextSize(16f * density);
            float tw = label.measureText(selected);
            // Centres the label by its measured width, with the baseline 16 dp above the marker
            // centre.
            c.drawText(selected, (w - tw) / 2f, h / 2f - 16f * density, label);
        }
        c.drawText("© OpenStreetMap", 10f * density, h - 8f * density, credit);
        c.restore();
    }

    /**
     * Rebuilds the rounded path only when the view size changes, so ordinary frames reuse it.
     */
    private Path round() {
        int w = getWidth();
        int h = getHeight();
        if (w != clipWidth || h != clipHeight) {
            clip.reset();
            card.set(0, 0, w, h);
            clip.addRoundRect(card, 22f * density, 22f * density, Path.Direction.CW);
            clipWidth = w;
            clipHeight = h;
        }
        return clip;
    }
}
