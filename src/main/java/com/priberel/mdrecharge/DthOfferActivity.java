/*
 * Fetches DTH offers for the operator named in the "opratorname" extra and shows them in tabs, one
 * tab per validity period. onCreate calls OfferplanAPI, which posts the request through
 * RequestApiController with code 1001 and this activity as listener. onTaskCompleted sorts each
 * plan into up to six period lists by the keys of its "rs" object. setupViewPager then makes one
 * OfferFragment tab for each non-empty list. ViewPagerAdapter keeps the fragments and their tab
 * titles in two parallel lists.
 */
package com.priberel.mdrecharge;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.priberel.mdrecharge.Model.OfferModel;
import com.priberel.mdrecharge.Utils.Appconstant;
import com.priberel.mdrecharge.Utils.L;
import com.priberel.mdrecharge.Utils.RequestApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthOfferActivity   extends AppCompatActivity implements RequestApiController.AsyncTaskCompleteListener{
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * There is one list per validity key. onTaskCompleted fills them, and setupViewPager reads
     * them once parsing has finished.
     */
    ArrayList<OfferModel> onemonth = new ArrayList<>();
    ArrayList<OfferModel> threemonth = new ArrayList<>();
    ArrayList<OfferModel> sixmonth = new ArrayList<>();
    ArrayList<OfferModel> oneyear = new ArrayList<>();
    ArrayList<OfferModel> twoyear = new ArrayList<>();
    ArrayList<OfferModel> fiveyear = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewplan);
        findViewById(R.id.btnBackmenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        OfferplanAPI();
    }
    private void OfferplanAPI() {
        Map<String, Object> params = new HashMap<>();
        params.put("url", Appconstant.GetROffers);
        params.put("apitype", "3");
        params.put("operators", getIntent().getStringExtra("opratorname"));
        // The mobile and offer fields are sent as "NA", and the circle is fixed to "Gujarat".
        params.put("mobile", "NA");
        params.put("offer", "NA");
        params.put("Cricle","Gujarat");
        // 1001 is the API code that onTaskCompleted matches to recognise this response.
        new RequestApiController(getActivity(), params, true, 1001, "post", this);
    }
    @Override
    public void onTaskCompleted(String response, boolean isSuccess, int apiCode, int Extra) {
        if (apiCode == 1001) {
            L.e(response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Code 0 means success, with the data in the Message object's Plan array; any
                // other code shows the "status" text.
                if (jsonObject.getInt("Code") == 0) {
                    JSONObject message=jsonObject.getJSONObject("Message");
                    JSONArray planarray=message.getJSONArray("Plan");
                    for (int i=0;i<planarray.length();i++){
                        JSONObject object=planarray.getJSONObject(i);
                        JSONObject Rs=object.getJSONObject("rs");
                        // One plan can land in several lists. For example, rs {"1 MONTHS":"300","1
                        // YEAR":"3000"} adds a model with rs "300" to onemonth and one with rs
                        // "3000" to oneyear, both with the same desc and plan_name.
                        if(Rs.has("1 MONTHS")) {
                            OfferModel model = new OfferModel();
                            model.desc = object.getString("desc");
                            model.type = object.getString("plan_name");
                            model.rs = Rs.getString("1 MONTHS");
                            onemonth.add(model);
                        }
                        if(Rs.has("3 MONTHS")) {
                            OfferModel model = new OfferModel();
                            model.desc = object.getString("desc");
                            model.type = object.getString("plan_name");
                            model.rs = Rs.getString("3 MONTHS");
                            threemonth.add(model);
                        }
                        if(Rs.has("6 MONTHS")) {
                            OfferModel model = new OfferModel();
                            model.desc = object.getString("desc");
                            model.type = object.getString("plan_name");
                            model.rs = Rs.getString("6 MONTHS");
                            sixmonth.add(model);
                        }
                        if(Rs.has("1 YEAR")) {
                            OfferModel model = new OfferModel();
                            model.desc = object.getString("desc");
                            model.type = object.getString("plan_name");
                            model.rs = Rs.getString("1 YEAR");
                            oneyear.add(model);
                        }
                        if(Rs.has("2 YEAR")) {
                            OfferModel model = new OfferModel();
                            model.desc = object.getString("desc");
                            model.type = object.getString("plan_name");
                            model.rs = Rs.getString("2 YEAR");
                            twoyear.add(model);
                        }
                        if(Rs.has("5 YEAR")) {
                            OfferModel model = new OfferModel();
                            model.desc = object.getString("desc");
                            model.type = object.getString("plan_name");
                            model.rs = Rs.getString("5 YEAR");
                            fiveyear.add(model);
                        }
                    }
                    // The tabs are built only once every plan has been parsed; an exception part
                    // way through leaves some lists partly filled and skips this call.
                    setupViewPager(viewPager);
                } else {
                    Appconstant.Showtoast(getActivity(), jsonObject.getString("status"));
                }
            } catch (Exception e) {
                // On any parse exception the response is parsed again to find a message. If Code
                // is 0, Message.desc is shown when Message is an object; otherwise Message is
                // shown as a string. If the response is not JSON at all, only the stack trace is
                // printed.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("Code") == 0) {
                        JSONObject msg = jsonObject.optJSONObject("Message");
                        if (msg != null) {
                            Appconstant.Showtoast(getActivity(), msg.getString("desc"));
                        }
                    } else {
                        Appconstant.Showtoast(getActivity(), jsonObject.getString("Message"));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Empty lists get no tab, so positions shift. For example, if only threemonth and oneyear
        // have items, position 0 is " 3 Month Packs " and position 1 is " Annual Packs ".
        if(onemonth.size()>0){
            adapter.addFragment(new OfferFragment(onemonth), " Monthly Packs ");
        }
        if(threemonth.size()>0){
            adapter.addFragment(new OfferFragment(threemonth), " 3 Month Packs ");
        }
        if(sixmonth.size()>0){
            adapter.addFragment(new OfferFragment(sixmonth), " 6 Month packs ");
        }
        if(oneyear.size()>0){
            adapter.addFragment(new OfferFragment(oneyear), " Annual Packs ");
        }
        if(twoyear.size()>0){
            adapter.addFragment(new OfferFragment(twoyear), " 2 Year Packs ");
        }
        if(fiveyear.size()>0){
            adapter.addFragment(new OfferFragment(fiveyear), " 5 year Pack ");
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public DthOfferActivity getActivity() {
        return this;
    }

    /**
     * addFragment grows both lists together, so a position indexes a fragment and its matching
     * title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            // The fragments are all created up front in setupViewPager, and this returns the
            // stored instance rather than making a new one.
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
