/*
 * Shows a list of offers and hands the chosen price back to the host activity as its result. The
 * list arrives through a constructor that also stores it in the fragment's arguments, so an
 * instance the system re-creates through the no-arg constructor can restore it in onCreateView.
 * OfferAdapter receives this fragment as its offerlistner, and its setprice callback finishes the
 * host activity with RESULT_OK and a "price" extra.
 */
package com.priberel.mdrecharge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.priberel.mdrecharge.Model.OfferModel;
import com.priberel.mdrecharge.adapters.OfferAdapter;
import com.priberel.mdrecharge.listner.GetPriceFromRoffer;
import com.priberel.mdrecharge.listner.offerlistner;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class OfferFragment extends Fragment implements offerlistner {

    ArrayList<OfferModel> list;
    GetPriceFromRoffer listner;

    public OfferFragment() {
    }

    /**
     * The list must be Serializable, which ArrayList is, because it is placed in the arguments
     * Bundle for re-creation.
     */
    public OfferFragment(ArrayList<OfferModel> list) {
        this.list = list;
        Bundle args = new Bundle();
        args.putSerializable("list", list);
        setArguments(args);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (list == null) // made again by the system: the offers come back from the arguments
            list = (ArrayList<OfferModel>) getArguments().getSerializable("list");
        View v = inflater.inflate(R.layout.offerfragment, container, false);
        ListView listView = (ListView) v.findViewById(R.id.listview);
        OfferAdapter offerAdapter = new OfferAdapter(getActivity(), list, this);
        listView.setAdapter(offerAdapter);
        return v;
    }

    @Override
    public void setprice(String price) {
        Bundle  bundle = new Bundle();
        bundle.putString("price",price);

        Intent intent=new Intent();
        intent.putExtras(bundle);
        getActivity().setResult(FragmentActivity.RESULT_OK, intent);
        getActivity().finish();

    }
}
