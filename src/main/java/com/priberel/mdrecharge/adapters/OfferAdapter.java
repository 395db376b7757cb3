/*
 * Lists OfferModel offers, each with a description, an optional type line, an optional validity
 * line and a price button. Recycled rows are reused through a ViewHolder kept in the view's tag.
 * Tapping a price button hands that offer's rs value to the offerlistner supplied at construction.
 * That callback is the only way a chosen price leaves the adapter.
 */
package com.priberel.mdrecharge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.priberel.mdrecharge.Model.OfferModel;
import com.priberel.mdrecharge.R;
import com.priberel.mdrecharge.listner.offerlistner;

import java.util.ArrayList;

public class OfferAdapter extends BaseAdapter {
    Context context;
    public LayoutInflater inflater;
    ArrayList<OfferModel> list;

    /**
     * Called on every price tap; it is not null-checked, so a null listener throws when a button
     * is pressed.
     */
    offerlistner listner;

    public OfferAdapter(Context context, ArrayList<OfferModel> list,offerlistner listner) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listner = listner;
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
        // Every row reports id 0; rows are identified by position.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_offer, null);
            holder.desc = (TextView) view.findViewById(R.id.desc);
            holder.type = (TextView) view.findViewById(R.id.type);
            holder.validity = (TextView) view.findViewById(R.id.validity);
            holder.price = (Button) view.findViewById(R.id.price);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.desc.setText(list.get(position).desc);

        // Visibility is set in both branches because a recycled row may still carry the previous
        // offer's state. The type must be non-null, or isEmpty throws.
        if (list.get(position).type.isEmpty()){
            holder.type.setVisibility(View.GONE);
        }else holder.type.setVisibility(View.VISIBLE);

        holder.type.setText("" + list.get(position).type);
        // Builds the rs string resource, a space and the offer's rs, e.g. rs "199" gives that
        // resource text followed by " 199".
        holder.price.setText(context.getString(R.string.rs)+" "+list.get(position).rs);
        // Only null hides the validity line; an empty string still shows "Validity: " with nothing
        // after it.
        if (list.get(position).validity !=null) {
            holder.validity.setText("Validity: " + list.get(position).validity);
            holder.validity.setVisibility(View.VISIBLE);
        }
        else {
            holder.validity.setVisibility(View.GONE);
        }
        // A new listener is set on each bind, and it captures the final position, so a recycled
        // button reports the offer now shown rather than an earlier one.
        holder.price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listner.setprice(list.get(position).rs);
            }
        });
        return view;
    }

    public class ViewHolder {
        Button price;
        TextView type, validity, desc;

    }
}
