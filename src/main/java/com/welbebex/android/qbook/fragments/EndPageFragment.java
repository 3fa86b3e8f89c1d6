/*
 * Shows the closing page of the book. It inflates a portrait or landscape layout according to the
 * current orientation. Once the host activity exists, it tells BookActivity that the end page was
 * reached, but only when AppConfig enables the end-page action.
 */
package com.welbebex.android.qbook.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;

/**
 * 絵本の最後のページみたいなやつ
 */
public class EndPageFragment extends Fragment {

    public static EndPageFragment newInstance(double pageIndex) {
        EndPageFragment f = new EndPageFragment();

        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Any orientation other than portrait, including undefined, gets the landscape layout.
        int layoutId = isPortrait ? R.layout.endpage_portrait_layout : R.layout.endpage_landscape_layout;
        return inflater.inflate(layoutId,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The end-page notice is sent on every call of this method, not once per fragment
        // instance.
        AppConfig config = AppConfig.getInstance();
        boolean endPageActionEnabled = config.isEndPageActionEnabled();
        // When the end-page action is enabled, the result of getActivity() is cast to BookActivity, so the
        // fragment must then be hosted where that cast holds.
        if (endPageActionEnabled) {
            BookActivity activity = (BookActivity) getActivity();
            activity.onEndPageReached();
        }

    }
}
