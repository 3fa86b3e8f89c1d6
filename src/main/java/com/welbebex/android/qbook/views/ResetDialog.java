package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welbebex.android.qbook.ORT0002.R;

import java.util.Map;

/**
 * Custom Dialog box used to confirm if fill-in text should be deleted
 *
 *
 */
public class ResetDialog extends Dialog implements View.OnClickListener {
	/** Button for confirmation of reset */
	public Button btnOkToReset;
	/** Button for cancellation of reset */
	public Button btnCancelReset;
	/** Root Activity */
	public Activity activity;

	public ResetDialog(Activity a) {
		super(a, R.style.ThemeDialogCustom);
		/**
		 * Saves root activity
		 * */
		this.activity = a;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The OK case falls through to default. Both buttons, and any other view, end in
			// dismiss().
			case R.id.btnOkToReset:
				try{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					/** Iterates through preference list to remove strings */
					Map<String, ?> prefMap = prefs.getAll();
					SharedPreferences.Editor editor = prefs.edit();
					for(Map.Entry<String, ?> entry : prefMap.entrySet()){
						/** Removes all text boxes in preference */
						if(entry.getKey().contains("Textbox-")) {
							editor.remove(entry.getKey());
						}
					}
					// commit() writes synchronously on the calling thread.
					editor.commit();
				} catch (Throwable e) {Log.d("Error", "Error deleting text from file" + e.getMessage());}
			default:
				break;
		}
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.owner_reset);
		/** Setup Typeface for dialog view. */
		TextView txtTitle = findViewById(R.id.txtTitle);
		btnOkToReset = findViewById(R.id.btnOkToReset);
		btnCancelReset = findViewById(R.id.btnCancelReset);

		btnOkToReset.setOnClickListener(this);
		btnCancelReset.setOnClickListener(this);

		/** Sets Asset to Lato-Thin */
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "Lato-Thin.ttf");
		/** Sets Title font to Lato-Thin.ttf */
		txtTitle.setTypeface(tf);
		/** Sets OK button font to Lato-Thin.ttf */
		btnOkToReset.setTypeface(tf);
		/** Sets Cancel button font to Lato-Thin.ttf */
		btnCancelReset.setTypeface(tf);
	}
}
