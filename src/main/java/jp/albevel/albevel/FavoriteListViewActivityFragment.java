/*
 * Shows the favorite articles from the local DataAccess store as one page of the home pager.
 * onCreate fills the adapter once and registers a listener on the parent's fragment manager. The
 * listener reloads the list each time that back stack changes, for example after an article opened
 * by goToArticle is popped. onDestroy removes that same listener object. Tapping a row pushes an
 * ArticleFragment into R.id.fragment through the parent's manager.
 */
package jp.albevel.albevel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.IOException;

import jp.albevel.model.Article;
import jp.albevel.model.DataAccess;

public class FavoriteListViewActivityFragment extends ListViewActivityFragment {
    private ArticleListAdapter adapter;
    /**
     * Holds the exact instance passed to addOnBackStackChangedListener, because removal in
     * onDestroy needs that same object.
     */
    private FragmentManager.OnBackStackChangedListener reload;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArticleListAdapter(getActivity(), R.layout.article_listview);
        setListAdapter(adapter);
        // Each load opens a readable store, copies the favorites into the adapter and closes it; a
        // failure to close is ignored.
        DataAccess da = DataAccess.openReadable(getContext());
        adapter.addAll(da.getFavoriteList());
        try {
            da.close();
        } catch (IOException e) {
        }
        // Reload favorites whenever the parent's back stack changes
        getParentFragment().getFragmentManager().addOnBackStackChangedListener(reload = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                DataAccess da = DataAccess.openReadable(getContext());
                // Clearing first makes a reload replace the rows instead of appending a second
                // copy.
                adapter.clear();
                adapter.addAll(da.getFavoriteList());
                try {
                    da.close();
                } catch (IOException e) {
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // The parent's manager can outlive this page, so the page's listener leaves with it.
        getParentFragment().getFragmentManager().removeOnBackStackChangedListener(reload);
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Article a = adapter.getItem(position);
        goToArticle(a);
        super.onListItemClick(l, v, position, id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The view built by super is not used; this page's view comes from fav_listview.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fav_listview, container, false);
        return v;
    }

    protected void goToArticle(Article a) {
        Log.d("Review", "goToArticle");
        Bundle data = new Bundle();
        data.putParcelable("article", a);
        // This is the same manager the reload listener watches, so pushing and later popping the
        // article triggers a reload.
        FragmentTransaction ft = getParentFragment().getFragmentManager().beginTransaction();
        Log.d("Review", "fs -> "+ getParentFragment().getFragmentManager().getFragments().size());
        ArticleFragment f = new ArticleFragment();
        f.setArguments(data);
        ft.add(R.id.fragment, f);
        ft.addToBackStack("list");
        ft.commit();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    @Override
    public void OnDisplayFromPager(Activity activity) {
        // FirstViewFragment calls this from onPageSelected, so a "fav" page view is recorded each
        // time the pager shows this page.
        Track.trackPageView("fav", activity);
    }
}
