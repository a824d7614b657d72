/*
 * Builds the ranking pager page and relays its events. createPage creates a RankingPagerFragment
 * over the categories, and fragmentListener passes its refresh and selection events to the
 * Listener given to the constructor. selectRanking moves that pager to a category.
 */
package com.dorretra.ranking;

import android.content.Context;

import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;
import com.dorretra.model.PodcastCategory;

import java.util.ArrayList;

public class RankingListDialogView extends BaseViewHelper
{
    public interface Listener
    {
        void onRefresh();
        void onItemSelected(PodcastCategory selectedItem);
    }

    private Listener listener;
    private RankingPagerFragment rankingFragment;
    private ArrayList<PodcastCategory> categories;

    public RankingListDialogView(Context context, ArrayList<PodcastCategory> categories, Listener listener)
    {
        super(context);
        this.listener = listener;
        this.categories = categories;
    }

    @Override
    public void prepareView()
    {

    }

    private void prepare()
    {
    }

    public BaseFragment createPage()
    {
        prepare();
        rankingFragment = RankingPagerFragment.newInstance(categories, fragmentListener);
        return apply(rankingFragment);
    }

    /**
     * Needs createPage to have run first; before that rankingFragment is null and this call throws
     * NullPointerException.
     */
    public void selectRanking(PodcastCategory category)
    {
        rankingFragment.showRanking(category);
    }

    /**
     * The listener field is read only when an event arrives, so events go to whatever listener the
     * constructor stored.
     */
    private RankingPagerFragment.Listener fragmentListener = new RankingPagerFragment.Listener()
    {
        @Override
        public void onRefresh()
        {
            listener.onRefresh();
        }

        @Override
        public void onItemSelected(PodcastCategory selectedItem)
        {
            listener.onItemSelected(selectedItem);
        }
    };
}
