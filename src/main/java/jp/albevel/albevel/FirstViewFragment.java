/*
 * Builds the home screen: a scrollable tab bar over a view pager of list pages, a left drawer
 * holding the genre menu, a search button, a notice on/off toggle and a strip of notices.
 * onCreateView builds the views and finds or adds the GenreListFragment. onActivityCreated, which
 * runs after it, starts callBootAPI. On success the boot handler fills the pager adapter, rebuilds
 * the tabs, links tabs and pages in both directions and hands genres and platforms to the menu.
 * The tutorial, search and genre screens are added over R.id.fragment in the activity's manager
 * with a back-stack entry, so Back removes them. FirstViewActivity calls isDrawerOpen and
 * closeDrawer to decide what Back does.
 */
package jp.albevel.albevel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.albevel.model.Genre;
import jp.albevel.model.Notice;
import jp.albevel.model.Platform;
import jp.albevel.model.Tab;

public class FirstViewFragment extends Fragment {
    private TabLayout tabBarLayout;
    private ViewPager viewPager;

    /**
     * Pages are built in the child manager, so each page's getParentFragment() is this fragment
     * and getParentFragment().getFragmentManager() is the activity manager that the pages push
     * screens into.
     */
    private ListFragmentPagerAdapter adapter;
    private List<Tab> tabs = new ArrayList<>();
    /**
     * Starts empty. The Back key handler treats an empty genre list as not yet loaded and leaves
     * the key unconsumed.
     */
    private List<List<Genre>> genres = new ArrayList<>();
    private List<Platform> platforms = new ArrayList<>();
    private List<Notice> notices = new ArrayList<>();
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set in onCreateView and used by the boot success handler to pass genres and platforms to the
     * menu.
     */
    private  GenreListFragment genreFragment;
    private LinearLayout noticeBase;
    private ImageButton noticeSetting;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before callBootAPI, because the success handler fills it.
        adapter = new ListFragmentPagerAdapter(getChildFragmentManager());
        callBootAPI();
        // The tutorial is shown only while LocalData reports it unseen. It goes over home with a
        // back-stack entry, so Back dismisses it.
        if(!LocalData.hasShownTutorial(getContext())) {
            Log.e("FF", "show tutorial");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            TutorialViewFragment f = new TutorialViewFragment();
            ft.add(R.id.fragment, f);
            ft.addToBackStack("list");
            ft.commit();
        }
    }

    public void goToGenre(Genre g, int platformId) {
        // The menu drawer closes before the genre list is pushed over home.
        drawer.closeDrawer(Gravity.LEFT);

        // These keys are the ones GenreArticleListViewActivityFragment.onCreate reads. "from" =
        // "genrelist" shows that screen's back button and order selector, and "latest" matches the
        // radio_new choice there.
        Bundle data = new Bundle();
        data.putString("genre_name", g.name);
        data.putString("genre_slug", g.slug);
        data.putString("order_type", "latest");
        data.putString("from", "genrelist");
        data.putInt("platform_id", platformId);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        GenreArticleListViewActivityFragment f = new GenreArticleListViewActivityFragment();
        f.setArguments(data);
        ft.add(R.id.fragment, f);
        ft.addToBackStack("list");
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d("FF", "onCreateview");
        View v = inflater.inflate(R.layout.fragment_first_view, container, false);

        viewPager = (ViewPager)v.findViewById(R.id.pager);

        tabBarLayout = (TabLayout) v.findViewById(R.id.toolbarLayout);
        // Scrollable mode lets any number of boot tabs fit in the bar.
        tabBarLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        ImageButton search = (ImageButton) v.findViewById(R.id.search);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                SearchViewFragment f = new SearchViewFragment();
                ft.add(R.id.fragment, f);
                ft.addToBackStack("home");
                ft.commit();
            }
        });

        noticeSetting = (ImageButton) v.findViewById(R.id.setting);
        noticeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbeVelApp application = (AlbeVelApp) getActivity().getApplication();
                Log.d("FF", "LocalData.getGcmSetting(getActivity()) = " + LocalData.getGcmSetting(getActivity()));
                // The handler flips the stored flag and subscribes or unsubscribes through the
                // application. Each branch sets the icon and records the tracking event, so the
                // icon always matches the stored setting.
                if(LocalData.getGcmSetting(getActivity())) {
                    LocalData.setGcmSetting(getActivity(), false);
                    application.ParseUnsubscribe();
                    noticeSetting.setBackgroundResource(R.mipmap.setting_off);
                    Track.trackEvent("setting", "notice", "off", getActivity());
                }
                else {
                    LocalData.setGcmSetting(getActivity(), true);
                    application.Parsesubscribe();
                    noticeSetting.setBackgroundResource(R.mipmap.setting_on);
                    Track.trackEvent("setting", "notice", "on", getActivity());
                }
            }
        });
        // The initial icon comes from the stored setting.
        if(LocalData.getGcmSetting(getActivity())) {
            noticeSetting.setBackgroundResource(R.mipmap.setting_on);
        }
        else {
            noticeSetting.setBackgroundResource(R.mipmap.setting_off);
        }
        drawer = (DrawerLayout)v.findViewById(R.id.drawer_layout);
        // The root view must be focusable in touch mode to receive the key events handled below.
        v.setFocusableInTouchMode(true);
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d("Drawer", "onKey->" + keyCode);
                // Until the boot genres arrive, Back is left to the activity.
                if(genres.size() < 1) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    switch(event.getKeyCode()){
                        case KeyEvent.KEYCODE_BACK:
                            // Only a Back key-down with the drawer open is consumed; a key-up,
                            // other keys and a closed drawer all return false.
                            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                                drawer.closeDrawer(Gravity.LEFT);
                                return true;
                            }
                    }
                }
                return false;
            }
        });
        ImageButton menu = (ImageButton)v.findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
                Track.trackPageView("genre", getActivity());
            }
        });
        // The menu goes into the activity's manager, not the child manager. That is why the
        // activity counts two fragments at home. A recreated activity's manager restores it.
        GenreListFragment genreFragment = (GenreListFragment) getFragmentManager().findFragmentById(R.id.fragmentMenu);
        if(genreFragment == null) {
            genreFragment = new GenreListFragment();
            getFragmentManager().beginTransaction().add(R.id.fragmentMenu, genreFragment).commit();
        }
        // Kept for the boot callback, which hands it genres and platforms.
        this.genreFragment = genreFragment;
        noticeBase = (LinearLayout)v.findViewById(R.id.notice_base);
        return v;
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    public void closeDrawer() {
        drawer.closeDrawer(Gravity.LEFT);
    }

    /**
     * The genre list's back button calls this, so returning from a genre reopens the menu.
     */
    public void openDrawer() {
        drawer.openDrawer(Gravity.LEFT);
    }

    private void callBootAPI() {
        // On error nothing is filled: the pager keeps no adapter, no tabs are added and the Back
        // key stays unconsumed.
        API.callBootAPI(new APIResultCallback() {
            @Override
            public void error() {

            }

            @Override
            public void success(APIResponse result) {
                Log.d("FF", "API.success");
                // The screen may have left its activity before the answer came.
                if(getActivity() == null) {
                    return;
                }
                BootAPIResponse res = (BootAPIResponse) result;
                // The response lists replace the empty defaults; genres becoming non-empty enables
                // the Back key handling.
                tabs = res.tabs;
                genres = res.genres;
                platforms = res.platforms;
                notices = res.notices;

                if(notices.size() > 0) {
                    // Notice rows are built on the UI thread. Each row opens baseAPIHost() + "/" +
                    // postId through ACTION_VIEW, so postId 42 opens the host path "/42".
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(final Notice n : notices) {
                                // Copied into a final local so the click listener can use it.
                                final int postId = n.postId;
                                View v = getLayoutInflater(new Bundle()).inflate(R.layout.notice_item, null);
                                TextView tv = (TextView) v.findViewById(R.id.notice_text);
                                tv.setText(n.title);
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("FV", "Notice onTouch");
                                        Uri uri = Uri.parse(LocalData.baseAPIHost() + "/" + postId);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent); //起動
                                        Track.trackEvent("notice", "show", String.valueOf(postId), getActivity());
                                    }
                                });

                                noticeBase.addView(v);
                            }
                            noticeBase.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // The adapter gets its tabs before it is attached, so the pager sees the full page
                // count from the start.
                adapter.initItems(tabs);
                viewPager.setAdapter(adapter);

                // Tabs are rebuilt in the same order as the pages, so tab index i and pager
                // position i refer to the same tab.
                tabBarLayout.removeAllTabs();
                for(Tab tab : tabs) {
                    TabLayout.Tab t = tabBarLayout.newTab();
                    t.setText(tab.label);
                    tabBarLayout.addTab(t);
                    Log.d("Tab", tab.label);
                }
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // A swipe selects the matching tab and records the page view. The cast
                        // requires every pager item to be a ListViewActivityFragment.
                        tabBarLayout.getTabAt(position).select();
                        ((ListViewActivityFragment)adapter.getItem(position)).OnDisplayFromPager(getActivity());
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                tabBarLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

                // With two or more tabs, the second tab (index 1) starts selected, and
                // onTabSelected moves the pager there. With one tab the pager stays on page 0.
                if(tabBarLayout.getTabCount() > 1) {
                    tabBarLayout.getTabAt(1).select();
                }
                genreFragment.addGenresAndPlatforms(genres, platforms);
            }
        });
    }
}
