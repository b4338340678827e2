/*
 * Shows the static list of resolved app activities as a fast-scrolling list with an icon and label
 * per row. It highlights and scrolls to the row whose package matches the name given at
 * construction. The static apps list and package manager must be set before a list is built. The
 * rows and the position-based lookups all index into that one list.
 */
package com.selvodex.sbc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class CustumList extends ListView {
	int defaultNum = -1;
	static List<ResolveInfo> apps;
	static PackageManager pkgMgr;

	public CustumList(Context context, String def) {
		super(context);

		// An empty name skips the search. When several entries share the package, the last match
		// is kept.
		if (def.length() > 0) {
			int sz = apps.size();
			for (int i = 0; i < sz; i++) {
				ActivityInfo ai = apps.get(i).activityInfo;
				if (def.equals(ai.packageName)) {
					defaultNum = i;
				}
			}
		}
		setScrollingCacheEnabled(false);
		setFastScrollEnabled(true);
		setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		CustomListViewAdapter adapter = new CustomListViewAdapter(getContext(),
				R.layout.list_applist, apps);
		setAdapter(adapter);
		if (defaultNum >= 0) {
			setSelection(defaultNum);
		}
	}

	public class CustomListViewAdapter extends ArrayAdapter<ResolveInfo> {
		public CustomListViewAdapter(Context context, int textViewResourceId,
				List<ResolveInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_applist, null);
			}
			// Both branches are needed because convertView may be a recycled row that was
			// highlighted before.
			if (defaultNum == position) {
				convertView.setBackgroundColor(0xff808000);
			} else {
				convertView.setBackgroundColor(0);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.fl_icon);
			TextView text = (TextView) convertView
					.findViewById(R.id.fl_name);

			try {
				ResolveInfo info = apps.get(position);
				Drawable dr = info.loadIcon(pkgMgr);
				image.setImageDrawable(dr);
				CharSequence name = info.loadLabel(pkgMgr);
				text.setText(name);
			} catch (Exception e) {
				image.setImageResource(R.drawable.ic_launcher);
				text.setText("");
			}
			return convertView;
		}
	}

	/**
	 * Positions match the adapter's rows because both read the same static list.
	 */
	public String getPackageName(int position) {
		ResolveInfo info = apps.get(position);
		return info.activityInfo.packageName;
	}
	
	public String getPackageLabel(int position) {
		ResolveInfo info = apps.get(position);
		return info.loadLabel(pkgMgr).toString();
	}
}
