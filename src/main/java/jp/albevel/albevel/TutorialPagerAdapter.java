/*
 * Supplies the tutorial pages to a ViewPager: four positions, each a new TutorialPageViewFragment
 * that carries its index, with empty titles.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
        Log.d("TPA", "created");
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("TPA", "getItem -> "+ position);
        TutorialPageViewFragment page = new TutorialPageViewFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        // Makes 3 the last index, the value TutorialViewFragment and the page buttons treat as the
        // last page.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

}
