/*
 * Feeds a list of Room beans to a list view, showing each room's address in a row inflated from
 * room_item. setData only swaps the list reference, so the caller must call notifyDataSetChanged
 * for the list to redraw.
 */
package com.taltetro.xzhouse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.xzhouse.R;
import com.taltetro.xzhouse.bean.Room;

import java.util.List;

public class RoomAdapter extends BaseAdapter
{
	private List<Room> data = null;
	private Context context = null;
	
	public RoomAdapter(Context context, List<Room> data)
	{
		this.context = context;
		this.data = data;
	}
	
	public void setData(List<Room> data)
	{
		this.data = data;
	}
	
	@Override
	public int getCount()
	{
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
		// The position doubles as the id, so ids follow row order, not the room itself.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
		// A recycled row already carries its ViewHolder in its tag, so inflation and findViewById
		// run only for new rows.
		if (convertView == null)
		{
			convertView = View.inflate(context, R.layout.room_item, null);
			holder = new ViewHolder();
			holder.room_name = (TextView)convertView.findViewById(R.id.room_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.room_name.setText(data.get(position).getAddr());
		
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView room_name = null;
	}
}
