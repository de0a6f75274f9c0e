/*
 * Shows search results for the word in a SearchView as a list, loaded page by page. Submitting a
 * word or pulling to refresh clears the adapter and asks the API again. Scrolling to the last row
 * asks for the next page, passing the number of rows loaded so far. One callback merges each
 * response into the adapter, drops pages for a word no longer in the field, and resets the lock
 * and both spinners. The destroyed flag, set when the view goes, keeps late responses away from
 * the list.
 */
package jp.albevel.albevel;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.List;

import jp.albevel.model.Article;

public class SearchViewFragment extends ListViewActivityFragment {

    /**
     * Holds every article shown; its count also sets where the next request starts.
     */
    private ArticleListAdapter adapter;
    private SearchView searchView;
    /**
     * While true, neither scrolling nor pull-to-refresh starts a request. A response with at least
     * one article or an error clears it, so an empty page leaves further loading stopped.
     */
    boolean lock = false;
    private CircleProgressBar progress;
    private SwipeRefreshLayout refresh;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Article a = adapter.getItem(position);
        goToArticle(a);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void goToArticle(Article a) {
        // Opens the article on top of the list. The article travels as a parcelable under
        // "article", and the fragment is added rather than replaced into R.id.fragment, so the
        // list stays beneath it. The "list" back-stack entry lets Back return to the list.
        Bundle data = new Bundle();
        data.putParcelable("article", a);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ArticleFragment f = new ArticleFragment();
        f.setArguments(data);
        ft.add(R.id.fragment, f);
        ft.addToBackStack("list");
        ft.commit();
    }

    public SearchViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArticleListAdapter(getActivity(), R.layout.article_listview);
        setListAdapter(adapter);
    }

    private void search(String word)
    {
        // The third argument is the number of rows already loaded: 0 right after a clear, 20 once
        // a 20-row page is in, so each call asks for what follows the current list.
        API.callSearchAPI(callback, word, adapter.getCount());
    }
    /**
     * Used by every search call, so responses to submit, refresh and scroll all pass the same
     * checks.
     */
    private APIResultCallback callback = new APIResultCallback() {
        @Override
        public void error() {
            // An error unlocks at once, so the next scroll to the bottom tries again.
            lock = false;
            refresh.setRefreshing(false);
            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void success(final APIResponse result) {
            // After onDestroyView only the spinners are reset; the adapter and lock are left as
            // they are.
            if(destroyed)
            {
                refresh.setRefreshing(false);
                progress.setVisibility(View.INVISIBLE);
                return;
            }

            // A page for a word that is no longer in the field, e.g. one asked for before a new
            // word was submitted, is dropped.
            if(!searchView.getQuery().toString().equals(((ArticlesAPIResponse)result).option))
            {
                refresh.setRefreshing(false);
                progress.setVisibility(View.INVISIBLE);
                lock = false;
                return;
            }

            List<Article> list = (((ArticlesAPIResponse)result).articles);
            List<Article> curList = adapter.getItemList();
            // Articles already in the list, as judged by contains and so by Article's equality,
            // are skipped, so a page that overlaps the last one adds only its new rows.
            for (Article a : list) {
                if (!curList.contains(a))
                    adapter.add(a);
            }
            if(list.size() > 0)
                lock = false;

            refresh.setRefreshing(false);
            progress.setVisibility(View.INVISIBLE);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.search, container, false);
        progress = (CircleProgressBar) v.findViewById(R.id.progressBar);
        progress.setVisibility(View.INVISIBLE);

        refresh = (SwipeRefreshLayout) v.findViewById(R.id.reflesh_list);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts from an empty list. An empty query clears the list without sending a
                // request, and stops the spinner that the pull started, as does a pull while
                // locked.
                if(!lock)
                {
                    adapter.clear();

                    String word = searchView.getQuery().toString();
                    if(word.length() > 0)
                        search(word);
                    refresh.setRefreshing(word.length() > 0);
                }
                else
                    refresh.setRefreshing(false);
            }
        });
        searchView = (SearchView) v.findViewById(R.id.search_view);
        // Together these keep the field expanded, so the text box shows without a tap on the
        // search icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // Finds the inner text field by the support library's id so the typed text and the hint
        // can take the label colour.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.label_text));
        searchEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_text));

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("SEARCH", query);
                // A new word starts from an empty list, so its request asks from row 0; submitting
                // does not set the lock.
                adapter.clear();
                search(query);
                Track.trackEvent("search", "search", query, getActivity());
                // Returning false leaves SearchView free to run its default submit action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        Track.trackPageView("search", getActivity());
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment itself takes the scroll events that drive onScroll below.
        getListView().setOnScrollListener(this);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Fires when the last row is on screen: with 20 rows, first visible 15 and 5 visible, 15 +
        // 5 = 20. An empty list also meets it (0 = 0 + 0), so with a word in the field and no lock
        // a request starts at once. Setting the lock right after keeps the following onScroll
        // calls from sending the same request again.
        if (searchView.getQuery().length() > 0 && totalItemCount == firstVisibleItem + visibleItemCount && !lock) {
            search(searchView.getQuery().toString());
            refresh.setRefreshing(true);
            lock = true;
        }
    }

    public void onDisplay() {

    }

    /**
     * Set once in onDestroyView and not cleared in this class; only success reads it.
     */
    private boolean destroyed;
    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }
}
