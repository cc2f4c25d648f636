/*
 * Draws an animated globe whose spin, glow and orbiting rocket reflect a four-state connection
 * phase. playConnect and playDisconnect start a timed spin lasting SPIN_MS that settles the phase
 * to CONNECTED or IDLE and posts that phase to the listener; showConnected and showIdle jump
 * straight to a settled state. A single Choreographer frame loop, started by ensureTicking and
 * stopped on detach, advances the angles and fade values each frame, and onDraw renders only from
 * those fields.
 */
package com.garrivia.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

public class EarthView extends View {
    public static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2, DISCONNECTING = 3;
    private int phase = IDLE;
    private Listener listener;
    /**
     * glow runs from 0 to 1 and sets the halo, rim and shading strength; rocketAlpha runs from 0
     * to 1; direction is 1 for connect and -1 for disconnect.
     */
    private float earthAngle = 0f, rocketAngle = -30f, glow = 0f, rocketAlpha = 0f;
    private int direction = 1;
    private final Paint ocean = new Paint(Paint.ANTI_ALIAS_FLAG), land = new Paint(Paint.ANTI_ALIAS_FLAG),
            cloud = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint(Paint.ANTI_ALIAS_FLAG),
            glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG),
            body = new Paint(Paint.ANTI_ALIAS_FLAG), window = new Paint(Paint.ANTI_ALIAS_FLAG),
            flame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean ticking;
    /**
     * lastFrame gives the per-frame time step; phaseStart is the reference for timed-spin
     * progress.
     */
    private long lastFrame, phaseStart;
    private final Choreographer.FrameCallback frame = this::onFrame;
    private static final long SPIN_MS = 2800;

    public interface Listener { void onPhase(int phase); }

    public EarthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ocean.setColor(Color.parseColor("#3B82F6"));
        land.setColor(Color.parseColor("#7DDE9A"));
        cloud.setColor(Color.argb(170, 255, 255, 255));
        rim.setStyle(Paint.Style.STROKE); rim.setStrokeWidth(8f);
        body.setColor(Color.WHITE);
        window.setColor(Color.parseColor("#7DD3FC"));
        flame.setColor(Color.parseColor("#FB923C"));
        setClickable(true);
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public int getPhase() { return phase; }
    public boolean isBusy() { return phase == CONNECTING || phase == DISCONNECTING; }

    /**
     * Resetting phaseStart means a call during a spin restarts the full SPIN_MS, while rocketAngle
     * carries on from where the rocket was.
     */
    public void playConnect() {
        direction = 1; rocketAlpha = 1f;
        phase = CONNECTING; phaseStart = System.nanoTime(); ensureTicking();
    }

    public void playDisconnect() {
        direction = -1; rocketAlpha = 1f;
        phase = DISCONNECTING; phaseStart = System.nanoTime(); ensureTicking();
    }

    /**
     * Setting these fields alone is enough while the loop runs, since each frame redraws.
     */
    public void showConnected() { phase = CONNECTED; glow = 1f; rocketAlpha = 0f; ensureTicking(); }
    public void showIdle() { phase = IDLE; glow = 0f; rocketAlpha = 0f; invalidate(); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); ensureTicking(); }
    /**
     * ticking is cleared so a callback already queued returns without reposting itself.
     */
    @Override protected void onDetachedFromWindow() {
        ticking = false; Choreographer.getInstance().removeFrameCallback(frame); super.onDetachedFromWindow();
    }

    /**
     * The guard keeps one pending callback per frame. Two would double the spin speed. A view out
     * of its window starts no loop; attaching starts it.
     */
    private void ensureTicking() {
        if (!ticking && isAttachedToWindow()) {
            ticking = true; lastFrame = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    private void onFrame(long now) {
        if (!ticking) return;
        // The step is capped at 0.05s, so after a stall the spin jumps at most 460 * 0.05 = 23
        // degrees in one frame.
        float dt = Math.min((now - lastFrame) / 1e9f, 0.05f);
        lastFrame = now;
        // Elapsed time in milliseconds, to compare with SPIN_MS.
        float elapsed = (now - phaseStart) / 1e6f;
        if (phase == CONNECTING || phase == DISCONNECTING) {
            earthAngle += 460f * direction * dt;
            rocketAngle += 430f * direction * dt;
            float progress = Math.min(elapsed / SPIN_MS, 1f);
            // The rocket stays opaque until 78% progress and then fades linearly; at progress 0.89
            // alpha is 1 - 0.11 / 0.22 = 0.5, reaching 0 at the end.
            rocketAlpha = progress < 0.78f ? 1f : 1f - (progress - 0.78f) / 0.22f;
            // Glow ramps up over a connect and down over a disconnect.
            glow = direction > 0 ? progress : (1f - progress);
            if (progress >= 1f) {
                if (phase == CONNECTING) { phase = CONNECTED; glow = 1f; }
                else { phase = IDLE; glow = 0f; }
                rocketAlpha = 0f;
                // The settled phase is copied so the listener receives the value reached here,
                // delivered on the UI thread after this frame.
                if (listener != null) { int settled = phase; post(() -> listener.onPhase(settled)); }
            }
        } else if (phase == CONNECTED) {
            earthAngle += 16f * dt; glow = 1f; rocketAlpha = 0f;
        } else {
            earthAngle += 8f * dt; glow = 0f; rocketAlpha = 0f;
        }
        invalidate();
        // The loop reposts in every phase, so a settled globe keeps turning, 16 degrees per second
        // when connected and 8 when idle.
        Choreographer.getInstance().postFrameCallback(frame);
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // For a 400 by 300 view the center is (200, 150) and the radius is 150 * 0.62 = 93.
        float radius = Math.min(cx, cy) * 0.62f;
        // Rebuilt on each draw because the center, radius and glow may all change; the halo
        // reaches 1.45 times the radius with peak alpha 150 * glow.
        glowPaint.setShader(new RadialGradient(cx, cy, radius * 1.45f,
                new int[]{Color.argb((int)(150 * glow), 96, 165, 250), Color.TRANSPARENT},
                new float[]{0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius * 1.45f, glowPaint);
        canvas.save();
        // Rotation and the circular clip apply only to the ocean, land and clouds; the two
        // restores below undo them in reverse order.
        canvas.rotate(earthAngle, cx, cy);
        canvas.drawCircle(cx, cy, radius, ocean);
        canvas.save();
        canvas.clipPath(circle(cx, cy, radius));
        land.setColor(Color.parseColor("#86EFAC"));
        canvas.drawOval(cx - radius * 0.78f, cy - radius * 0.22f, cx - radius * 0.18f, cy + radius * 0.62f, land);
        canvas.drawOval(cx - radius * 0.28f, cy - radius * 0.55f, cx + radius * 0.18f, cy + radius * 0.05f, land);
        canvas.drawOval(cx + radius * 0.02f, cy - radius * 0.08f, cx + radius * 0.62f, cy + radius * 0.55f, land);
        canvas.drawCircle(cx + radius * 0.55f, cy + radius * 0.42f, radius * 0.11f, land);
        land.setColor(Color.parseColor("#4ADE80"));
        canvas.drawOval(cx - radius * 0.62f, cy - radius * 0.08f, cx - radius * 0.28f, cy + radius * 0.42f, land);
        cloud.setColor(Color.argb(160, 255, 255, 255));
        canvas.drawOval(cx - radius * 0.4f, cy - radius * 0.2f, cx + radius * 0.35f, cy + radius * 0.08f, cloud);
        canvas.drawOval(cx - radius * 0.1f, cy + radius * 0.22f, cx + radius * 0.5f, cy + radius * 0.42f, cloud);
        canvas.restore();
        canvas.restore();
        // Drawn after the restores, so the highlight stays fixed at the top left while the globe
        // turns; the dark edge alpha is 130 when idle and 80 when connected.
        shade.setShader(new RadialGradient(cx - radius * 0.35f, cy - radius * 0.4f, radius * 1.4f,
                new int[]{Color.argb(90, 255, 255, 255), Color.TRANSPARENT, Color.argb(80 + (int)(50 * (1f - glow)), 15, 23, 42)},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, shade);
        // The rim alpha is 220 * glow, so it is invisible while idle.
        rim.setColor(Color.argb((int)(220 * glow), 147, 197, 253));
        canvas.drawCircle(cx, cy, radius + 6f, rim);
        if (rocketAlpha > 0.02f) {
            double rad = Math.toRadians(rocketAngle);
            // The rocket orbits on an ellipse 46 pixels past the globe horizontally and 34
            // vertically.
            float rx = cx + (float) Math.cos(rad) * (radius + 46f);
            float ry = cy + (float) Math.sin(rad) * (radius + 34f);
            canvas.save();
            canvas.translate(rx, ry);
            // Turning by 90 degrees either way points the nose along the direction of travel.
            canvas.rotate(rocketAngle + (direction > 0 ? 90f : -90f));
            int a = (int)(255 * Math.max(0f, rocketAlpha));
            flame.setAlpha(a); body.setAlpha(a); window.setAlpha(a);
            canvas.drawOval(-7f, 10f, 7f, 28f, flame);
            canvas.drawRoundRect(-11f, -16f, 11f, 16f, 8f, 8f, body);
            Path nose = new Path();
            nose.moveTo(-11f, -10f); nose.lineTo(0f, -30f); nose.lineTo(11f, -10f); nose.close();
            canvas.drawPath(nose, body);
            canvas.drawCircle(0f, -2f, 4.5f, window);
            canvas.restore();
            // The three paints are shared across draws, so full alpha is restored for the next
            // frame.
            body.setAlpha(255); window.setAlpha(255); flame.setAlpha(255);
        }
    }

    private Path circle(float cx, float cy, float radius) {
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        return path;
    }
}
