/*
 * Binds a list of UserInfo to rows showing the user description, a card count and a password
 * count, with four buttons. Rows are recycled through a ViewHolder kept in the view tag. Each
 * button is tagged with its row position, so a click listener can map the button back to
 * data.get(position).
 */
package com.taltetro.xzhouse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taltetro.xzhouse.R;
import com.taltetro.xzhouse.bean.UserInfo;

import java.util.List;

public class UserInfoAdapter extends BaseAdapter
{
	private List<UserInfo> data = null;
	private Context context = null;
	
	public UserInfoAdapter(Context context, List<UserInfo> data)
	{
		this.context = context;
		this.data = data;
	}
	
	/**
	 * Only the reference is replaced. The list view shows the new rows only after
	 * notifyDataSetChanged is called.
	 */
	public void setData(List<UserInfo> data)
	{
		this.data = data;
	}
	
	@Override
	public int getCount()
	{
		// data must not be null, because size() is called on it directly.
		return data.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The id is the position, so it changes whenever rows are inserted or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
		// A holder is created only when a row is inflated. Recycled rows get their views back from
		// the tag without calling findViewById again.
		if (convertView == null)
		{
			convertView = View.inflate(context, R.layout.userinfo_item, null);
			holder = new ViewHolder();
			holder.userinfo_name = (TextView)convertView.findViewById(R.id.userinfo_name);
			holder.userinfo_card = (Button)convertView.findViewById(R.id.userinfo_card);
			holder.userinfo_psd = (Button)convertView.findViewById(R.id.userinfo_psd);
			holder.userinfo_del = (Button)convertView.findViewById(R.id.userinfo_del);
			holder.userinfo_edit = (Button)convertView.findViewById(R.id.userinfo_edit);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		UserInfo userinfo = data.get(position);
		holder.userinfo_name.setText(userinfo.getUserDesc());
		holder.userinfo_card.setText("卡片" + userinfo.getLockKeyCount());
		// Tags are reset on every bind because a recycled row still carries the position of the
		// item it showed before.
		holder.userinfo_card.setTag(position);
		holder.userinfo_psd.setText("密码" + userinfo.getPwdCount());
		holder.userinfo_psd.setTag(position);
		holder.userinfo_del.setTag(position);
		holder.userinfo_edit.setTag(position);
		
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView userinfo_name = null;
		private Button userinfo_card = null;
		private Button userinfo_psd = null;
		private Button userinfo_edit = null;
		private Button userinfo_del = null;
	}
}
