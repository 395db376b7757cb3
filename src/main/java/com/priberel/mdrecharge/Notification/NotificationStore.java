/*
 * Screen that lists stored notifications from the local NOTIFICATION table and lets the user
 * delete one or all of them. getnotificationlist rebuilds the in-memory list from a full table
 * read, then attaches a fresh adapter that renders rows from that list. Each delete runs an SQL
 * statement and then calls getnotificationlist again, so the list shown matches the table after
 * the change. The back button returns to MenuScreen.
 */
package com.priberel.mdrecharge.Notification;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.mdrecharge.Constant;
import com.priberel.mdrecharge.MenuScreen;
import com.priberel.mdrecharge.R;
import com.priberel.mdrecharge.database.SqlHandler;

import java.util.ArrayList;

public class NotificationStore extends AppCompatActivity implements View.OnClickListener {

    ListView listview_notification;
    SqlHandler sqlHandler;

    /**
     * Replaced wholesale by getnotificationlist and read by the adapter on every getCount, getItem
     * and getView call.
     */
    private ArrayList<Notificationinfo> listnotification = new ArrayList<>();
    private Notification_Adapter adapterNotification;
    ImageView btnBack;

    Constant constant = new Constant();
    Button deleteallnotification;
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_store);

        context = this;
        sqlHandler = new SqlHandler(this);

        listview_notification = (ListView)findViewById(R.id.List_notification);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        deleteallnotification = (Button) findViewById(R.id.deleteallnotification);
        btnBack.setOnClickListener(this);
        deleteallnotification.setOnClickListener(this);
        // Runs last because it needs both sqlHandler and the ListView set up above.
        getnotificationlist();
    }

    public void getnotificationlist() {
        listnotification = new ArrayList<>();
        Cursor cursor = sqlHandler.selectQuery("SELECT * FROM NOTIFICATION ");
        // On an empty table the cursor reports isAfterLast right away, so the loop body never runs
        // and an empty list is shown.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            Notificationinfo notificationinfo = new Notificationinfo();
            // Relies on the column order that SELECT * returns: index 0 is the id later used for
            // deletion, index 1 is the message text.
            notificationinfo.setnoti_message(cursor.getString(1));
            notificationinfo.setId(cursor.getInt(0));
            listnotification.add(notificationinfo);

            Log.d("id",""+cursor.getInt(0));


            cursor.moveToNext();
        }

        cursor.close();
        adapterNotification = new Notification_Adapter();
        listview_notification.setAdapter(adapterNotification);
        // Scrolls back to the top after each rebuild, including after a delete.
        listview_notification.smoothScrollToPosition(0);
    }


    class Notification_Adapter extends BaseAdapter {

        @Override
        public int getCount() {

            return listnotification.size();
        }

        @Override
        public Object getItem(int position) {
            return listnotification.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the list position, not the database id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call, so no view state carries over between positions.
            View row = getLayoutInflater().inflate(R.layout.custom_notification, parent, false);

            TextView tv_custom_motificaton = (TextView) row.findViewById(R.id.tv_custom_motificaton);
            ImageView delete = (ImageView) row.findViewById(R.id.delete);
            final Notificationinfo notificationinfo = listnotification.get(position);
            tv_custom_motificaton.setText(notificationinfo.getnoti_message());

            // The icon's view id becomes the row's database id; the click handler itself uses the
            // captured notificationinfo rather than this id.
            delete.setId(notificationinfo.getId());
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the row whose slno equals the id read from column 0, then reloads so
                    // the removed row disappears from the list.
                    sqlHandler.executeQuery("DELETE FROM NOTIFICATION WHERE slno = ?", new Object[]{notificationinfo.getId()});
                    getnotificationlist();
                    adapterNotification = new Notification_Adapter();
                    adapterNotification.notifyDataSetChanged();



                }
            });

            return row;

        }
    }

    @Override
    public void onClick(View v) {
       if (v==btnBack)
       {
           // Builds the MenuScreen intent first, runs the default back handling, finishes this
           // screen, then starts MenuScreen.
           Intent intent = new Intent(getApplicationContext(), MenuScreen.class);
           onBackPressed();        // go to previous screen
           finish();
           this.startActivity(intent);
       }

       if (v == deleteallnotification)
       {
           // Empties the whole NOTIFICATION table; the reload that follows then shows an empty
           // list.
           sqlHandler.executeQuery("DELETE FROM NOTIFICATION");

           getnotificationlist();
           adapterNotification = new Notification_Adapter();
           adapterNotification.notifyDataSetChanged();

       }
    }
}
