/*
 * Loads the plans for one number and builds the tabbed pager when the reply arrives. onCreate
 * posts the request with this activity as listener, and onTaskCompleted turns each group of the
 * reply's "Message" object into one OfferFragment and one tab title. The titles and fragments
 * lists are filled in step, so pager position i always shows group i under its own title.
 */
package com.priberel.mdrecharge;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the mobile plans for the number ("mb") and operator ("opratorname") extras, one tab per
 * plan group; the chosen price goes back through OfferFragment.
 */
public class SimpleOfferActivity extends AppCompatActivity implements RequestApiController.AsyncTaskCompleteListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;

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
        Map<String, Object> params = new HashMap<>();
        // The two intent extras are sent along with fixed values; "Cricle" is "Gujarat" for every
        // number.
        params.put("url", Appconstant.GetROffers);
        params.put("apitype", "2");
        params.put("operators", getIntent().getStringExtra("opratorname"));
        params.put("mobile", getIntent().getStringExtra("mb"));
        params.put("offer", "NA");
        params.put("Cricle", "Gujarat");
        // No tabs exist until the reply reaches onTaskCompleted, the listener passed last.
        new RequestApiController(this, params, true, 1001, "post", this);
    }

    @Override
    public void onTaskCompleted(String response, boolean isSuccess, int apiCode, int Extra) {
        L.e(response);
        final List<String> titles = new ArrayList<>();
        final List<Fragment> fragments = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A non-zero Code shows Message as a toast and returns before any adapter is set, so
            // the pager stays empty.
            if (jsonObject.getInt("Code") != 0) {
                Appconstant.Showtoast(this, jsonObject.getString("Message"));
                return;
            }
            JSONObject message = jsonObject.getJSONObject("Message");
            // Each key becomes one tab, in the order keys() yields them.
            for (Iterator<String> groups = message.keys(); groups.hasNext(); ) {
                String group = groups.next();
                JSONArray plans = message.getJSONArray(group);
                ArrayList<OfferModel> list = new ArrayList<>();
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject plan = plans.getJSONObject(i);
                    OfferModel model = new OfferModel();
                    model.rs = plan.getString("rs");
                    model.desc = plan.getString("desc");
                    // The plan must have rs and desc, or getString throws; validity may be missing
                    // and then stays null.
                    model.validity = plan.optString("validity", null);
                    model.type = "";
                    list.add(model);
                }
                // The group is added only after all of its plans have parsed, so a group that
                // fails partway gets no tab.
                titles.add(group);
                fragments.add(new OfferFragment(list));
            }
        } catch (Exception e) {
            Appconstant.Showtoast(this, response);
            e.printStackTrace();
        }
        // The adapter is installed even after a partial parse; with no groups the pager has zero
        // pages.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }
}
