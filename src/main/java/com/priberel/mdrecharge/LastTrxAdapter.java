/*
 * Turns each SV_Last15Transaction into a rowlasttrax row. The amount field is split into an amount
 * and a status, and the status text is coloured by its value. getView reads items straight from
 * the list given to the constructor, so it shows the same list that LastTraxResult built.
 */
package com.priberel.mdrecharge;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LastTrxAdapter extends ArrayAdapter<SV_Last15Transaction> {
	 Context mContext;
	 ArrayList<SV_Last15Transaction> tempList;
	    

	    public LastTrxAdapter(Context context, int textViewResourceId,
	    		ArrayList<SV_Last15Transaction> objects) {
	        super(context, textViewResourceId, objects);
	        mContext = context;
	        // This is the same list handed to super, so count and positions match what getView
	        // reads.
	        tempList = objects;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Every call inflates a new row and ignores convertView, so the holder tag set below
	        // is not read back here.
	        ViewHolder holder = new ViewHolder();
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View listViewItem = inflater.inflate(R.layout.rowlasttrax, parent, false);
	        holder.lblLastMobile = (TextView) listViewItem.findViewById(R.id.lblLastMobile);
	        holder.lblLastAmount = (TextView) listViewItem.findViewById(R.id.lblLastAmount);
	        holder.lblLastStatus = (TextView) listViewItem.findViewById(R.id.lblLastStatus);
	        holder.lblLastDate = (TextView) listViewItem.findViewById(R.id.lblLastDate);
	        holder.lblLastTrxId = (TextView) listViewItem.findViewById(R.id.lblLastTrxId);
	        holder.lblLastReqId = (TextView) listViewItem.findViewById(R.id.lblLastReqId);
	        listViewItem.setTag(holder);
	        
	        SV_Last15Transaction item = tempList.get(position);
	        if (item != null) {
	        	String amount = item.getAmount();
				String amt = "", status = "";
				// amount field holds "amount - status"
				List<String> items = Arrays.asList(amount.split("\\s*-\\s*"));
				for (int a = 0; a < items.size(); a++) {
					if (a == 0) {
						amt = items.get(a);
					}
					if (a == 1) {
						status = items.get(a);
					}	
				}
				holder.lblLastMobile.setText(item.getMobile());
				holder.lblLastAmount.setText(amt);
				holder.lblLastStatus.setText(status);
				holder.lblLastDate.setText(item.getDate());
				holder.lblLastTrxId.setText(item.getTrnxid());
				holder.lblLastReqId.setText(item.getReqid());
				
				// The comparison is exact and case-sensitive: FAILED shows red, SUCCESS shows
				// green, and any other value, empty included, gets the third colour.
				if (status.equals("FAILED")) {
                    holder.lblLastStatus.setTextColor(Color.rgb(240, 44, 14));
                } else if (status.equals("SUCCESS")){
                    holder.lblLastStatus.setTextColor(Color.rgb(44, 139, 14));
                } else {
                    holder.lblLastStatus.setTextColor(Color.rgb(77, 14, 240));
                }
				
			}
	        return listViewItem;
	    }

}
