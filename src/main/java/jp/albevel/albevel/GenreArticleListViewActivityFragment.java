/*
 * Shows a paged list of articles for one genre and platform, loaded by API.callGenreAPI with the
 * adapter's current count as the offset. onCreate reads the genre, platform and order type from
 * its arguments and sends the first request. Reaching the list end, pull-to-refresh and changing
 * the order selector send later requests. The shared callback appends unseen articles. The lock
 * field gates the scroll and refresh requests. Opened from the genre menu, the screen shows a back
 * button and an order selector; from elsewhere it hides both. It sits over R.id.fragment in the
 * activity's manager, and back and close pop it.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import jp.albevel.model.Article;

public class GenreArticleListViewActivityFragment extends ListViewActivityFragment implements AbsListView.OnScrollListener {
    private ArticleListAdapter adapter;
    private String genreName;
    private String genreSlug;
    private String method;
    private String orderType;
    private int platformId;
    private boolean isFromGenreList;
    private CircleProgressBar progress;
    private SwipeRefreshLayout refresh;
    private boolean destroyed;
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Article a = adapter.getItem(position);
        goToArticle(a);
        super.onListItemClick(l, v, position, id);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Genre", "onCreate");

        Bundle args = getArguments();

        genreSlug = args.getString("genre_slug");
        genreName = args.getString("genre_name");
        platformId = args.getInt("platform_id");
        orderType = args.getString("order_type");
        // The arguments must carry a "from" string. Only "genrelist" enables the back button and
        // order selector.
        isFromGenreList = args.getString("from").equals("genrelist");

        adapter = new ArticleListAdapter(getActivity(), R.layout.genre_list);

        setListAdapter(adapter);

        // A new adapter is empty, so the first request uses offset 0. lock then blocks onScroll
        // from sending a second first page.
        API.callGenreAPI(callback, genreSlug, orderType, platformId, adapter.getCount());
        lock = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.genre_article_listview, container, false);
        // Swallow touches so they don't reach fragments underneath
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        progress = (CircleProgressBar)v.findViewById(R.id.progressBar);
        refresh = (SwipeRefreshLayout) v.findViewById(R.id.reflesh_list);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a request is in flight or after an empty page, with the spinner
                // that the pull started stopped.
                if(lock) {
                    refresh.setRefreshing(false);
                    return;
                }
                // Clearing first makes getCount() return 0, so a refresh reloads from the start.
                adapter.clear();
                API.callGenreAPI(callback, genreSlug, orderType, platformId, adapter.getCount());
                refresh.setRefreshing(true);
            }
        });
        TextView title = (TextView)v.findViewById(R.id.genre_name);
        title.setText(genreName);

        ImageButton back = (ImageButton) v.findViewById(R.id.back);
        if(isFromGenreList) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reopening the home drawer before popping returns the user to the genre menu
                    // they came from.
                    List<Fragment> fms = getFragmentManager().getFragments();
                    for(Fragment f : fms) {
                        if(f instanceof FirstViewFragment) {
                            ((FirstViewFragment) f).openDrawer();
                        }
                    }
                    getFragmentManager().popBackStack();
                }
            });
        }
        else {
            back.setVisibility(View.GONE);
        }

        ImageButton close = (ImageButton) v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close pops this screen and shuts any open drawer, so the user lands on the home
                // pages.
                List<Fragment> fms = getFragmentManager().getFragments();
                for(Fragment f : fms) {
                    if(f instanceof FirstViewFragment) {
                        if(((FirstViewFragment) f).isDrawerOpen()) {
                            ((FirstViewFragment) f).closeDrawer();
                        }
                    }
                }
                getFragmentManager().popBackStack();
            }
        });

        SegmentedGroup orderTypeGroup = (SegmentedGroup) v.findViewById(R.id.order);
        if(isFromGenreList) {
            orderTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Each radio id maps to the order string sent to the API. The success handler
                    // compares that string with the response's option. An unknown id returns
                    // without reloading.
                    switch (checkedId) {
                        case R.id.radio_new:
                            orderType = "latest";
                            break;
                        case R.id.radio_download:
                            orderType = "ranking";
                            break;
                        case R.id.radio_score:
                            orderType = "score";
                            break;
                        case R.id.radio_trial:
                            orderType = "trial";
                            break;
                        default:
                            return;
                    }
                    // The list restarts at offset 0 without checking lock. A reply still in flight
                    // for the old order is dropped by the option check in success.
                    adapter.clear();
                    API.callGenreAPI(callback, genreSlug, orderType, platformId, 0);
                    progress.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            orderTypeGroup.setVisibility(View.GONE);
        }

        // Recorded each time the view is created, under "genre/" plus the slug.
        Track.trackPageView("genre/" + genreSlug, getActivity());
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here because the list view exists only after the view is created; this fragment's
        // onScroll drives paging.
        getListView().setOnScrollListener(this);
    }
    @Override
    protected void goToArticle(Article a) {
        Bundle data = new Bundle();
        data.putParcelable("article", a);
        // Uses this fragment's own manager, the activity's, so the article goes into the same
        // container as this screen.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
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
        // True when the last row is visible. With 20 rows, first visible 15 and 5 visible, 20 ==
        // 15 + 5, so the next page is requested at offset 20.
        if(totalItemCount == firstVisibleItem + visibleItemCount) {
            if(!lock) {
                API.callGenreAPI(callback, genreSlug, orderType, platformId, adapter.getCount());
                refresh.setRefreshing(true);
                lock = true;
            }
        }
    }
    public void onDisplay() {

    }
    @Override
    public void onDestroyView() {
        // Checked in success so a reply arriving after the view is gone adds no rows.
        destroyed = true;
        super.onDestroyView();
    }
    /**
     * lock is true while a request is in flight. error() clears it, so a failed load can be
     * retried; after an empty page it stays true, so scrolling and pull-to-refresh send no
     * further requests.
     */
    boolean lock = false;
    private APIResultCallback callback = new APIResultCallback() {
        @Override
        public void error() {
            // Clearing lock lets the next scroll or pull retry the failed load.
            lock = false;
            refresh.setRefreshing(false);
            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void success(APIResponse result) {
            if(destroyed) {
                Log.d("Genre", "destoryed view");
                refresh.setRefreshing(false);
                progress.setVisibility(View.INVISIBLE);
                return;
            }
            // Ignore responses for an order type that is no longer selected
            if(!orderType.equals(((ArticlesAPIResponse)result).option)) {
                refresh.setRefreshing(false);
                progress.setVisibility(View.INVISIBLE);
                // Unlocked so a stale reply does not block loading under the current order.
                lock = false;
                Log.d("Genre", "invalid order " +orderType + " " + ((ArticlesAPIResponse)result).option);
                return;
            }
            Log.d("Genre", "API OK");
            List<Article> list = ((ArticlesAPIResponse) result).articles;
            // contains relies on Article equality. An article repeated by overlapping pages is
            // skipped, so the count and the next offset do not grow for it.
            List<Article> curList = adapter.getItemList();
            for (Article a : list) {
                if(!curList.contains(a)) {
                    adapter.add(a);
                }
                else {
                    Log.d("Genre", "alreday added");
                }
            }
            if(list.size() > 0) {
                lock = false;
            }
            refresh.setRefreshing(false);
            progress.setVisibility(View.INVISIBLE);
            Log.d("Genre", "API rendered");
        }
    };
}
