/*
 * Shows one article in a WebView and keeps its favourite button in step with the database.
 * onCreate takes the Article from the arguments, so they must hold "article" before the fragment
 * is created; onCreateView then loads the article's URL, catches tag links and reads the favourite
 * state. Each database use opens a DataAccess, does its work and closes it at once. Tag lists are
 * added on top of this fragment with a back-stack entry, so closing them comes back here.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.io.IOException;

import jp.albevel.model.Article;
import jp.albevel.model.DataAccess;

/**
 * Shows the page of the article passed as "article" and adds it to or removes it from the
 * favourites. A link to a tag opens that tag's list over it.
 */
public class ArticleFragment extends Fragment {
    private Article article;
    /**
     * Set in onCreateView, so showFavorite can only run once the view exists.
     */
    private ImageButton favorite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        article = getArguments().getParcelable("article");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.article, container, false);
        // Swallow touches so they don't reach fragments underneath
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        WebView web = (WebView) v.findViewById(R.id.web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String tagBase = LocalData.baseAPIHost() + "/tag/";
                if (!url.startsWith(tagBase)) {
                    return false;
                }
                goToTag(url.substring(tagBase.length()));
                return true;
            }
        });
        web.loadUrl(article.getURL());

        ImageButton close = (ImageButton) v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        favorite = (ImageButton) v.findViewById(R.id.favorite);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        DataAccess da = DataAccess.openReadable(getContext());
        showFavorite(da.existsFavorite(article.postId));
        // An IOException from close is dropped, so the view is still returned.
        try {
            da.close();
        } catch (IOException e) {
        }
        return v;
    }

    /**
     * The article's JSON is cached beside the favourite, from which the favourites list rebuilds it.
     */
    private void toggleFavorite() {
        DataAccess da = DataAccess.openWritable(getContext());
        // The stored state, read through the same connection that changes it, decides the toggle,
        // not the button's image; the button is then repainted from its negation without a second
        // read.
        boolean isFavorite = da.existsFavorite(article.postId);
        if (isFavorite) {
            da.delFavorite(article.postId);
        } else {
            da.addArticle(article);
            da.addFavorite(article.postId);
        }
        try {
            da.close();
        } catch (IOException e) {
        }
        showFavorite(!isFavorite);
    }

    private void showFavorite(boolean isFavorite) {
        favorite.setBackgroundResource(isFavorite ? R.mipmap.fav_on : R.mipmap.fav_off);
    }

    private void goToTag(String key) {
        Bundle data = new Bundle();
        data.putString("type", "tag");
        data.putString("key", key);
        // add, not replace, keeps this article under the tag list, and the back-stack entry lets
        // popBackStack return to it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CategoryListViewActivityFragment f = new CategoryListViewActivityFragment();
        f.setArguments(data);
        ft.add(R.id.fragment, f);
        ft.addToBackStack("list");
        ft.commit();
    }
}
