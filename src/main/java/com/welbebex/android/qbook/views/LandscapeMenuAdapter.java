package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.model.ActivityStatus;
import com.welbebex.android.qbook.listeners.ImageListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Adapting creating elements and sets up the View for the landscape view.
 *
 */
public class LandscapeMenuAdapter extends BaseMenuAdapter implements View.OnClickListener, ImageListener {

	//Broadcast action sent when auto play is turned off
	public static String autoPlayOffAction = "QBookNotification.action.AutoPlayTurnedOff";
	Context context;
	Boolean singleMode = AppConfig.getInstance().isSingleMode();

	Hashtable<String, ImageView> buttons;
	BroadcastReceiver receiver;

	/**
	 * Constructor for setting up a BroadcastReceiver to listen for messages being sent back. These messages
	 * have info on various states.
	 *
	 * @param context The context
	 */
	public LandscapeMenuAdapter(final Context context) {
		super(context, R.layout.drawer_menu_landscape_layout);
		this.context = context;

		buttons = new Hashtable<String, ImageView>();

		// Register to receive messages.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) {

				((Activity) LandscapeMenuAdapter.this.context).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						String action = intent.getAction();

						if (LandscapeMenuAdapter.autoPlayOffAction == action) {

							// This entry exists only after row 0 was built for a BookActivity
							// outside single mode. Otherwise it is null and nothing changes.
							ImageView btnPlay = buttons.get("PLAY");
							if (btnPlay != null) {
								// Passing false forces the off state: the tag becomes "PLAY:OFF"
								// and the icon shows play.
								setImageSelected(btnPlay, false);
							}

							notifyDataSetChanged();
						}

					}
				});
			}
		};

		// Only this one action reaches the receiver.
		lbm.registerReceiver(receiver, new IntentFilter(autoPlayOffAction));
	}

	/**
	 * Sets up landscape view for each position.
	 *
	 * @param i
	 * @param cView
	 * @return
	 */
	@SuppressLint("NewApi")
	private View createView(int i, ViewGroup cView) {
		ViewHolder holder = new ViewHolder();
		View view = null;
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		//Inflate the Landscape Layout.
		view = inflater.inflate(R.layout.drawer_menu_landscape_layout, null);

		//Setup Button.
		ImageView button1 = view.findViewById(R.id.Drawer_Menu_Landscape_ImageView1);
		ImageView button2 = view.findViewById(R.id.Drawer_Menu_Landscape_ImageView2);
		// In single mode getCount is 1, so this single row holds only the language and info
		// buttons.
		if(singleMode)
		{
			button1.setBackgroundResource(R.drawable.language);
			button1.setTag(new String("LANGUAGE" + ":" + "OFF"));
			button1.setOnClickListener(this);

			button2.setBackgroundResource(R.drawable.info);
			button2.setTag(new String("INFO" + ":" + "OFF"));
			button2.setOnClickListener(this);

			buttons.put("LANGUAGE", button1);
			buttons.put("INFO", button2);
			return view;
		}
		else if (context instanceof BookActivity) {

			BookActivity activity = (BookActivity) context;
			ActivityStatus actStatus = activity.getActivityStatus();
			// Each row position gets its own button pair. The buttons map is keyed by name, so a
			// later row that uses the same name replaces the earlier entry.
			switch(i) {
			case 0:
				buttons.put("PLAY", button1);
				String tag;
				// The icon shows the action a tap will take: stop while auto play runs, play
				// otherwise.
				if (activity.isAutoPlayOn()) {
					button1.setBackgroundResource(R.drawable.stop);
					tag = "PLAY" + ":" + "ON";
				} else {
					button1.setBackgroundResource(R.drawable.play);
					tag = "PLAY" + ":" + "OFF";
				}

				button1.setTag(tag);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				// Background music counts as on when the preference has never been written.
				boolean music = prefs.getBoolean("Sound.BackgroundMusic", true);
				buttons.put("BG", button2);
				if (music == true) {
					button2.setBackgroundResource(R.drawable.bg_on);
					tag = new String("BG" + ":" + "ON");
				} else {
					button2.setBackgroundResource(R.drawable.bg_off);
					tag = new String("BG" + ":" + "OFF");
				}

				button2.setTag(tag);
				break;

			case 1:
				button1.setBackgroundResource(R.drawable.language);
				button1.setTag(new String("LANGUAGE" + ":" + "OFF"));

				buttons.put("LANGUAGE", button1);
				buttons.put("INFO", button2);
				button2.setBackgroundResource(R.drawable.info);
				button2.setTag(new String("INFO" + ":" + "OFF"));
				break;

			case 2:

				boolean is_teacherNotePDF_Available = false;//By default teacherNote.pdf not available

				//Check teacherNote.pdf is in Assets folder.
				try {
					// Lists only the root of the assets folder, for the name openTeacherNotePdf opens.
					for (final String fileName : Arrays.asList(getContext().getAssets().list(""))) {
						if (fileName.equals("teachernote.pdf")) {//If in Asset Folder
							is_teacherNotePDF_Available = true;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(actStatus.isRecordingEnabled()) {
					button1.setBackgroundResource(R.drawable.recording);
					button1.setTag(new String("RECORDING" + ":" + "OFF"));
					buttons.put("RECORDING", button1);
				} else if (actStatus.isPaintingEnabled()) {
					button1.setVisibility(View.GONE);
				}
				if(actStatus.isPaintingEnabled()) {
					button2.setBackgroundResource(R.drawable.paint);
					button2.setTag(new String("PAINT" + ":" + "OFF"));
					buttons.put("PAINT", button2);
				} else {
					button2.setVisibility(View.GONE);
				}
				//If there is cannot use neither Recording or Painting capabilities.
				if(!actStatus.isRecordingEnabled() && !actStatus.isPaintingEnabled()) {

					if(is_teacherNotePDF_Available==true) {
						button1.setBackgroundResource(R.drawable.download);
						button1.setTag(new String("DOWNLOADING" + ":" + "OFF"));
						buttons.put("DOWNLOADING", button1);
					}else{
						button1.setVisibility(View.GONE);
					}
					button2.setVisibility(View.GONE);
				}
				break;

			case 3:
				button1.setBackgroundResource(R.drawable.paint);
				button1.setTag(new String("RECORDING" + ":" + "OFF"));

				buttons.put("PAINT", button1);
				button2.setVisibility(View.GONE);
				break;
			}

			button1.setOnClickListener(this);
			button2.setOnClickListener(this);
		}else {

			// Outside BookActivity each row shows a single button. These buttons are not added to
			// the buttons map, so getImageViews does not return them.
			button2.setVisibility(View.GONE);
			switch(i) {
			case 0:
				button1.setBackgroundResource(R.drawable.paint);
				button1.setTag(new String("PAINT" + ":" + "ON"));
				break;

			case 1:
				button1.setBackgroundResource(R.drawable.language);
				button1.setTag(new String("SHARE" + ":" + "OFF"));
				break;

			case 2:
			case 3:
				button1.setBackgroundResource(R.drawable.info);
				button1.setTag(new String("INFO" + ":" + "OFF"));
				break;
			}
			button1.setOnClickListener(this);
		}

		view.setTag(holder);

		return view;
	}

	private static class ViewHolder
	{
	}

	/**
	 * Sending a message to any listeners.
	 *
	 * @param intent
	 */
	private void sendBroadcast(Intent intent) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

		// Send a message to all listeners
		lbm.sendBroadcast(intent);
	}

	/**
	 * Helper function to set the tag and image for a button
	 *
	 * @param button   Button + or - to set button image
	 * @param tag      new tag for the button
	 * @param icon_id
	 */
	private void setButtonIcon(ImageView button, String tag, int icon_id) {
		button.setTag(tag);
		button.setBackgroundResource(icon_id);
	}

	/**
	 * Helper function for copy chunk from one stream to another
	 *
	 * @param in  Input source stream, e.g. {@link InputStream}
	 * @param out Output destination stream, e.g. {@link OutputStream}
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException{

		// Copies in 1 KB chunks until end of stream. Neither stream is closed here; the caller
		// closes both.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}

	}

	/**
	 * Check if the tag is off
	 *
	 * @param tag Button tag
	 * @return true if the tag is in off state
	 */
	private boolean isOffTag(String tag) {
		// Tags must have the form "NAME:STATE". A tag without a colon makes parts[1] throw
		// ArrayIndexOutOfBoundsException. The state is compared ignoring case.
		String[] parts = tag.split(":");

		if (parts[1].equalsIgnoreCase("OFF"))
			return true;

		return false;
	}

	/**
	 * Copy teachernote.pdf from the asset folder to external storage and open it in a PDF viewer
	 */
	private void openTeacherNotePdf() {
		//initialize assetManager and externalStorage
		AssetManager assetManager = context.getAssets();
		File outputFile;
		String state = Environment.getExternalStorageState();
		String path = "";

		// Without external storage there is nowhere to copy the note to.
		if( !Environment.MEDIA_MOUNTED.equals( state ) ) {
			Toast.makeText(context, "External Storage is not Available", Toast.LENGTH_SHORT).show();
			return;
		}

		path = context.getExternalFilesDir(null) + "/" + "PDFs";
		File directory = new File(path);
		if (!directory.exists())
			directory.mkdir();

		// Each tap overwrites the previous copy with the current asset.
		outputFile = new File(directory + "/" + "teachernote.pdf");
		try {
			InputStream in = assetManager.open("teachernote.pdf");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));

			copyStream(in, out);

			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			// A partial copy, or one left by an earlier tap, is removed so it is not opened below.
			Log.e("tag", e.getMessage());
			outputFile.delete();
		}

		if(outputFile.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// Set flag to give temporary permission to external app to use your FileProvider
			intent.setDataAndType(FileProvider.getUriForFile(context,"com.welbebex.android.qbook.ORT0002.provider",outputFile), "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "No app can open the PDF", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(context, "The file not exists! ", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public Hashtable<String, ImageView> getImageViews() {
		return buttons;
	}

	/**
	 * Toggles the tag and image for a button.
	 *
	 * @param button to change.
	 */
	public void refreshButton(ImageView button) {
		// A null selection means toggle: a tag that is currently off gets selected.
		setImageSelected(button, null);
	}

	/**
	 * Sets the tag and image for a button
	 *
	 * @param button   Button + or - to set button image
	 * @param selected true if the button is selected
	 */
	@Override
	public void setImageSelected(ImageView button, Boolean selected) {
		String tag = (String) button.getTag();
		int icon_id;

		if ( selected == null )
			selected = isOffTag(tag);

		// String.replace acts on the whole tag. Button names must therefore not contain "ON" or
		// "OFF". For example, "PLAY:OFF" becomes "PLAY:ON" and the reverse. Applying the same
		// state twice leaves the tag unchanged.
		if (tag.startsWith("PLAY")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.stop;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.play;
			}
		} else if (tag.startsWith("BG")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.bg_on;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.bg_off;
			}
		} else if (tag.startsWith("LANGUAGE")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.language_on;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.language;
			}
		} else if (tag.startsWith("RECORDING")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.recording_on;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.recording;
			}
		} else if (tag.startsWith("PAINT")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.paint_on;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.paint;
			}
		} else if (tag.startsWith("GAME")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.game_on;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.game;
			}
		} else if (tag.startsWith("INFO")) {
			if (selected) {
				tag = tag.replace("OFF", "ON");
				icon_id = R.drawable.info_on;
			} else {
				tag = tag.replace("ON", "OFF");
				icon_id = R.drawable.info;
			}
		} else {
			// Tags with any other prefix, such as DOWNLOADING or SHARE, keep both their tag and
			// their icon.
			return;
		}
		setButtonIcon(button, tag, icon_id);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The rows themselves are not clickable; only the buttons inside them handle taps.
		return false;
	}

	@Override
	public int getCount() {
		if(singleMode)
		{
			return 1;
		}
		else
		{
			return (context instanceof PaintActivity) ? 3 : 3;
		}

	}

	@Override
	public View getView(int i, View cView, ViewGroup vGroup) {
		Log.d("Gravity:","In setUpThumbnail of LandscapeMenuAdaaptor");

		// A recycled view is kept only when its id equals the position; otherwise a fresh row is
		// inflated.
		if(cView==null || cView.getId()!=i)
		{
			cView = createView(i, vGroup);
		}

		return cView;

	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent("QBookNotification.action.MenuButtonClicked");
		ImageView button = (ImageView) v;
		String tag = ( String ) v.getTag();
		// True when the button is off before the tap, so the tap requests the on state.
		boolean selected = isOffTag(tag);
		String status;

		if ( selected )
			status = "ON";
		else
			status = "OFF";

		// Requires the context to be a BookActivity.
		BookActivity activity = ((BookActivity)context);
		String currentMenu = activity.getDrawer().getCurrentMenu();

		// The icon toggles only when no button is active, when this button is the active one, or
		// for BG and PLAY, which toggle regardless. PAINT icons are never toggled here.
		if (currentMenu.equals("") || tag.startsWith(currentMenu) || tag.startsWith("BG") || tag.startsWith("PLAY")) {
			if (!tag.startsWith("PAINT")) {
				refreshButton(button);
			}
		}

		if (tag.startsWith("PLAY")) {
			it.putExtra("NAME", "PLAY");
		} else if (tag.startsWith("BG")) {
			it.putExtra("NAME", "BG");
		} else if (tag.startsWith("LANGUAGE")) {
			it.putExtra("NAME", "LANGUAGE");
		} else if (tag.startsWith("RECORDING")) {
			it.putExtra("NAME", "RECORDING");
		} else if (tag.startsWith("PAINT")) {
			it.putExtra("NAME", "PAINT");
		} else if (tag.startsWith("GAME")) {
			it.putExtra("NAME", "GAME");
		} else if (tag.startsWith("INFO")) {
			it.putExtra("NAME", "INFO");
		} else if (tag.startsWith("DOWNLOADING")) {
			// The download button opens the PDF directly and sends no broadcast.
			openTeacherNotePdf();
			return;
		} else {
			return;
		}

		// STATUS carries the requested new state, taken from the tag as it was before the tap.
		it.putExtra("STATUS", status);
		sendBroadcast(it);
	}

}
