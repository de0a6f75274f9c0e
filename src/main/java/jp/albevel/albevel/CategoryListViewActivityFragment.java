/*
 * Shows a paged list of articles for one type and key, requested from the API under the method
 * "type/key"; type "tag" with key "x" gives "tag/x". Each request passes the adapter's current
 * count as the offset. onCreate asks from 0, reaching the last visible row asks for the next page,
 * and pull-to-refresh clears the list and starts again at 0. The lock flag gates the scroll and
 * refresh requests. Results are merged into the adapter by the shared callback, and tapping a row
 * opens an ArticleFragment on top of the list.
 */
package jp.albevel.albevel;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.List;

import jp.albevel.model.Article;

public class CategoryListViewActivityFragment
		extends ListViewActivityFragment
		implements AbsListView.OnScrollListener {

	private ArticleListAdapter adapter;
	private CircleProgressBar progress;
	private SwipeRefreshLayout refresh;
	/**
	 * Set while a request is in flight. It is cleared by a non-empty successful page and by
	 * error(), so a failed load can be retried; an empty page stops further paging and
	 * pull-to-refresh.
	 */
	boolean lock = false;

	private String method;
	private String key;
	private String type;

	/**
	 * When true, success() discards the response and only hides the spinners.
	 */
	private boolean destroyed;

	@Override
	protected void goToArticle(Article a) {
		Bundle data = new Bundle();
		data.putParcelable("article", a);
		FragmentTransaction ft = null;
		// Tag lists open the article through this fragment's own manager; other types use the
		// parent fragment's manager, so those lists must be nested in a parent fragment. add keeps
		// the list beneath the article, and addToBackStack lets Back remove the article again.
		if (type.equals("tag")) {
			ft = getFragmentManager().beginTransaction();
		} else {
			ft = getParentFragment().getFragmentManager().beginTransaction();
		}
		ArticleFragment f = new ArticleFragment();
		f.setArguments(data);
		ft.add(R.id.fragment, f);
		ft.addToBackStack("list");
		ft.commit();
	}

	private APIResultCallback callback = new APIResultCallback() {
		@Override
		public void error() {
			lock = false;
			refresh.setRefreshing(false);
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void success(APIResponse result) {
			if (destroyed) {
				refresh.setRefreshing(false);
				progress.setVisibility(View.INVISIBLE);
				return;
			}

			List<Article> list = ((ArticlesAPIResponse) result).articles;

			List<Article> curList = adapter.getItemList();

			// Articles already in the adapter, compared with equals, are skipped, so an
			// overlapping page adds only the new ones.
			for (Article a : list) {
				if (!curList.contains(a)) {
					adapter.add(a);
				}
			}

			if (list.size() > 0) {
				lock = false;
			}

			refresh.setRefreshing(false);
			progress.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Article a = adapter.getItem(position);
		goToArticle(a);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		key = args.getString("key");
		type = args.getString("type");

		method = type + "/" + key;
		adapter = new ArticleListAdapter(getActivity(), R.layout.article_listview);

		setListAdapter(adapter);
		// The first request starts at offset 0 because the adapter is still empty. lock is set
		// right after, so scrolling cannot request a page before this one returns.
		API.callAPI(callback, method, adapter.getCount());
		lock = true;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.article_listview, container, false);

		progress = (CircleProgressBar) v.findViewById(R.id.progressBar);

		refresh = (SwipeRefreshLayout) v.findViewById(R.id.reflesh_list);
		refresh.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A refresh clears the list so the next request starts at offset 0. While
						// a request is pending, the gesture is cancelled at once.
						if (!lock) {
							adapter.clear();
							API.callAPI(callback, method, adapter.getCount());
							refresh.setRefreshing(true);
						} else {
							refresh.setRefreshing(false);
						}
					}
				}
		);

		if (type.equals("tag")) {
			final AppBarLayout layout = (AppBarLayout) v.findViewById(R.id.appbar);
			layout.setVisibility(View.VISIBLE);
			final ImageButton close = (ImageButton) v.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			// Tag lists record their page view when the view is built; other lists record it
			// through OnDisplayFromPager.
			Track.trackPageView(method, getActivity());
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	                     int totalItemCount) {
		// This fires when the last row is on screen. With 20 items, the first visible at 15 and 5
		// visible, 20 == 15 + 5, so the next page is requested at offset 20.
		if ((totalItemCount == firstVisibleItem + visibleItemCount) && !lock) {

			API.callAPI(callback, method, adapter.getCount());
			refresh.setRefreshing(true);
			lock = true;
		}
	}

	@Override
	public void OnDisplayFromPager(Activity activity) {
		Track.trackPageView(method, activity);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
