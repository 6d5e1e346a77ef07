/*
 * Shows each string in reportList as a one-line menu row.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnotix.systems.R;

import java.util.ArrayList;

public class ContextMenuAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> reportList;
	
	public ContextMenuAdapter(Context context, ArrayList<String> reportList) {
		this.context = context;
		this.reportList = reportList;
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parentView) {
		// Each call inflates a new row from context_menu_item and sets its text, so the
		// convertView passed in is not used.
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		convertView = mInflater.inflate(R.layout.context_menu_item, null);
		TextView tvContextMenuItemName = (TextView) convertView.findViewById(R.id.ID_TXTVIEW_CHANNEL);
		
		tvContextMenuItemName.setText(reportList.get(index));

		return convertView;
	}

	/**
	 * Row count equals the list size, and getView reads reportList at the same index.
	 */
	public int getCount() {
		return reportList.size();
	}
}
