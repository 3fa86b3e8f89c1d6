package com.welbebex.android.qbook.views;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.PlaybackState;
import com.welbebex.android.qbook.model.TextTiming;
import com.welbebex.android.qbook.model.TimedWord;

import java.util.List;

/**
 * A SpannableString has a ClickableSpan for each clickable word in the string.
 * 
 * Clicking a word plays the audio asset associated with the word.  A double click plays its sub words,
 * unless click speak is disabled.
 */
public class ClickableWordsSpan extends ClickableSpan implements OnPreparedListener {

	private TextTiming textTiming = null;
  public TimedWord word = null;
  private AudioTextView currentView = null;
  
  private boolean repeatClick = false;
  private long lastClickTime;
  private boolean speaking = false;
  private int speechIndex = 0;
  private int lettersSpoken = 0;
  
  public TextTiming getTextTiming()
  {
	  return textTiming;
  }
  
  public void stopSpeaking()
  {
	  speaking = false;
  }

  /**
   * Drops a single-tap play still waiting and ends a sub-word chain, so a running reading is not
   * joined by a second one.
   */
  public void disable()
  {
	  repeatClick = true;
	  stopSpeaking();
  }

  public ClickableWordsSpan(TextTiming timing, TimedWord word)
  {
	  
    this.textTiming=timing;
    this.word = word;
  }

	@Override
	/**
	 * Called when this word is clicked.
	 */
	public void onClick(View view) {
		
		// Both default to true when the view is not an AudioTextView, so single clicks play and
		// double clicks speak sub words.
		Boolean isAutoPlayOn = true;
		Boolean isClickSpeakEnabled = true;
		
		if (view instanceof AudioTextView) {
			
			// Check to see if this is a play command
			
			AudioTextView audioTextView = (AudioTextView)view;
			
			PlaybackState state = audioTextView.getActivity().getPlaybackState();
			
			// A play command is split on ';' and its third field is the asset id, so at least
			// three fields are required. If several assets match, the last one wins. An empty path
			// plays nothing. Returning here leaves lastClickTime unchanged.
			if((textTiming.getCommand().toLowerCase()).startsWith("play"))
			{
				String[] commands = textTiming.getCommand().split(";");
				String filePath = "";
				String assetId = commands[2];
				for (Asset a : audioTextView.getActivity().getBook().getAssets())
				{
					Log.i("ClickableWordsSpan", "AssetAddInfo: " + a.getAssetId()+" / " + assetId);
					if(a.getAssetId().equals(assetId))
					{
						filePath = a.getFileName();
					}
				}
				if(filePath.length() > 0)
				{
					audioTextView.getActivity().playAudio(filePath);
				}
				return;
			}

			
			isAutoPlayOn = state.isAutoPlayOn();
			isClickSpeakEnabled = state.isClickSpeakEnabled();
			
		}
		
		long clickTime = System.currentTimeMillis();
		
		// Clicks 325 ms apart or less count as a double click; clicks at 1000 and 1300 ms differ
		// by 300 and qualify.
		if ((clickTime - lastClickTime) <=  325) {
			// Setting this cancels the single-click play that the first click queued, because the
			// delayed handler checks it.
			repeatClick=true;
			//Set speaking flag true since we know it is a repeat click at this point
			
			if (!isClickSpeakEnabled) {
				// This return skips updating lastClickTime, so a third click within 325 ms of the
				// first still counts as a repeat.
				return;
			}
			
			// An empty name leaves speaking false, so completion ends playback instead of moving
			// on to the next sub word.
			if(textTiming.getWord().length() > 0)
			{
				speaking = true;
			}
			speechIndex = 0;
			lettersSpoken = 0;
			//Get sub-words out
			List<TimedWord> words = word.getSubWords();
			if (words.size() > 0)//starts playing the first sub word.
			{
				currentView = (AudioTextView) view;
				currentView.setSubTextsClickedWord(words);
				TimedWord spokenWord = words.get(0);
				int wordStartLoc = spokenWord.getLocation();
				currentView.setParentWordStartLocation(wordStartLoc);
				currentView.startPlayback(this, words.get(0).getAssetId(), true);
			}
		} else {
			repeatClick=false;
			final Boolean clickedAutoPlay = isAutoPlayOn; 
			
			
			// Waits to see whether a second click follows before playing the word.
			Handler h = new Handler() { 
				public void handleMessage(Message m) { 
					if (!repeatClick) {
						if (clickedAutoPlay) {
							// An asset id of 0 means the word has no audio.
							if (word.getAssetId() != 0) {

								// Clearing speaking makes completion end playback instead of
								// stepping through sub words.
								speaking = false;
								currentView = (AudioTextView) view;
								Log.i("ClickableWordsSpan", "Word clicked: " + textTiming.getWord());
								currentView.startPlayback(ClickableWordsSpan.this, word.getAssetId(), true);
							}
						}
					}
				} 
			}; 
	
			Message msg = new Message(); 
	
			h.sendMessageDelayed(msg, 325);				
		}
		
		lastClickTime = clickTime;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
		// A transparent background and no underline keep clickable words looking like plain text.
		ds.bgColor = Color.TRANSPARENT;
	}

