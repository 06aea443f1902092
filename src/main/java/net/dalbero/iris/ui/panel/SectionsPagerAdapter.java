/*
 * Supplies the main screen's view pager with one fragment per tab and a title for each. The tab
 * count is taken from the title array, so titles and pages stay in step. FragmentPagerAdapter
 * calls getItem only when a page's fragment is first created, and reuses that fragment afterwards.
 */
package net.dalbero.iris.ui.panel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.dalbero.iris.R;
import net.dalbero.iris.ui.fragment.CollectorFragment;
import net.dalbero.iris.ui.fragment.DashBoardFragment;
import net.dalbero.iris.ui.fragment.EmitterFragment;

/**
 * The three tabs of the main screen: dashboard, collector and emitter
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_dash_borad,
            R.string.tab_text_collector, R.string.tab_text_emitter};

    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Fragments get a 1-based section number, so position 0 becomes 1.
                return DashBoardFragment.newInstance(position + 1);
            case 1:
                return CollectorFragment.newInstance(position + 1);
            default:
                // Any position from 2 up yields the emitter. The pager asks only for positions
                // below getCount, which is 3, so only position 2 reaches this branch.
                return EmitterFragment.newInstance(position + 1);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
