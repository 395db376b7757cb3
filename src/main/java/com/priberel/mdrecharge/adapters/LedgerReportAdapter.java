/*
 * Shows LedgerReport entries as list rows. Every call to getView inflates a fresh
 * ledger_report_row and ignores the recycled view, so no state carries over between rows. An entry
 * with an empty before balance gets a date-only row: just the date-time text, with every label and
 * every other value hidden. Any other entry fills all seven value fields from its getters.
 */
package com.priberel.mdrecharge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.mdrecharge.ModelClass.LedgerReport;
import com.priberel.mdrecharge.R;

import java.util.ArrayList;

public class LedgerReportAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list itself, not a copy; positions index straight into it.
     */
    private ArrayList<LedgerReport> ARRAY_LEDGER;

    public LedgerReportAdapter(ArrayList<LedgerReport> ledgerReportList, Context c) {

        ARRAY_LEDGER = ledgerReportList;

        context = c;

    }


    @Override
    public int getCount() {
        return ARRAY_LEDGER.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are unique only within the current list
        // order.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return ARRAY_LEDGER.get(position);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // without adding it; the list view adds it.
        View rowView = inflater.inflate(R.layout.ledger_report_row, parent, false);

        TextView tvdateTime = (TextView) rowView.findViewById(R.id.tvdateTime);
        TextView lblDateTime = (TextView) rowView.findViewById(R.id.lbldateTime);

        TextView tvBeforeBal = (TextView) rowView.findViewById(R.id.tvBeforeBal);
        TextView lblBeforeBal = (TextView) rowView.findViewById(R.id.lblBeforeBal);

        TextView tvCredit = (TextView) rowView.findViewById(R.id.tvCredit);
        TextView lblCredit = (TextView) rowView.findViewById(R.id.lblCredit);

        TextView tvDebit = (TextView) rowView.findViewById(R.id.tvDebit);
        TextView lblDebit = (TextView) rowView.findViewById(R.id.lblDebit);

        TextView tvAfterBal = (TextView) rowView.findViewById(R.id.tvAfterBal);
        TextView lblAfterBal = (TextView) rowView.findViewById(R.id.lblAfterBal);

        TextView tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
        TextView lblDescription = (TextView) rowView.findViewById(R.id.lblDescription);

        TextView tvUserNm = (TextView) rowView.findViewById(R.id.tvUserNm);
        TextView lblUserNm = (TextView) rowView.findViewById(R.id.lblUserNm);

        LedgerReport ledgerReport = ARRAY_LEDGER.get(position);

        // Empty before balance selects the date-only layout. getBeforeBal must not return null, or
        // equals throws a NullPointerException. Since rows are never reused, hidden views never
        // need to be made visible again in the other branch.
        if (ledgerReport.getBeforeBal().equals("")) {

            tvdateTime.setText(ledgerReport.getDateTime());
            lblDateTime.setVisibility(View.GONE);
            lblBeforeBal.setVisibility(View.GONE);
            lblCredit.setVisibility(View.GONE);
            lblDebit.setVisibility(View.GONE);
            lblAfterBal.setVisibility(View.GONE);
            lblDescription.setVisibility(View.GONE);
            lblUserNm.setVisibility(View.GONE);
            tvBeforeBal.setVisibility(View.GONE);
            tvCredit.setVisibility(View.GONE);
            tvDebit.setVisibility(View.GONE);
            tvAfterBal.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
            tvUserNm.setVisibility(View.GONE);

        } else {

            // Full entry: each value view is set from its matching getter, and the labels are left
            // as inflated.
            tvdateTime.setText(ledgerReport.getDateTime());

            tvBeforeBal.setText(ledgerReport.getBeforeBal());

            tvCredit.setText(ledgerReport.getCredit());

            tvDebit.setText(ledgerReport.getDebit());

            tvAfterBal.setText(ledgerReport.getAfterBal());

            tvDescription.setText(ledgerReport.getDescription());

            tvUserNm.setText(ledgerReport.getUsername());


        }

        return rowView;
    }


}