	@Override
	/**
	 * Called when the media player for the asset begins to play.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		
		mediaPlayer.start();
		Handler handler = currentView.getHandler();
		final List<TimedWord> words = word.getSubWords();

		handler.post(currentView.createSpanHighlightTask(textTiming, AudioTextView.playStateStart, speaking, speechIndex));
		final MediaPlayer mp = mediaPlayer;
		mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
			public void onCompletion(MediaPlayer mediaPlayer) 
			{
				if(speaking) {

					Log.d("ClickableWordsSpan", "OnCompletion: totalLettersSpoken: " + lettersSpoken + " textTiming.getWord().length():  " + textTiming.getWord().length());
					// speechIndex points at the sub word that just finished.
					final TimedWord timedWord = words.get(speechIndex);

	
					
					// The first sub word's letters are not added; only sub words from index 1
					// onward are counted.
					if (speechIndex >= 1) {
						lettersSpoken = lettersSpoken + timedWord.getLetterCount();
					}
					
					if (lettersSpoken < textTiming.getWord().length()) {
						speechIndex = speechIndex +1;
						Boolean foundNextSubWord = false;
						TimedWord nextWord = null;
						while (foundNextSubWord == false) {
							nextWord = words.get(speechIndex);
							// A sub word with an asset id of 0 or less is silent: its letters
							// count as spoken and it is skipped.
							if (nextWord.getAssetId() <= 0) {
								//For non spoken word just add to letter spoken and move the index.
								lettersSpoken = lettersSpoken + nextWord.getLetterCount();
								speechIndex = speechIndex + 1;
								if (speechIndex < words.size()) { //Make sure there still are some words left								
									nextWord = words.get(speechIndex);
									if (lettersSpoken < textTiming.getWord().length()) {	
										continue;
									} else {
										foundNextSubWord = true;
										handler.post(currentView.createHighlightTask(null, AudioTextView.playStateStop));
										speaking = false;
									}
								} else {
									foundNextSubWord = true;
									handler.post(currentView.createHighlightTask(null, AudioTextView.playStateStop));
									speaking = false;

								}
							} else {
								foundNextSubWord = true;
								// The current player stops before the next sub word starts. This
								// span stays the listener, so the chain continues.
								mp.stop();
								Log.i("ClickableWordsSpan", "Playing speelingIndex: "+speechIndex+" assetID: " + words.get(speechIndex).getAssetId());
								currentView.startPlayback(ClickableWordsSpan.this, words.get(speechIndex).getAssetId(), true);
							}
						}
					} else {
						handler.post(currentView.createHighlightTask(null, AudioTextView.playStateStop));
						speaking = false;
					}

					
					
				}
				else {
					handler.post(currentView.createHighlightTask(null, AudioTextView.playStateStop));
				}
				
			}
		});
}

}
