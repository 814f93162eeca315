/*
 * Builds the rows of a list of app entries, each showing the entry's title and description parsed
 * as HTML and an icon picked by row position from a fixed table of eight drawables. getView reuses
 * a recycled row when the list passes one in, keeping a ViewHolder in the row's tag, and fills the
 * row only when the position lies inside the item list.
 */
package com.drarevan.moreapp;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public final class AppAdapter extends ArrayAdapter<AppInfo> {
	private List<AppInfo> items;
	private Activity activity;
	private int layoutId;
	/**
	 * Indexed directly by row position, so it covers rows 0 to 7 and the list must hold at most
	 * eight entries.
	 */
	private int[] iconIds = new int[] {
		R.drawable.more_app_icon_01, R.drawable.more_app_icon_02, R.drawable.more_app_icon_03, R.drawable.more_app_icon_04,
		R.drawable.more_app_icon_05, R.drawable.more_app_icon_06, R.drawable.more_app_icon_07, R.drawable.more_app_icon_08
	};
	/**
	 * Shared across getView calls and overwritten each time, so it only ever holds the entry of
	 * the row bound last.
	 */
	private AppInfo currentItem;

	public AppAdapter(Activity activity,List<AppInfo> appList) {
		super(activity, R.layout.more_app_row,appList);
		this.activity = activity;
		this.layoutId =R.layout.more_app_row;
		this.items = appList;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent){
		View view = convertView;
		final ViewHolder holder;
				
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the row's root layout params are not taken from the
			// list.
			view = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			// The holder rides in the row's tag so a recycled row passed back as convertView gets
			// the same holder back.
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}

		//check if there is exist data, if there is then show it out!
		if((null != items)&& (position + 1 <= items.size())){
 
			currentItem = items.get(position);

			holder.titleView = (TextView) view.findViewById(R.id.moreAppTitle);
			holder.descriptionView = (TextView) view.findViewById(R.id.moreAppDesc);
			holder.iconView = (ImageView) view.findViewById(R.id.moreAppImage);
			
			// A null or blank title is skipped, which leaves whatever text a recycled row already
			// showed.
			if ((holder.titleView != null) && ((currentItem.getTitle() != null) && (currentItem.getTitle().trim().length()>0))){
				holder.titleView.setText(Html.fromHtml(currentItem.getTitle()));
			}
						
			if ((holder.descriptionView != null) && ((currentItem.getDescription() != null) && (currentItem.getDescription().trim().length()>0))){
				holder.descriptionView.setText(Html.fromHtml(currentItem.getDescription()));
			}

			if ((holder.iconView != null)){
				// For example, row 3 shows more_app_icon_04, since the table is zero-based.
				holder.iconView.setImageResource(iconIds[position]);
			}
		}
		return view;
	}
	
	public final class ViewHolder{
		public TextView titleView;
		public TextView descriptionView;	
		private ImageView iconView;
	} 
}
