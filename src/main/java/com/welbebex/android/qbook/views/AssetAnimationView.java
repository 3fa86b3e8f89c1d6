/*
 * Plays an element's image assets as a frame-by-frame animation inside a view. The constructor
 * reads the element's first timeline and first action, decodes the first asset as a still start
 * frame, and starts a background task that fills frameBitmaps. Each onDraw paints one frame and,
 * while running, schedules the next redraw after frameInterval or loopDelay, so playback is driven
 * by repeated invalidation rather than a timer. Local broadcasts about page changes and opening
 * windows start or stop playback, and clicks restart it when the action is playable.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.BookTextItem;
import com.welbebex.android.qbook.model.AnimationTimeline;
import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.model.ElementAction;

import java.util.List;

public class AssetAnimationView extends ElementView implements View.OnClickListener, BookTextItem {

    /**
     * One decoded bitmap per asset, filled by the background task in asset order; entries stay
     * null until decoded, and onDraw skips null or recycled entries.
     */
    public Bitmap[] frameBitmaps;
    private AnimationTimeline timeline = null;
    private ElementAction playable = null;
    private List<Asset> frames = null;
    /**
     * Index of the frame the next onDraw paints; onDraw keeps it between 0 and frameCount - 1.
     */
    private int currentFrame = 0;
    private int frameCount = 0;
    private int loopDelay = 0;
    private int frameInterval = 0;
    /**
     * True while onDraw should advance frames and schedule another redraw.
     */
    private boolean running = false;
    private String identifier;
    /**
     * First asset decoded in the constructor so something can be drawn before the background task
     * finishes; it is recycled and cleared on the first animated draw, after which frames come
     * from frameBitmaps.
     */
    private Bitmap startFrame = null;
    private Element element;
    private final BroadcastReceiver pageChangeReceiver;
    private int elementId;
    private final int pageNumber;
    /**
     * Starts as the timeline's looping flag, is forced false for playable actions and is cleared
     * whenever an animation stops or completes a pass; onLayout starts the animation while it is
     * set.
     */
    private boolean looping = false;

    public AssetAnimationView(Context context, Element element, double pixelRatio) {
        super(context);
        this.element = element;
        this.elementId = element.getId();
        this.setBackgroundColor(Color.TRANSPARENT);

        this.frames = element.getAssets();
        // Only the first timeline and first action are used, and get(0) throws on an empty list,
        // so the element needs at least one timeline, one action and, for the start frame, one
        // asset.
        this.timeline = element.getTimelines().get(0);
        this.playable = element.getActions().get(0);

        pageNumber = element.getPage().getPageNumber();

        Log.d("Anim:", "Playable: " + playable.isPlayable());

        frameBitmaps = new Bitmap[element.getAssets().size()];
        looping = timeline.isLooping();
        identifier = element.getIdentifier();


        // The task runs while the constructor continues, so frameBitmaps may still hold nulls when
        // the first draws happen.
        new FrameLoadTask(this.getContext(), this, element).execute();


        pageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A page change away from this element's page stops and rewinds the animation; a
                // change to its own page restarts it from frame 0 only when the timeline
                // auto-starts.
                if ("QBookNotification.action.PageChanged" == action) {
                    int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);

                    if (pageNumber != AssetAnimationView.this.pageNumber) {
                        stopAnimation();
                        currentFrame = 0;
                    }

                        if (pageNumber == AssetAnimationView.this.pageNumber && timeline.isAutoStart()) {
                            currentFrame = 0;
                            startAnimation();
                        }



                } else if ("QBookNotification.action.ActivityWindowWillOpen" == action) {
                    // Opening an activity window stops and rewinds the animation without
                    // restarting it.
                    stopAnimation();
                    currentFrame = 0;
                }
            }
        };
        // The receiver is registered only here and removed in onDetachedFromWindow, so a view that
        // is detached and attached again no longer hears these broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(pageChangeReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pageChangeReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));

        this.frameCount = frames.size();

        // Timeline values are scaled by 1000/90 and rounded to whole milliseconds for
        // postInvalidateDelayed; for example a frame interval of 4.5 gives round(4500 / 90) = 50
        // ms, and 3 gives round(33.33) = 33 ms.
        loopDelay = (int) Math.round(timeline.getLoopDelay() * 1000.0 / 90.0);
        frameInterval = (int) Math.round(timeline.getFrameInterval() * 1000.0 / 90.0);

        Log.d("Anim:", "Frame Interval: " + frameInterval);
        // A playable animation waits for a click instead of being started from onLayout.
        if (playable.isPlayable()) looping = false;


        Asset assetFrameStart;

        assetFrameStart = element.getAssets().get(0);

        // The pixel ratio is set on the asset before decoding, and the bitmap is requested at the
        // element's size truncated to ints.
        assetFrameStart.setPixelRatio(pixelRatio);
        startFrame = assetFrameStart.getBitmap((int) element.getWidth(), (int) element.getHeight());
        // Without this a View subclass may skip onDraw, and onDraw is what advances the frames.
        this.setWillNotDraw(false);
    }

    /**
     * Reports the timeline's auto-start flag; stopAnimation uses it to decide whether the view
     * keeps drawing after stopping.
     */
    public boolean isTimelineReady() {
        return timeline.isAutoStart();
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Rewinds and sets running, then invalidates; the resulting onDraw begins the chain of delayed
     * redraws that steps through the frames.
     */
    public void startAnimation() {
        currentFrame = 0;
        running = true;
        Log.w("AssetAnimationView", startFrame == null ? "StartFrame is NULL" : "StartFrame is not NULL");
        this.setWillNotDraw(false);
        this.invalidate();
    }

    /**
     * Clearing running ends the chain at the next onDraw, which still paints once without
     * scheduling another. Views whose timeline does not auto-start also stop drawing until
     * startAnimation turns drawing back on.
     */
    public void stopAnimation() {
        this.invalidate();     
        this.running = false;
        this.looping = false;
        if (!this.isTimelineReady()) {
            this.setWillNotDraw(true);
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public void onClick(View v) {
        Log.w("AssetAnimationView", "onClick BASIC INTERACTION not implemented");
        if (running) {
            Log.w("AssetAnimationView", "Running true");
            stopAnimation();
        }
        if (playable.isPlayable()) {
            this.setBackgroundColor(Color.TRANSPARENT);
            startAnimation();
        } else {
            Log.w("AssetAnimationView", "BASIC INTERACTION not implemented");
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both actions were registered with this one receiver, and unregistering removes all of
        // its filters at once.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pageChangeReceiver);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // Every frame is scaled into a rectangle of the element's width and height, truncated to
        // ints, whatever the bitmap's own size.
        Rect r = new Rect(0, 0, (int) (this.element.getWidth()), (int) this.element.getHeight());

        // The start frame wins while it exists; only after it is recycled does onDraw read
        // frameBitmaps[currentFrame].
        if (startFrame == null) {
            Bitmap bitmap = frameBitmaps[currentFrame];

            if (bitmap != null && (!bitmap.isRecycled())) {
                Rect r2 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, r2, r, null);
            }
        } else {
            Rect r2 = new Rect(0, 0, startFrame.getWidth(), startFrame.getHeight());
            canvas.drawBitmap(startFrame, r2, r, null);
        }

        // Trace with frameCount 3: the draws of frames 0 and 1 each post a redraw after
        // frameInterval; the draw of frame 2 moves currentFrame to 3, which ends the pass. A
        // non-looping timeline then rests on frame 2 if it holds the last frame, else on frame 0;
        // a looping one keeps running and waits loopDelay before frame 0.
        if (running) {
            currentFrame++;

            if (currentFrame == frameCount) {
                currentFrame = 0;
                running = false;
                looping = false;
                if (!timeline.isLooping()) {
                    if (timeline.isHoldLastFrame()) {
                        currentFrame = frameCount - 1;
                    } else {
                        currentFrame = 0;
                    }
                } else {
                    // running was cleared just above, so only looping timelines get it back.
                    running = true;
                    this.postInvalidateDelayed(loopDelay);
                }
            } else {
                this.postInvalidateDelayed(frameInterval);
            }
            // Dropping the start frame after the first animated draw makes later draws, including
            // those after a stop, show frames from frameBitmaps.
            if (startFrame != null) {
                startFrame.recycle();
                startFrame = null;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Log.d("AssetAnimationView", "onLayout: Elementid: " + elementId + ",isLooping: " + looping);

        // Each layout pass while looping restarts from frame 0.
        if (looping) {
            this.startAnimation();
        }
    }

    /**
     * Decodes every asset into the enclosing view's frameBitmaps off the UI thread and returns
     * only a status string.
     */
    private class FrameLoadTask extends AsyncTask<Context, Integer, String> {
        AssetAnimationView view;
        Element element;

        public FrameLoadTask(Context context, AssetAnimationView v, Element e) {
            this.view = v;
            this.element = e;
        }

        @Override
        protected String doInBackground(Context... params) {
            Log.d("Anim:", "Coming here: ");
            int count = frameCount;
            // The frames are counted here: the constructor sets frameCount only after starting this task.
            for (int i = 0; i < view.frames.size(); i++) {
                Log.d("Anim:", "Coming here: " + i);
                Asset frame = view.frames.get(i);
                // Each frame is decoded at the element's width and height truncated to ints, the
                // same target onDraw scales into.
                Bitmap bitmap = frame.getBitmap((int) element.getWidth(), (int) element.getHeight());
                frameBitmaps[i] =
                        bitmap;

            }
            return "OK";

        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("TAG", "finished installation thread");
        }

    }

}
