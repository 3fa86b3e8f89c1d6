/*
 * Tilts a page image and shifts its margins in response to device-rotation broadcasts, lagging
 * behind the device. The receiver clamps pitch and roll, stores them as targets along with margin
 * shifts scaled by parallaxIntensity, and invalidates the view. Each onDraw then moves the applied
 * rotation and margin offsets one unit towards their targets and applies them. Margins are offsets
 * from the values the view had at its first draw.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.model.Asset;

public class ParallaxPageView extends ImageAssetView  {

    /**
     * Limits for incoming pitch and roll; values outside ±10 and ±6 are clamped.
     */
    private int maxPitch = 10;
    private int maxRoll = 6;
    /**
     * Scales the margin shift per unit of pitch or roll; at 0 the view only rotates.
     */
    private int parallaxIntensity = 0;

    /**
     * Latest clamped readings; onDraw compares their integer parts with the rotation it applies.
     */
    private float targetPitch = 0;
    private float targetRoll = 0;
    /**
     * Rotation actually applied, stepped by 1 per draw towards the targets.
     */
    private int rotationX = 0;
    private int rotationY = 0;

    /**
     * Margins captured at the first onDraw; offsets are added to these values so shifts never pile
     * up.
     */
    private int baseLeftMargin = 0;
    private int baseTopMargin = 0;
    /**
     * Applied offsets, moving by 1 px per draw towards the adjust values.
     */
    private int leftOffset = 0;
    private int topOffset = 0;
    private int leftMarginAdjust = 0;
    private int topMarginAdjust = 0;
    private Boolean marginsCaptured = false;

    private BroadcastReceiver rotationReceiver = null;

    public ParallaxPageView(Context context, Asset asset) {
        super(context, asset);
        rotationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as 0, which steers the view back to flat and unshifted.
                float rotationPitch = intent.getFloatExtra("rotationPitch", 0);
                float rotationRoll = intent.getFloatExtra("rotationRoll", 0);

                setRotationPitch(rotationPitch);
                setRotationRoll(rotationRoll);

                invalidate();

            }
        };

        // Registered in the constructor and unregistered when the view is detached.
        IntentFilter filter = new IntentFilter("QBookNotification.action.ParallaxMoving");
        LocalBroadcastManager.getInstance(context).registerReceiver(rotationReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(rotationReceiver);
    }

    public int getParallaxIntensity() {
        return parallaxIntensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The params are cast, so the parent must supply FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        // 一番最初だけ保存する
        if (!marginsCaptured) {
            baseLeftMargin = params.leftMargin;
            baseTopMargin = params.topMargin;
            marginsCaptured = true;
        }

        // ラグを出すためちょっとづつ回転させる
        if ((int) targetPitch > rotationX) rotationX++;
        if ((int) targetRoll > rotationY) rotationY++;

        if ((int) targetPitch < rotationX) rotationX--;
        if ((int) targetRoll < rotationY) rotationY--;

        if (leftMarginAdjust > leftOffset) leftOffset++;
        if (leftMarginAdjust < leftOffset) leftOffset--;
        if (topMarginAdjust > topOffset) topOffset++;
        if (topMarginAdjust < topOffset) topOffset--;

        params.leftMargin = baseLeftMargin + leftOffset;
        params.topMargin = baseTopMargin + topOffset;

        // Setting the params again makes the new margins take effect through a layout pass.
        setLayoutParams(params);

        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        setRotationX(rotationX);
        setRotationY(rotationY);
    }

    /**
     * Sets the target offset directly; the next broadcast recomputes it from the pitch.
     */
    public void setLeftMarginAdjust(int leftMarginAdjust) {
        this.leftMarginAdjust = leftMarginAdjust;
    }

    public void setParallaxIntensity(int parallaxIntensity) {
        this.parallaxIntensity = parallaxIntensity;
    }

    public void setRotationPitch(float rotationPitch) {
        // 異常値対策
        if (rotationPitch > maxPitch) rotationPitch = maxPitch;
        if (rotationPitch < -maxPitch) rotationPitch = -maxPitch;

        this.targetPitch = rotationPitch;
        // Tilting moves the page the opposite way horizontally. Example: intensity 6 and pitch 9
        // give 9/3 × −6 = −18 px; a pitch of 15 is clamped to 10 first, giving −20.
        this.leftMarginAdjust = (int)((rotationPitch / 3f) * (this.parallaxIntensity * -1f));
    }

    public void setRotationRoll(float rotationRoll) {
        // 異常値対策
        if (rotationRoll > maxRoll) rotationRoll = maxRoll;
        if (rotationRoll < -maxRoll) rotationRoll = -maxRoll;

        this.targetRoll = rotationRoll;
        // Example: intensity 6 and roll 4 give 4/2 × 6 = 12 px; rolls beyond ±6 are clamped,
        // giving at most ±18.
        this.topMarginAdjust = (int)((rotationRoll / 2f) * this.parallaxIntensity);
    }

    public void setTopMarginAdjust(int topMarginAdjust) {
        this.topMarginAdjust = topMarginAdjust;
    }
}
