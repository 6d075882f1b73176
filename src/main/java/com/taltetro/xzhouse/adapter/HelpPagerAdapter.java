/*
 * Pages a fixed list of views that already exist through a ViewPager. instantiateItem adds the
 * view at a position to the container and returns that same view as the page key. This is why
 * isViewFromObject can compare by identity and destroyItem can cast the key back to a View to
 * remove it.
 */
package com.taltetro.xzhouse.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HelpPagerAdapter extends PagerAdapter
{
	private List<View> data = null;
	
	public HelpPagerAdapter(List<View> data)
	{
		this.data = data;
	}
	
	@Override
	public int getCount()
	{
		return data.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view = data.get(position);
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}
}
