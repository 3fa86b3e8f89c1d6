package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.DrawerController;
import com.welbebex.android.qbook.activities.PaintActivity;

/**
 * Page Thumbnail Adaptor is used for inflate the view and add it to the drawer thumbnail.
 * Can also be implemented into single mode.
 *
 */
public class PageThumbnailAdapter extends ArrayAdapter<String> {

	/** Thumbnail width in dp */
	public static int thumbWidth = 150;
	/** Thumbnail height in dp */
	public static int thumbHeight = 126;
	public static int thumbLargeWidth = 155;
	private int selectedPosition;
	Context context;
	/** Cursor data for parsing into Drawer Thumbnail */
	private Cursor cursor;

	/**
	 * Constructor - Initialize Cursor with Page Numbers
	 *
	 * @param context Current Activity
	 * @param cursorAdapter Cursor data for parsing into Drawer Thumbnail
	 * @param drawerController Drawer view controller
	 */
	public PageThumbnailAdapter(Context context, Cursor cursorAdapter, DrawerController drawerController) {
		super(context, R.layout.drawer_layout);

		Log.d("Gravity:","***In CONSTRUCTOR of PageThumbadAptor********************* ");

		/** Saves reference to passed Activity */
		this.context = context;
		/** Stores the cursor if none is set yet */
		if(cursor==null)
		{
			cursor = cursorAdapter;

			if(cursor==null)
			{
				// A null cursor is only logged. Outside PaintActivity, getCount and the row
				// builder both read the cursor.
				Log.d("Gravity:","******************Cursor is null in PageThumbadaptor********************* ");
			}
		}
	}

