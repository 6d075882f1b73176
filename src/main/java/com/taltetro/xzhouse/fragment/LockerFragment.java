/*
 * Fragment that shows a lock button and a line of remaining valid days. onCreateView inflates the
 * layout and caches both views, and setRemainingDays fills in the text later.
 */
package com.taltetro.xzhouse.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taltetro.xzhouse.R;

public class LockerFragment extends Fragment
{
	private Button lock_button = null;
	private TextView remaining_days = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.locker_fragment, null);
		
		lock_button = (Button)view.findViewById(R.id.lock_button);
		remaining_days = (TextView)view.findViewById(R.id.remaining_days);
		
		return view;
	}
	
	public void setRemainingDays(String content)
	{
		// Works only after onCreateView has run, because before that remaining_days is null. The
		// content string goes between a fixed prefix and suffix exactly as given.
		remaining_days.setText("有效使用天数"+content+"天");
	}

}
