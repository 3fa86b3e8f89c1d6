package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.BookTextItem;

/**
 * Listens for page-change and auto-play broadcasts and, for its own page only, posts a task one
 * second later.
 */
@SuppressLint("ViewConstructor")
public class AutoPlayView extends View implements BookTextItem {

	/**
	 * The page number this view belongs to.
	 */
	private final int pageNumber;
	private Handler handler;
	
	/**
	 * Receives system notifications.
	 */
	private final BroadcastReceiver notificationReceiver;
	
	
	/**
	 * Constructor that makes an instance of this class and registers it for
	 * auto play and page change notifications.
	 * 
	 * @param context The context of the view.
	 * 
	 * @param pageNumber The page number this view belongs to.
	 * 
	 * @param delayUpdate If true, a handler is created on the UI thread and a delayed task is posted.
	 */
	public AutoPlayView(Context context, int pageNumber, boolean delayUpdate) {
		super(context);
		this.pageNumber = pageNumber;
		
		notificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				
				// Only PageChanged and AutoPlayTurnedOn get past this check; AutoPlayTurnedOff is
				// received but has no effect here.
				if ("QBookNotification.action.PageChanged" == action || "QBookNotification.action.AutoPlayTurnedOn" == action) {
					// A missing page number reads as 0, so such an intent matches only a view
					// built for page 0.
					int newPageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
					boolean isAutoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
					
					if (isAutoPlayOn && AutoPlayView.this.pageNumber == newPageNumber) {
						// Without a delayed update no handler was made yet; receivers run on the UI thread.
						if (handler == null)
							handler = new Handler();
						handler.postDelayed(new Runnable(){public void run(){
							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("QBookNotification.action.TextBlockFinishedPlaying").putExtra("QBookNotification.param.PageNumber", pageNumber));
						}}, 1000);
					}
					
				}
			}
		};
		
		// Local broadcasts stay inside this app's process.
		LocalBroadcastManager receiverManager = LocalBroadcastManager.getInstance(context);
		
		// One receiver is registered under three filters, so the single unregister call on detach
		// removes all three.
		receiverManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
		receiverManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
		receiverManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
		
		if (delayUpdate) {
			((Activity)context).runOnUiThread(new Runnable(){
				public void run() {
					handler = new Handler();
					
					handler.postDelayed(new Runnable(){public void run(){
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("QBookNotification.action.TextBlockFinishedPlaying").putExtra("QBookNotification.param.PageNumber", pageNumber));
					}}, 1000);
				}
			});
		}
	}
	
	/**
	 * Called when this view is going away.  Remove listeners.
	 */
	protected void onDetachedFromWindow() {
		
		// Unregistering on detach stops the broadcast manager from keeping this view alive and
		// calling it.
		super.onDetachedFromWindow();
		LocalBroadcastManager receiverManager = LocalBroadcastManager.getInstance(getContext());
		receiverManager.unregisterReceiver(notificationReceiver);
		
	}

}
