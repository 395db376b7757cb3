/*
 * Builds the home tabs inside this fragment. The pager uses the child fragment manager, so the
 * three recharge pages belong to this fragment, and getresult later searches those same children
 * to pass plan results on.
 */
package com.priberel.mdrecharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The home screen's Mobile / DTH / PostPaid tabs, a ViewPager of the three recharge fragments.
 */
public class TabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_layout, container, false);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        // FragmentPagerAdapter keeps each page's fragment once it is made, so getItem runs once
        // per position, not on every swipe.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The position order here must match the titles in getPageTitle.
                if (position == 0) return new MobileRecharge();
                if (position == 1) return new DTHRecharge();
                return new PostPaidRecharge();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return new String[]{"Mobile", "DTH", "PostPaid"}[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        return v;
    }

    /** Hands a plan result to the tab that asked for it: 121 Mobile, 122 DTH. */
    public void getresult(int requestCode, int resultCode, Intent data) {
        // Only pages the pager has already created are in this list; a page not yet created
        // receives nothing.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            // Any other request code, PostPaid's included, reaches no page.
            if (requestCode == 121 && f instanceof MobileRecharge || requestCode == 122 && f instanceof DTHRecharge) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
