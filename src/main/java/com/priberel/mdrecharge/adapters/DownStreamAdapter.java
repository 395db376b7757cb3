/*
 * Binds a list of DownStremBalance records to list rows. Each new row is inflated from
 * list_item_downstream once, and its four TextViews are cached in a ViewHolder stored as the
 * view's tag. Recycled rows only have their text rebound. The adapter keeps the caller's list
 * reference rather than a copy, so getCount, getItem and getView always read its current contents.
 */
package com.priberel.mdrecharge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.mdrecharge.Model.DownStremBalance;
import com.priberel.mdrecharge.R;

import java.util.ArrayList;

public class DownStreamAdapter extends BaseAdapter {
    Context context;
    public LayoutInflater inflater;
    ArrayList<DownStremBalance> list;


    public DownStreamAdapter(Context context, ArrayList<DownStremBalance> list) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the id cannot tell rows apart; use the position or getItem
        // instead.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // No parent is given here; the list view attaches the returned row itself.
            view = inflater.inflate(R.layout.list_item_downstream, null);
            holder.Username = (TextView) view.findViewById(R.id.Username);
            holder.Mobile = (TextView) view.findViewById(R.id.Mobile);
            holder.Balance = (TextView) view.findViewById(R.id.Balance);
            holder.Userlevel = (TextView) view.findViewById(R.id.Userlevel);
            // The tag carries the holder so the else branch can reuse the looked-up views without
            // another findViewById.
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.Username.setText(list.get(i).UserName);
        // Prefixing "" turns the field into a String whatever its type, so setText always treats
        // it as text; a null field shows as "null".
        holder.Mobile.setText("" + list.get(i).Mobile);
        holder.Balance.setText("" + list.get(i).Balance);
        holder.Userlevel.setText("" + list.get(i).Userlevel);
        return view;
    }

    public class ViewHolder {
        TextView Balance, Userlevel, Username, Mobile;

    }
}
