/*
 * Builds one tutorial page from its "position" argument. It picks the page image, relabels the
 * button on page 3, and on a tap asks the parent TutorialViewFragment to move on. Each view
 * creation is also sent to Track as a page view.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beardedhen.androidbootstrap.BootstrapButton;

public class TutorialPageViewFragment extends Fragment {
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before this runs, as TutorialPagerAdapter does; a missing key
        // reads as 0, the first page.
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("TPV", "onCreateView");
        View v = inflater.inflate(R.layout.tutorial, container, false);

        ImageView iv = (ImageView) v.findViewById(R.id.tutorial_imgage);
        // A position outside these cases leaves the layout's image as it is.
        switch(position)
        {
            case 0:
                iv.setImageResource(R.mipmap.fv_1a);
                break;
            case 1:
                iv.setImageResource(R.mipmap.fv_2a);
                break;
            case 2:
                iv.setImageResource(R.mipmap.fv_3a);
                break;
            case 3:
                iv.setImageResource(R.mipmap.fv_4a);
                break;
            case 4:
                iv.setImageBitmap(null);
                break;

        }
        BootstrapButton btn = (BootstrapButton) v.findViewById(R.id.tutorial_next);
        // Page 3 is the last of the four pages the adapter supplies, so its button gets a two-line
        // label in place of the layout's text.
        if(position == 3) btn.setText("さっそく\n使ってみよう！");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialViewFragment)(getParentFragment())).goNextPage();
            }
        });
        // For example "appeal/2" for the third page.
        Track.trackPageView("appeal/"+position, getActivity());
        return v;
    }
}
