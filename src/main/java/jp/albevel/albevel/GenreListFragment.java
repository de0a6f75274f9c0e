/*
 * Builds the drawer menu by hand into one LinearLayout. onCreateView keeps that layout.
 * addGenresAndPlatforms needs the view created and the fragment attached; it clears the layout and
 * adds a header for each platform, followed by one tappable row for each genre. Each row's icon
 * comes from the shared ImageCache or, on a miss, from an AsyncBitmapLoader whose result is then
 * cached. A tap is passed to every FirstViewFragment the fragment manager holds, along with the
 * platform's id.
 */
package jp.albevel.albevel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.albevel.model.Genre;
import jp.albevel.model.Platform;
import jp.albevel.util.AsyncBitmapLoader;
import jp.albevel.util.ImageCache;

/**
 * The drawer's menu: each platform's name over its genres. A tap on a genre opens its list
 * through the home screen.
 */
public class GenreListFragment extends Fragment {
    private LinearLayout genreBase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.genre_list, container, false);
        genreBase = (LinearLayout) v.findViewById(R.id.genres);
        return v;
    }

    /**
     * The i-th genre list belongs to the i-th platform.
     */
    public void addGenresAndPlatforms(List<List<Genre>> genres, List<Platform> platforms) {
        // Converts the 32 dp icon size to pixels: at density 2.0 the icon is 64 by 64. The
        // paddings below are raw pixels and are not scaled.
        final float scale = getResources().getDisplayMetrics().density;
        // Clearing first makes a second call replace the menu instead of appending to it.
        genreBase.removeAllViews();
        // Pairs the lists by index and stops at the shorter one: three platforms with two genre
        // lists give two sections.
        for (int i = 0; i < platforms.size() && i < genres.size(); i++) {
            final Platform platform = platforms.get(i);
            TextView name = new TextView(getContext());
            name.setText(platform.name);
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text));
            name.setBackgroundResource(R.color.colorPrimary);
            name.setPadding(24, 12, 24, 12);
            genreBase.addView(name);

            for (final Genre genre : genres.get(i)) {
                LinearLayout row = new LinearLayout(getContext());
                row.setPadding(24, 12, 24, 12);
                ImageView icon = new ImageView(getContext());
                row.addView(icon, new LinearLayout.LayoutParams((int) (32 * scale), (int) (32 * scale)));
                loadIcon(icon, genre.iconFile);
                TextView label = new TextView(getContext());
                // For example "RPG (14)" for a genre named RPG with a count of 14.
                label.setText(genre.name + " (" + genre.count + ")");
                label.setTextColor(ContextCompat.getColor(getContext(), R.color.label_text));
                label.setPadding(24, 0, 0, 0);
                row.addView(label);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When no FirstViewFragment is present, the tap does nothing.
                        for (Fragment f : getFragmentManager().getFragments()) {
                            if (f instanceof FirstViewFragment) {
                                ((FirstViewFragment) f).goToGenre(genre, platform.id);
                            }
                        }
                    }
                });
                genreBase.addView(row);
            }
        }
    }

    private void loadIcon(final ImageView icon, final String url) {
        final ImageCache cache = ImageCache.getInstance();
        Bitmap bmp = cache.get(url);
        if (bmp != null) {
            icon.setImageBitmap(bmp);
            return;
        }
        // On a null result the icon stays empty and nothing is cached, so the next rebuild tries
        // the URL again. A bitmap that arrives after a rebuild lands on the old view but still
        // fills the cache.
        new AsyncBitmapLoader(new AsyncBitmapLoader.AsyncCallback() {
            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(Bitmap result) {
                if (result != null) {
                    icon.setImageBitmap(result);
                    cache.put(url, result);
                }
            }

            @Override
            public void progressUpdate(int progress) {
            }

            @Override
            public void cancel() {
            }
        }).execute(url);
    }
}
