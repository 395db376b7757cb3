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
	        tempList = objects;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder temp = new ViewHolder();
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View listViewItem = inflater.inflate(R.layout.rowlasttrax, parent, false);
	        temp.lblLastMobile = (TextView) listViewItem.findViewById(R.id.lblLastMobile);
	        temp.lblLastAmount = (TextView) listViewItem.findViewById(R.id.lblLastAmount);
	        temp.lblLastStatus = (TextView) listViewItem.findViewById(R.id.lblLastStatus);
	        temp.lblLastDate = (TextView) listViewItem.findViewById(R.id.lblLastDate);
	        temp.lblLastTrxId = (TextView) listViewItem.findViewById(R.id.lblLastTrxId);
	        temp.lblLastReqId = (TextView) listViewItem.findViewById(R.id.lblLastReqId);
	        listViewItem.setTag(temp);
	        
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
				temp.lblLastMobile.setText(item.getMobile());
				temp.lblLastAmount.setText(amt);
				temp.lblLastStatus.setText(status);
				temp.lblLastDate.setText(item.getDate());
				temp.lblLastTrxId.setText(item.getTrnxid());
				temp.lblLastReqId.setText(item.getReqid());
				
				if (status.equals("FAILED")) {
                    temp.lblLastStatus.setTextColor(Color.rgb(240, 44, 14));
                } else if (status.equals("SUCCESS")){
                    temp.lblLastStatus.setTextColor(Color.rgb(44, 139, 14));
                } else {
                    temp.lblLastStatus.setTextColor(Color.rgb(77, 14, 240));
                }
				
			}
	        return listViewItem;
	    }

}
