/*
 * Pages through ranking categories in a ViewPager, one RankingListFragment per category, with a
 * header text showing the current category's title. Lists that pages load are kept in
 * fragmentCache by category id and handed to the pages built on the next createView, so those
 * pages skip loading. A page change by swipe reports the category to the Listener, while
 * showRanking moves the pager without reporting.
 */
package com.dorretra.ranking;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.AppListItem;
import com.dorretra.model.PodcastCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RankingPagerFragment extends BaseFragment
{
    public static RankingPagerFragment newInstance(ArrayList<PodcastCategory> categories, Listener listener)
    {
        RankingPagerFragment fragment = new RankingPagerFragment();
        fragment.setRankings(categories);
        fragment.setListener(listener);
        return fragment;
    }

    public interface Listener
    {
        void onRefresh();
        void onItemSelected(PodcastCategory selectedItem);
    }

    private Listener listener;

    private ArrayList<PodcastCategory> rankings;
    private TextView positionText;
    private ViewPager pager;
    private ArrayList<RankingListFragment> pages;
    private RankingPagerAdapter pagerAdapter;
    /**
     * showRanking sets this so the onPageSelected it triggers does not report back; that
     * onPageSelected then clears it.
     */
    private boolean suppressNextSelect = false;

    /**
     * The cache lives in this fragment, so cached lists outlive the page fragments and their
     * views. Each list includes the page's first header or ad row.
     */
    private HashMap<Integer, List<AppListItem>> fragmentCache = new HashMap<Integer, List<AppListItem>>();

    private RelativeLayout emptyView;

    private void setRankings(ArrayList<PodcastCategory> rankings)
    {
        this.rankings = rankings;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.ranking_list_viewpager, container, false);

        positionText = (TextView)view.findViewById(R.id.tv_position);
        emptyView = (RelativeLayout)view.findViewById(R.id.ll_empty);

        TextView title = (TextView)view.findViewById(R.id.tvTitle);
        title.setText(context.getString(R.string.i_real_ranking));

        // Until the first page change, the header shows the first category's title.
        if (rankings != null && rankings.size() > 0)
            positionText.setText(rankings.get(0).title);

        pager = (ViewPager)view.findViewById(R.id.viewPager);
        // ViewPager raises limits below 1 to 1, so one page on each side of the current one is
        // still kept ready.
        pager.setOffscreenPageLimit(0);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                pager.playSoundEffect(SoundEffectConstants.CLICK);

                // a page change caused by showRanking is not reported back
                if (!suppressNextSelect)
                    listener.onItemSelected(rankings.get(position));
                suppressNextSelect = false;
                // The title follows every page change, whether it was reported or not.
                positionText.setText(rankings.get(position).title);
            }

            @Override
            public void onPageScrollStateChanged(int position)
            {

            }

        });

        try
        {
            if (rankings == null)
            {
                // With no category list, createView returns null and the pager set up above is not
                // shown.
                view = null;
            }
            else
            {
                // An empty list still gets a pager, with no pages, behind the visible empty view.
                if (rankings.size() == 0)
                {
                    emptyView.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyView.setVisibility(View.GONE);
                }

                // Pages are rebuilt on each createView that has a category list. A category with
                // no cached list gets null and fetches its own rows.
                pages = new ArrayList<RankingListFragment>();

                for (PodcastCategory ranking : rankings)
                {
                    pages.add(RankingListFragment.newInstance(ranking, fragmentCache.get(ranking.id), new RankingListFragment.Callback()
                    {
                        @Override
                        public void onNothingSelected()
                        {
                            listener.onRefresh();
                        }

                        @Override
                        public void onItemsLoaded(PodcastCategory selectedPodcastCategory, List<AppListItem> items)
                        {
                            // Stores or replaces the list under the category's id for the next
                            // rebuild.
                            fragmentCache.put(selectedPodcastCategory.id, items);
                        }
                    }));
                }
                // The adapter is made once and reused, and it reads the current pages list on each
                // call.
                if (pagerAdapter == null)
                {
                    pagerAdapter = new RankingPagerAdapter(this);
                }
                pager.setAdapter(pagerAdapter);

                pagerAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    private class RankingPagerAdapter extends FragmentStatePagerAdapter
    {

        public RankingPagerAdapter(Fragment f)
        {
            // Uses the child fragment manager because the pages are nested inside this fragment.
            super(f.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position)
        {
            return pages != null ? pages.get(position) : null;
        }

        @Override
        public int getCount()
        {
            return pages != null ? pages.size() : 0;
        }
    }

    protected void showRanking(PodcastCategory category)
    {
        suppressNextSelect = true;
        // The category id is used as the page index, so the pager lands on that category only when
        // ids match positions in rankings. pager must already exist, so createView has to have
        // run.
        pager.setCurrentItem(category.id);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean shouldUpdate()
    {
        return false;
    }
}
