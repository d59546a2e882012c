/*
 * Supplies three tab pages to the ViewPager, mapping positions 0-2 to PageFragment pages 1-3 and
 * to fixed titles shown by the TabLayout.
 */
package com.zenredor.air_set_2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;
    private String tabTitles[] = new String[] { "Program", "DMX", "Help" };
    private Context context;

    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position)
    {

        // Adds 1 because PageFragment numbers its pages from 1.
        return PageFragment.newInstance(position+1);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Generate title based on item position
        return tabTitles[position];
    }
}
