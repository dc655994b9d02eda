/*
 * Serves one DocListFragment per tab of a mode, with the tab count and titles taken from
 * MainDataManager for the modeId given at construction. instantiateItem records each live fragment
 * in fragmentList under its page position and destroyItem drops it, so getFragment returns only
 * pages that exist right now and null for the rest.
 */
package com.ixterel.airtameapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.left.DocListFragment;

public class DocPagerAdapter extends FragmentStatePagerAdapter {

    private int nbItems;
    private int modeId;

    /**
     * Page position to fragment, for pages currently instantiated.
     */
    SparseArray<Fragment> fragmentList;

    public DocPagerAdapter(FragmentManager fm, int modeId) {
        super(fm);
        fragmentList = new SparseArray<Fragment>();
        this.modeId = modeId;
        // Read once here; after this only clearAll changes the count.
        this.nbItems = MainDataManager.getNbTabs(modeId);
    }

    /**
     * Calls remove on each live fragment and sets the count to zero, so the pager has no pages
     * once it next reads getCount.
     */
    public void clearAll() {
        // entries are keyed by page position, so walk them by index
        for (int i=0; i<fragmentList.size(); i++) {
            ((DocListFragment) fragmentList.valueAt(i)).remove();
        }
        fragmentList.clear();
        nbItems = 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        fragmentList.remove(position);
        super.destroyItem(container, position, view);
    }

    @Override
    public int getCount() {
        return nbItems;
    }

    public DocListFragment getFragment(int pos) {
        return (DocListFragment) fragmentList.get(pos);
    }

    @Override
    public Fragment getItem(int pos) {
        return DocListFragment.newInstance(modeId, pos);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and recreate every page whenever the data set changes.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return MainDataManager.getName(modeId, pos);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DocListFragment f = (DocListFragment) super.instantiateItem(container, position);
        fragmentList.put(position, f);
        return f;
    }
}
