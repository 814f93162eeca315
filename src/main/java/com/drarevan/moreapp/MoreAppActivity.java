/*
 * Shows a list of eight apps whose titles, descriptions and package names come from string
 * resources, and opens the store page of the entry tapped. onCreate turns the stringIds table into
 * AppInfo objects and hands them to AppAdapter for display. onItemClick reads the package name
 * again from the same table by the tapped position, so list order and table order must match.
 */
package com.drarevan.moreapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.List;

public class MoreAppActivity extends Activity implements OnItemClickListener {
	/**
	 * Must not exceed the eight triples in stringIds or the eight icons in AppAdapter.
	 */
	private final int itemCount = 8;
	private List<AppInfo> appItems = new ArrayList<AppInfo>();
	private ListView listView;
	
	/**
	 * Three ids per app in the order title, description, package; app i starts at 3*i, so the
	 * second app (i = 1) uses entries 3, 4 and 5.
	 */
	private int[] stringIds = new int[] {
		R.string.more_app_01_title,	R.string.more_app_01_desc,	R.string.more_app_01_pkg,
		R.string.more_app_02_title,	R.string.more_app_02_desc,	R.string.more_app_02_pkg,
		R.string.more_app_03_title,	R.string.more_app_03_desc,	R.string.more_app_03_pkg,
		R.string.more_app_04_title,	R.string.more_app_04_desc,	R.string.more_app_04_pkg,
		R.string.more_app_05_title,	R.string.more_app_05_desc,	R.string.more_app_05_pkg,
		R.string.more_app_06_title,	R.string.more_app_06_desc,	R.string.more_app_06_pkg,
		R.string.more_app_07_title,	R.string.more_app_07_desc,	R.string.more_app_07_pkg,
		R.string.more_app_08_title,	R.string.more_app_08_desc,	R.string.more_app_08_pkg
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_layout);
		findViewById(R.id.ad_layout);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
		lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
		lp.gravity = Gravity.CENTER;
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		for (int i=0; i<this.itemCount; i++) {
			AppInfo info = new AppInfo();
			info.setId(Integer.toString(i));
			info.setTitle(getString(stringIds[3*i]));
			info.setDescription(getString(stringIds[1+3*i]));
			// The package name is looked up here but not stored in AppInfo; onItemClick fetches it
			// again.
			getString(stringIds[2+3*i]);
			appItems.add(info);
		}
		AppAdapter adapter = new AppAdapter(this, appItems);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position picks the same triple as in onCreate; position 7 reads stringIds[23], the
		// eighth app's package.
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+getString(stringIds[2+3*position]));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If starting the view intent throws, for example when no activity can handle it, the
		// error is logged and the tap does nothing else.
		try{
			startActivity(intent); 
		}catch(Exception e){
			e.printStackTrace();
			Log.e("more app", "error");
		}
	}
}
