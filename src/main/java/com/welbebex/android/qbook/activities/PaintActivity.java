/*
 * Paint mode. onCreate keeps only the book-level assets whose type starts with "image", puts a
 * PaintView under the other children of the content frame, shows the first picture, and only then
 * creates the drawer. goToPage swaps in a fresh mutable copy of a picture, and when the drawer
 * exists it marks that picture's thumbnail. The drawer's paint panel calls setPaintColor, and the
 * PaintView reads that colour on every finger move, so strokes already drawn keep their old
 * colour.
 */
package com.welbebex.android.qbook.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.BookLayout;
import com.welbebex.android.qbook.views.PageThumbnailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Paint mode: one of the book's pictures at a time, coloured with a finger in the colour chosen in
 * the drawer's paint panel. The drawer lists the pictures as thumbnails.
 */
public class PaintActivity extends DrawerBaseActivity {

    /** The book's paintable pictures */
    public List<Asset> pages;
    private DrawerController drawer;
    private PaintView paintView;
    /**
     * The first colour of the panel's palette applies until the panel picks another.
     */
    private int paintColor = DrawerPanelFragment.PAINT_COLORS[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_screen);

        BookLayout book = BookLayout.load(this);
        pages = new ArrayList<Asset>();
        // BookLayout.getAssets() reads the book-level element, so a book without one fails here.
        for (Asset asset : book.getAssets()) {
            if (asset.getType().startsWith("image")) {
                pages.add(asset);
            }
        }

        FrameLayout content = findViewById(R.id.content_frame);
        drawerView = content;
        paintView = new PaintView(this);
        // Index 0 puts the picture below every view the layout already holds in the frame.
        content.addView(paintView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The drawer is still null here, so this first call skips the thumbnail update. The book
        // must have at least one picture, or get(0) throws.
        goToPage(0);

        drawer = new DrawerController(this, book.getDatabasePath());
    }

    public DrawerController getDrawer() {
        return drawer;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    /**
     * Shows the picture at index, marks its thumbnail and starts painting afresh on it.
     */
    public void goToPage(int index) {
        Bitmap bitmap = pages.get(index).getBitmap();
        // Each visit paints on a new mutable ARGB_8888 copy, so earlier painting on any picture is
        // dropped and the asset file stays untouched. A picture that fails to decode returns null,
        // and copy then throws.
        paintView.setPicture(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        if (drawer != null) {
            PageThumbnailAdapter adapter = (PageThumbnailAdapter) drawer.getThumbnailList().getAdapter();
            adapter.setSelectedPosition(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDrawerAction(String action) {
        if (action.equals("FINISH_PAINT_MODE")) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The drawer returns true when it used the press itself, for example to close. Only
        // otherwise does the screen finish.
        if (!drawer.handleBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Draws the picture fitted to the view and paints finger strokes into it.
     */
    private class PaintView extends View {
        Bitmap picture;
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect target = new Rect();
        private Path path;

        PaintView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setPicture(Bitmap bitmap) {
            picture = bitmap;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The picture is stretched to the full view, so its aspect ratio is not kept. The
            // touch mapping below relies on exactly this fit.
            target.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(picture, null, target, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touch points are mapped from the view onto the picture's own pixels
            float x = event.getX() * picture.getWidth() / Math.max(1, getWidth());
            // For example, a 1080 x 1920 view showing a 540 x 960 picture maps a touch at (600,
            // 400) to pixel (300, 200). The max(1, …) guards against a view that has not been laid
            // out yet.
            float y = event.getY() * picture.getHeight() / Math.max(1, getHeight());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path = new Path();
                path.moveTo(x, y);
            } else if (path != null) {
                path.lineTo(x, y);
                strokePaint.setColor(paintColor);
                // The width follows the picture rather than the screen: a 540-pixel-wide picture
                // gets 13.5-pixel strokes.
                strokePaint.setStrokeWidth(picture.getWidth() / 40f);
                // Only the newest segment is drawn, straight into the bitmap, and a new path then
                // starts at the current point. No stroke is kept as a path, so there is nothing to
                // undo.
                new Canvas(picture).drawPath(path, strokePaint);
                path = new Path();
                path.moveTo(x, y);
                invalidate();
            }
            // Returning true for DOWN is what makes the view receive the gesture's later moves.
            return true;
        }
    }
}
