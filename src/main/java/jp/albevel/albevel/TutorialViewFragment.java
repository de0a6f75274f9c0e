/*
 * Hosts the tutorial: a ViewPager fed by TutorialPagerAdapter through the child fragment manager,
 * with a PageControl that follows it. The tutorial ends when the last page's button calls
 * goNextPage, or when a leftward swipe of more than 100 pixels ends on that last page. Ending pops
 * the back stack and records in LocalData that the tutorial was shown.
 */
package jp.albevel.albevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.androidpagecontrol.PageControl;

public class TutorialViewFragment extends Fragment {
    private TutorialPagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_view, container, false);
        // The child manager is what lets each page reach this fragment through getParentFragment.
        adapter = new TutorialPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) v.findViewById(R.id.tutorial_pager);
        viewPager.setAdapter(adapter);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            // Written on ACTION_DOWN only while the last page shows, then read on the next
            // ACTION_UP.
            double  startX;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(viewPager.getCurrentItem() == 3)
                {
                    if(event.getAction()== MotionEvent.ACTION_DOWN)
                    {
                        Log.d("TV", "ds->"+event.getX());
                        startX= event.getX();
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        Log.d("TV", "us->"+event.getX());
                        // A finger moving left gives a positive value: down at 600 and up at 450
                        // give 150, over 100, so the tutorial ends. A rightward move gives a
                        // negative value.
                        if(startX- event.getX() > 100)
                        {
                            finishTutorial();
                        }
                    }
                }
                // Returning false lets the pager still handle the touch and change pages as usual.
                return false;
            }
        });

        PageControl pageControl = (PageControl)v.findViewById(R.id.page_control);
        pageControl.setViewPager(viewPager);
        pageControl.setPosition(0);
        Log.d("TV", "onCreateView");
        return v;
    }

    public void goNextPage()
    {
        // With 4 pages, current item 3 gives 3 + 1 = 4, the last page, so the tutorial finishes
        // instead of moving on.
        if(adapter.getCount() == viewPager.getCurrentItem()+1)
        {
            finishTutorial();
        }
        else
            viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }

    private void finishTutorial()
    {
        // popBackStack only queues the pop, so the fragment is still attached and getContext still
        // has a context when the flag is saved.
        getFragmentManager().popBackStack();
        LocalData.setShownTutorial(getContext(), true);
    }

}
