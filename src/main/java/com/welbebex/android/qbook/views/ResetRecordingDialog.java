/*
 * Asks whether to delete the user's recordings. Reset removes them from disk, and either button
 * then closes the dialog. Only files of the current language are touched, found by their numbered
 * names under the app's external recording directory.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.AppConfig;

import java.io.File;

public class ResetRecordingDialog extends Dialog implements View.OnClickListener {

    public Button resetButton, cancelButton;

    public ResetRecordingDialog(Activity activity) {
        super(activity, R.style.ThemeDialogCustom);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnReset){
            String recordingDir = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

            // Falls back to the app config's default language when the preference is unset.
            String currentLanguage = prefs.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
            File recordingDirectory = new File(recordingDir);
            if (recordingDirectory.exists()) {
                String filename;
                // Tries numbers 1 to 100 and deletes each file that exists, so with language "en"
                // it removes recording_en_1.mp4 through recording_en_100.mp4. Gaps are skipped,
                // and higher numbers or other languages are left in place.
                for (int i = 1; i <= 100; i++)
                {
                    filename = "recording_" + currentLanguage + "_" + String.valueOf(i) + ".mp4";
                    File filenameFile = new File(recordingDirectory, filename);
                    if (filenameFile.exists())
                    {
                        filenameFile.delete();
                    }
                }
            }
        }

        // Cancel, like any tap, falls through to this line and only closes the dialog.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recording_reset);


        resetButton = findViewById(R.id.btnReset);
        cancelButton = findViewById(R.id.btnCancel);

        resetButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
}
