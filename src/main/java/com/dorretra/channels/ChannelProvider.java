/*
 * Builds the fixed list of channels the selector shows, in display order. It holds one leading
 * prompt entry followed by seventeen genre entries numbered 1 to 17. Each genre entry takes its
 * title from a string resource and its icon from a drawable. Its address comes from a path field
 * on the PodcastManager singleton. Subtitles are the plain labels desc1 to desc17, and a new list
 * is built on every call.
 */
package com.dorretra.channels;

import android.content.Context;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;

import java.util.ArrayList;

public class ChannelProvider
{

	public ArrayList<Channel> getChannels(final Context context)
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		// Number 997 is filtered out by ChannelSelectFragment, so this entry is never passed on as
		// a pick; its address is empty and its title becomes "Scroll to select a CHANNEL".
		channels.add(new Channel("Scroll to select a","-",997, R.drawable.toright, ""));
		// Because the prompt sits at index 0, each genre's number equals its list position; for
		// example, the entry numbered 2 is at index 2.
		channels.add(new Channel(context.getString(R.string.itunes_all),"desc1",   1, R.drawable.itunes_all, PodcastManager.getInstance().topPodcastsPath));
		channels.add(new Channel(context.getString(R.string.itunes_art),"desc2",   2, R.drawable.itunes_art, PodcastManager.getInstance().genre1301Path));
		channels.add(new Channel(context.getString(R.string.itunes_business),"desc3", 3, R.drawable.itunes_business, PodcastManager.getInstance().genre1321Path));
		channels.add(new Channel(context.getString(R.string.itunes_comedy),"desc4",4, R.drawable.itunes_comedy, PodcastManager.getInstance().genre1303Path));
		channels.add(new Channel(context.getString(R.string.itunes_education),"desc5",5, R.drawable.itunes_education, PodcastManager.getInstance().genre1304Path));
		channels.add(new Channel(context.getString(R.string.itunes_game),"desc6",6, R.drawable.itunes_game, PodcastManager.getInstance().genre1323Path));
		channels.add(new Channel(context.getString(R.string.itunes_gorvenment),"desc7",7, R.drawable.itunes_gorvenment, PodcastManager.getInstance().genre1325Path));
		channels.add(new Channel(context.getString(R.string.itunes_health),"desc8",8, R.drawable.itunes_health, PodcastManager.getInstance().genre1307Path));
		channels.add(new Channel(context.getString(R.string.itunes_kids),"desc9",9, R.drawable.itunes_kids, PodcastManager.getInstance().genre1305Path));
		channels.add(new Channel(context.getString(R.string.itunes_music),"desc10",10, R.drawable.itunes_music, PodcastManager.getInstance().genre1310Path));
		channels.add(new Channel(context.getString(R.string.itunes_news),"desc11",11, R.drawable.itunes_news, PodcastManager.getInstance().genre1311Path));
		channels.add(new Channel(context.getString(R.string.itunes_religion),"desc12",12, R.drawable.itunes_religion, PodcastManager.getInstance().genre1314Path));
		channels.add(new Channel(context.getString(R.string.itunes_science),"desc13",13, R.drawable.itunes_science, PodcastManager.getInstance().genre1315Path));
		channels.add(new Channel(context.getString(R.string.itunes_society),"desc14",14, R.drawable.itunes_society, PodcastManager.getInstance().genre1324Path));
		channels.add(new Channel(context.getString(R.string.itunes_sports),"desc15",15, R.drawable.itunes_sports, PodcastManager.getInstance().genre1316Path));
		channels.add(new Channel(context.getString(R.string.itunes_tv),"desc16",16, R.drawable.itunes_tv, PodcastManager.getInstance().genre1309Path));
		channels.add(new Channel(context.getString(R.string.itunes_technology),"desc17",17, R.drawable.itunes_technology, PodcastManager.getInstance().genre1318Path));
		return channels;
	}
}
