/*
 * Turns the boot tabs into pager pages, one fragment per tab in the tabs' order. initItems builds
 * every fragment up front, and getItem hands back those same instances rather than new ones, so
 * callers can reach a page's fragment through getItem.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.albevel.model.Tab;

/**
 * The home pages, one per boot tab: the favourites for a tab of type "fav", otherwise the
 * article list for the tab's type and key.
 */
public class ListFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<ListViewActivityFragment> items = new ArrayList<>();

    public ListFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void initItems(List<Tab> tabs) {
        items.clear();
        for (Tab tab : tabs) {
            // A tab with a null type would throw a NullPointerException here.
            if (tab.type.equals("fav")) {
                items.add(new FavoriteListViewActivityFragment());
            } else {
                Bundle args = new Bundle();
                args.putString("key", tab.key);
                args.putString("type", tab.type);
                CategoryListViewActivityFragment f = new CategoryListViewActivityFragment();
                f.setArguments(args);
                items.add(f);
            }
        }
        // Tells the pager to read getCount again now that the list has been replaced.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
