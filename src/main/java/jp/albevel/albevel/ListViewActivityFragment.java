package jp.albevel.albevel;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.widget.AbsListView;

import jp.albevel.model.Article;

/**
 * Base of the article lists. Each opens a tapped article through goToArticle; the home pager calls
 * OnDisplayFromPager when it shows one of its pages.
 */
public abstract class ListViewActivityFragment extends ListFragment implements AbsListView.OnScrollListener {

    protected abstract void goToArticle(Article a);

    public void OnDisplayFromPager(Activity activity) {
    }
}
