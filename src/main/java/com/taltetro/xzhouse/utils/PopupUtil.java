/*
 * Builds a single popup menu once and caches it statically together with its four buttons. Callers
 * can attach listeners to the public button fields after the first getPopup call. setEnable then
 * switches all four at once, dimming them to 40% opacity when disabled. Because everything stays
 * in static fields, the view inflated with the first Context is reused on every later call.
 */
package com.taltetro.xzhouse.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.taltetro.xzhouse.R;

public class PopupUtil 
{
	private static PopupWindow popup = null;
	public static Button temp_password = null;
	public static Button open_password = null;
	public static Button authorize_manage = null;
	public static Button update_password = null;
	
	public static PopupWindow getPopup(Context context)
	{
		// Only the first call inflates the layout; later calls ignore the context they pass in.
		if(popup == null)
		{
			View newView = View.inflate(context, R.layout.menu_popup, null);
			temp_password = (Button) newView.findViewById(R.id.temp_password);
			open_password = (Button) newView.findViewById(R.id.open_password);
			authorize_manage = (Button) newView.findViewById(R.id.authorize_manage);
			update_password = (Button) newView.findViewById(R.id.update_password);
			
			popup = new PopupWindow(newView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setFocusable(true);
			// Setting a background drawable lets outside touches and the back key dismiss the
			// popup on older platform versions.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);
		}
		
		return popup;
	}
	
	public static void setEnable(boolean value)
	{
		// For example, false gives alpha 0.4 and disabled buttons, and true restores alpha 1.0.
		float alpha = value?1.0f:0.4f;
		// Each null check lets setEnable run before getPopup without crashing; in that case it
		// does nothing.
		if(temp_password!=null)
		{
			temp_password.setEnabled(value);
			temp_password.setAlpha(alpha);
		}
		if(open_password!=null)
		{
			open_password.setEnabled(value);
			open_password.setAlpha(alpha);
		}
		
		if(authorize_manage!=null)
		{
			authorize_manage.setEnabled(value);
			authorize_manage.setAlpha(alpha);
		}
		
		if(update_password!=null)
		{
			update_password.setEnabled(value);
			update_password.setAlpha(alpha);
		}
	}
}
