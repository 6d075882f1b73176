/*
 * Builds a yes/no AlertDialog that cannot be cancelled, with an optional message resource and
 * caller-supplied button listeners.
 */
package com.taltetro.xzhouse.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taltetro.xzhouse.R;

public class NormalDialogUtil 
{
	/**
	 * Pass this as msg to leave the dialog with buttons only.
	 */
	public static final int NO_MSG = -1;
	
	public static AlertDialog createAlertDialog(Context context, int msg,DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no)
	{
		AlertDialog.Builder buider = new AlertDialog.Builder(context);
		if (msg != NO_MSG)
		{
			buider.setMessage(msg);
		}
		buider.setPositiveButton(R.string.yes, yes);
		buider.setNegativeButton(R.string.no, no);
		// Back presses and outside taps cannot dismiss the dialog, so the user must pick one of
		// the two buttons.
		buider.setCancelable(false);
		
		return buider.create();
	}
}
