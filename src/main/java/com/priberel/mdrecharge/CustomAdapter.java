/*
 * Binds each call record in the supplied list to a list_row view, showing its number, type, date
 * and duration as labelled text. Row views are reused by caching their four TextViews in a
 * ViewHolder stored as the view's tag.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class CustomAdapter extends ArrayAdapter<calldata> {
	/**
	 * The list is kept by reference and never copied, so changes made by the caller show up at the
	 * next redraw.
	 */
	private List<calldata> listdata = null;
	private LayoutInflater mInflater = null;
	private static class ViewHolder {
		TextView callnumber;
		TextView calltype;
		TextView calldate;
		TextView callduration;

	}

	public CustomAdapter(Activity context, List<calldata> users) {
		// No items are passed to the superclass, so the row count comes only from the getCount
		// override below.
		super(context, 0);
		this.listdata = users;
		mInflater = context.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return listdata.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a ViewHolder tag is treated like a missing one and inflated
		// fresh, so the cast on the else branch never sees a foreign tag.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row, null);
			holder.callnumber = (TextView) convertView.findViewById(R.id.textView_callnumber);
			holder.calltype = (TextView) convertView.findViewById(R.id.textView_calltype);
			holder.calldate = (TextView) convertView.findViewById(R.id.textView_calldate);
			holder.callduration = (TextView) convertView.findViewById(R.id.textView_callduration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		calldata mcalldata = listdata.get(position);
		String cur_callnumber = mcalldata.getCallnumber();
		String cur_calltype = mcalldata.getCalltype();
		Date cur_calldate = mcalldata.getCalldatetime();
		String cur_callduration = mcalldata.getCallduration();
		holder.callnumber.setText("Call Number: "+cur_callnumber);
		holder.calltype.setText("Call Type: "+cur_calltype);
		// The Date is concatenated directly, so it appears in Date.toString() form.
		holder.calldate.setText("Call Date: "+cur_calldate);
		holder.callduration.setText("Duration: "+cur_callduration);
		return convertView;
	}
}
