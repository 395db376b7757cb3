/*
 * Reads the device call log into calldata entries, lists them through CustomAdapter, and when an
 * entry is tapped stores its number in the static Recharge_URLs.call_log_num and closes. onCreate
 * must call getCallDetails before building the adapter, since the adapter is given the list that
 * call fills.
 */
package com.priberel.mdrecharge;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Call_Log extends Activity implements
        AdapterView.OnItemClickListener {
    private ListView listview = null;
    private String callType = null;
    private String phoneNumber = null;
    private String callDate = null;
    private String callDuration = null;
    private Date callDateTime = null;
    private List<calldata> list = new ArrayList<calldata>();
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_layout);
        context = this;
        listview = (ListView) findViewById(R.id.listView_calldata);
        getCallDetails();
        CustomAdapter adapter = new CustomAdapter(Call_Log.this, list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
    }

    /**
     * Walks every call log row and converts its type code to "OUTGOING", "INCOMING" or "MISSED";
     * any other code leaves dir null. DATE holds epoch milliseconds, which are parsed into a Date.
     */
    public void getCallDetails() {
        Cursor managedCursor = managedQuery(CallLog.Calls.CONTENT_URI, null,
                null, null, null);
        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
        while (managedCursor.moveToNext()) {
            phoneNumber = managedCursor.getString(number);
            callType = managedCursor.getString(type);
            callDate = managedCursor.getString(date);
            callDateTime = new Date(Long.valueOf(callDate));
            callDuration = managedCursor.getString(duration);
            String dir = null;
            int callcode = Integer.parseInt(callType);
            switch (callcode) {
                case CallLog.Calls.OUTGOING_TYPE:
                    dir = "OUTGOING";
                    break;

                case CallLog.Calls.INCOMING_TYPE:
                    dir = "INCOMING";
                    break;

                case CallLog.Calls.MISSED_TYPE:
                    dir = "MISSED";
                    break;
            }
            calldata cd = new calldata(dir, phoneNumber, callDateTime,
                    callDuration);
            list.add(cd);
        }
        // The cursor is detached from the activity's management before it is closed, so the
        // activity does not later act on a closed cursor.
        stopManagingCursor(managedCursor);
        managedCursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes list directly because the adapter was built from the same list in
        // the same order. The toast shows the position number, for example "3".
        Recharge_URLs.call_log_num = list.get(position).getCallnumber();
        Toast.makeText(getApplicationContext(), position + "", Toast.LENGTH_SHORT)
                .show();
        finish();
    }
}
