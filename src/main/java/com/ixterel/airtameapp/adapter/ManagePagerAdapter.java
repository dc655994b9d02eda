/*
 * Backs a fragment pager of four web tabs named setup, display, settings and updates. Each tab is
 * a ManageTabFragment loading a page on the device at ip, with the tab title as the URL fragment.
 * Live fragments are tracked by position through instantiateItem and destroyItem so that
 * getFragment and clearAll can reach them.
 */
package com.ixterel.airtameapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ixterel.airtameapp.fragment.right.ManageTabFragment;

public class ManagePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only fragments currently instantiated, keyed by tab position.
     */
    SparseArray<Fragment> fragmentList = new SparseArray<Fragment>();
    
    private String ip;
    SparseArray<String> titleList = new SparseArray<String>();

    public ManagePagerAdapter(FragmentManager fm) {
        super(fm);
        titleList.put(0, "setup");
        titleList.put(1, "display");
        titleList.put(2, "settings");
        titleList.put(3, "updates");
    }
    
    private String getUrl(int position) {
        // ip is read only when getItem builds a fragment, so setData should precede page creation.
        return "http://" + ip + "/#" + titleList.get(position);
    }

    public void clearAll() {
        for (int i=0; i<fragmentList.size(); i++) {
            ManageTabFragment fragment = (ManageTabFragment) fragmentList.valueAt(i);
            if (fragment != null) {
                fragment.remove();
            }
        }
        fragmentList.clear();
        // Clearing the titles drops getCount to zero, so the pager shows no tabs afterwards.
        titleList.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentList.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return titleList.size();
    }

    public ManageTabFragment getFragment(int position) {
        return (ManageTabFragment) fragmentList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return ManageTabFragment.newInstance(getUrl(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentList.put(position, fragment);
        return fragment;
    }

    public void setData(String ixterelIp) {
        ip = ixterelIp;
    }
}