	/**
	 * Convert value used for the thumbnail size.
	 * Such as: to resize the image by changing image size.
	 *
	 * @param dp Value to be parsed
	 * @param context Current Activity
	 * @return Updated thumbnail value
	 */
	public static int dpToPx(float dp, Context context){
		// Scales by densityDpi / 160 and truncates the result. For example, 150 dp at 320 dpi is
		// 300 px, and 126 dp at 240 dpi is 189 px.
		return (int) (dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Method inflates the view for a painting thumbnail
	 *
	 * @param i index value of button in view
	 * @param cView Parent
	 * @return The view containing new changes
	 */
	@SuppressLint("NewApi")
	private View createPaintThumbView(final int i, ViewGroup cView) {
		ViewHolder holder = new ViewHolder();
		View view = null;
		/** Inflate Drawer Thumbnail(s) **/
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		view = inflater.inflate(R.layout.drawer_layout_painting, null);
		Log.d("Gravity:","****Here in Set up Thumbnail of PageThumbadapter:");

		//View Components.
		ImageView imgview = view.findViewById(R.id.Drawer_ImageView);
		ImageView selected = view.findViewById(R.id.SelectedImage);
		//Set Id for each Item for Sorting.
		imgview.setId(i);
		//Set Root Layout
		RelativeLayout root_layout = view.findViewById(R.id.Drawer_Root_RelativeLayout);

		PaintActivity activity = (PaintActivity) context;
		imgview.setOnClickListener(v -> activity.goToPage(i));
		Bitmap bitmap = activity.pages.get(i).getBitmap();

		if (bitmap!=null)
		{
			Log.d("Gravity:","Bitmap != null");

			imgview.setImageBitmap(Bitmap.createScaledBitmap(
					bitmap,
					dpToPx(thumbWidth, context),
					dpToPx(thumbHeight, context),
					false
					));
			// Recycles whatever getBitmap returned once the scaled thumbnail has been made.
			bitmap.recycle();
		}
		else{

			/** Sets up the Backgrounds for both Landscape & Portrait. */
			int displayMode = context.getResources().getConfiguration().orientation;
			int background;

			// Any orientation other than portrait uses the landscape placeholder.
			if (displayMode == Configuration.ORIENTATION_PORTRAIT){
				Log.d("Gravity:","Bitmap == null");
				background =  R.drawable.endpage_thumb_portrait;
			}
			else
				background = R.drawable.endpage_thumb_landscape;
			imgview.setBackgroundResource(background);
		}

		// Only the row at selectedPosition shows the highlight. This view hides it with GONE,
		// while the cursor rows use INVISIBLE, which keeps the layout space.
		if(i==selectedPosition){
			selected.setVisibility(View.VISIBLE);
			selected.bringToFront();
		}
		else
		{
			selected.setVisibility(View.GONE);
		}

		view.setTag(holder);
		return view;
	}

	/**
	 * Method is called if in paint mode or normal. Sets up thumbnails and the text for the layout.
	 * Also sets up onClickListener for when the view is tapped
	 *
	 * @param i integer value, position of thumbnail
	 * @param cView Parent
	 * @return The view containing new changes
	 */
	@SuppressLint("NewApi")
	private View createCursorThumbView(final int i, ViewGroup cView) {

		// This is an exact class match, so a subclass of PaintActivity takes the cursor path.
		if(context.getClass() == PaintActivity.class)
		{
			return createPaintThumbView(i, cView);
		}
		ViewHolder holder = new ViewHolder();
		View view = null;

		/** Inflate Drawer Thumbnail(s) **/
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		view = inflater.inflate(R.layout.drawer_layout, null);

		Log.d("Gravity:","****Here in Set up Thumbnail of PageThumbadapter:");
		//View Components.
		Button text = view.findViewById(R.id.btnTitle);
		ImageView selected = view.findViewById(R.id.SelectedImage);
		//Set Id for each Item for Sorting.
		text.setId(i);
		//Set Root Layout
		RelativeLayout root_layout = view.findViewById(R.id.Drawer_Root_RelativeLayout);

		/** Set the page number on the thumbnail based on its position */
		cursor.moveToPosition(i);
		// Column 0 holds a one-based page number and column 1 the title.
		final int pageNumber = cursor.getInt(0);
		String title = cursor.getString(1);

		// A leading "**" marks a bold title. replace strips every "**", so "**Intro**" is shown as
		// "Intro".
		if(title.startsWith("**"))
		{
			title = title.replace("**", "");
			SpannableString boldTitle = new SpannableString(title);
			boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTitle.length(),0);
			text.setText(boldTitle);
		}
		else
		{
			text.setText(title);
		}

		text.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(context.getClass()==PaintActivity.class)
						{
							((PaintActivity)context).goToPage(pageNumber-1);
						}
						else
						{
							((BookActivity)context).viewPager.setCurrentItem(pageNumber-1);
							//Will close the drawer.
							((BookActivity)context).getDrawer().closeDrawer();
						}
					}
				}
				);


		if(i==selectedPosition){
			selected.setVisibility(View.VISIBLE);
			selected.bringToFront();
		}
		else
		{
			selected.setVisibility(View.INVISIBLE);
		}

		RelativeLayout relativeLayout = view.findViewById(R.id.innerRelativeLayout);
		view.setTag(holder);

		return view;
	}

	/**
	 * Set the position of the selected/active thumbnail page
	 *
	 * @param position Position of the thumbnail clicked on.
	 */
	public void setSelectedPosition(int position) {
		// Takes effect only for rows built afterwards through getView.
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		// A null page list gives an empty drawer rather than an exception.
		if(this.context.getClass()==PaintActivity.class)
		{
			if(((PaintActivity)context).pages!=null)
			{
				return ((PaintActivity)context).pages.size();
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return cursor.getCount();
		}
	}

	@Override
	public View getView(int i, View cView, ViewGroup vGroup) {
		Log.d("Gravity:","*** GetView() of PageThumbadapter" + i);

		if(i<=0)
		{
			Log.d("Debug", "This is the last page");
		}

		// The existing view is reused only when its id matches the position.
		if(cView==null)
		{
			cView = createCursorThumbView(i, vGroup);
		}
		else if (cView.getId()!=i)
		{
			cView = createCursorThumbView(i, vGroup);
		}
		else{
			ViewHolder holder = (ViewHolder)cView.getTag();
		}
		return cView;
	}

	private static class ViewHolder
	{
	}
}
