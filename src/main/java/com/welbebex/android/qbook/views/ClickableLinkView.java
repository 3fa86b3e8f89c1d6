/*
 * Opens a link when the view is tapped: the click handler takes the element's first action and, if
 * it has a command, builds a view intent for it and starts that intent from the hosting Activity,
 * so the view's context must be an Activity.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.model.ElementAction;

public class ClickableLinkView extends View implements OnClickListener{
  public Element element = null;

  public ClickableLinkView(Context c, Element e)
  {
    super(c); 
    this.element = e;
    setOnClickListener(this);
  }
  
  public void onClick(View view) {
    ElementAction actionObj = element.getActions().get(0);
	if(actionObj != null)
	{
		String command = actionObj.getCommand();
		if(command != null)
		{
			Log.i("ClickableLinkView", "command is : " + command);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			if(command.contains("://") || command.toLowerCase().startsWith("http"))
			{
				browserIntent.setData(Uri.parse(command));
			}
			else
				browserIntent.setData(Uri.parse("http://"+command));
			// Any exception from starting the activity is caught, and the tap then does nothing.
			try
			{
				((Activity)getContext()).startActivity(browserIntent);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
  }

}
