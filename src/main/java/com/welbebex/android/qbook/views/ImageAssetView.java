/*
 * Shows an asset's bitmap as the view's background and can swap it for a second asset's bitmap.
 * setAssets stores the primary asset, puts its bitmap in the background and keeps the secondary
 * bitmap aside. toggleBackground flips between the two while showingSecondary tracks which one is
 * up. Detaching from the window recycles both bitmaps.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.welbebex.android.qbook.model.Asset;

/**
 * Supports displaying an image asset on the screen. 
 */
public class ImageAssetView extends ImageView {

	protected Asset asset = null;
	/**
	 * Wrapped as the background drawable by loadBitmap; recycled on detach.
	 */
	protected Bitmap backgroundBitmap = null;
	/**
	 * Shown only after toggleBackground is called.
	 */
	protected Bitmap secondaryBitmap = null;

	// Support showing secondary bitmap through toggling
	public boolean showingSecondary = false;

	/**
	 * Leaves both bitmaps null, so toggleBackground does nothing until setAssets is called.
	 */
	public ImageAssetView(Context context) {
		super(context);
	}

	public ImageAssetView(Context context, Asset image) {
		super(context); 
		setAssets(image, null);
	}

	public ImageAssetView(Context context, Asset image, Asset secondaryImage) {
		super(context); 
		setAssets(image, secondaryImage);
	}

	/**
	 * Removes the backgrounds and recycles the bitmaps.
	 */
	protected void recycleBitmaps() {

		Log.d("ImageAssetView", "Clear background");
		// The background is cleared as well, since its drawable wraps the bitmap just recycled.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
			setBackgroundDrawable(null);
		}

		if (secondaryBitmap != null) {
			secondaryBitmap.recycle();
			secondaryBitmap = null;
		}
	}

	/** 
	 * Loads the bitmaps for displaying on this view. 
	 */
	public void setAssets(Asset primaryAsset, Asset secondaryAsset) {

		asset = primaryAsset;
		loadBitmap(primaryAsset, true);

		if (secondaryAsset != null) {
			loadBitmap(secondaryAsset, false);
		}

		// The image is drawn through the background only, so the view's own drawing pass is
		// skipped.
		setWillNotDraw(true);
	}

	/**
	 * Loads the image into the bitmap.
	 */
	protected void loadBitmap(Asset a, boolean primary) {

		Bitmap bitmap = a.getBitmap();

		if (primary) {
			backgroundBitmap = bitmap;
			setBackgroundBitmap(backgroundBitmap);
		} else {
			secondaryBitmap = bitmap;
		}
	}

	/**
	 * Toggles back and forth between two different background images.
	 */
	public void toggleBackground() {

		// With either bitmap missing, nothing changes, showingSecondary included.
		if (backgroundBitmap != null && secondaryBitmap != null) {

			// Both are not null.
			Log.d("Happy", "Both are not null: ");

			Drawable drawable = null;

			// Starting from false, the first call shows the secondary bitmap and sets the flag,
			// and the next call returns to the primary.
			if (showingSecondary) {
				showingSecondary = false;
				setBackground(null);
				drawable = new BitmapDrawable(getResources(), backgroundBitmap);
			} else {
				showingSecondary = true;
				setBackground(null);
				drawable = new BitmapDrawable(getResources(), secondaryBitmap);
			}

			setBackground(drawable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After this the view needs setAssets again before it can show an image.
		recycleBitmaps();
	}
	
	public Asset getAsset() {
		return asset;
	}
	
	public void setAsset(Asset a) {
		asset = a;
	}
	
	protected void setBackgroundBitmap(Bitmap bitmap) {
		Resources resources = getResources();
		// Passing the resources lets the drawable scale the bitmap to the screen density.
		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		setBackground(drawable);
	}
}
