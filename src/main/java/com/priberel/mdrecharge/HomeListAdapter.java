/*
 * Binds a list of SV_Mainlist entries to rows of row_mainlist, each row showing the entry's image
 * resource and its text.
 */
package com.priberel.mdrecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HomeListAdapter extends ArrayAdapter<SV_Mainlist> {
    Context mContext;
    ArrayList<SV_Mainlist> tempList;
    PrechargeApplication app;

    public HomeListAdapter(Context context, int textViewResourceId, ArrayList<SV_Mainlist> objects, PrechargeApplication application) {
        super(context, textViewResourceId, objects);
        mContext = context;
        // The same list that is handed to ArrayAdapter, so the positions in getView match the
        // adapter's count.
        tempList = objects;
        app = application;
        
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ViewHolder viewHolder = new ViewHolder();
    	// Inflates a new row on every call and ignores convertView, so the ViewHolder set as the
    	// tag is never read back.
    	convertView = inflater.inflate(R.layout.row_mainlist,parent, false);
    	
    	viewHolder.lblMainListText = (TextView) convertView.findViewById(R.id.lblRowMain);
    	viewHolder.ivMainListImage = (ImageView) convertView.findViewById((R.id.ivRowMainImg));
    	convertView.setTag(viewHolder);
    	SV_Mainlist listContent = tempList.get(position);
    	// A null entry leaves the freshly inflated row with its layout defaults.
    	if (listContent != null) {
    		viewHolder.ivMainListImage.setImageResource(listContent.getListImg());
    		viewHolder.lblMainListText.setText(listContent.getListItem());
		}
    	return convertView;
    	
    }
    
}
