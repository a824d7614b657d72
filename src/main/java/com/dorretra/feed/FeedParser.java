/*
 * Downloads a podcast's RSS feed with an XmlPullParser, turns each item element into a
 * DownloadInfo, and queues the ones whose media file is not yet on disk. The parse methods differ
 * only in where the media URL comes from: the enclosure url attribute with a media:content
 * fallback, guid text, link text, or the enclosure plus pubDate text kept as the sort name. Four
 * of them schedule items as they close, in document order, while parseBatch collects every item
 * first and schedules the last count. Each parse sets the shared podcast field before
 * scheduleDownload reads it. scheduleDownload checks the TIMER table, builds a target path chosen
 * by podcast.getPosition(), records new episodes in PodcastManager and restarts DownloadService.
 */
package com.dorretra.feed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.service.DownloadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds per-call parsing state in fields, so calls on one instance overwrite each other's podcast,
 * currentEpisode and stream.
 */
public class FeedParser
{
    /**
     * A value of 0 makes every parse method return before opening the feed URL.
     */
    private int feedType;
    /**
     * Scratch value for the cleaned media URL of the item being read; rewritten on each enclosure,
     * guid or link.
     */
    private String enclosureUrl;
	private Context context;
	private URL feedUrl;
	/**
	 * Set at the start of each parse; getArtist() supplies the feed URL, getTitle() is replaced by
	 * the channel title, and getPosition() picks the file naming scheme in scheduleDownload.
	 */
	private MediaInfo podcast;
	private String fileName;
	private String mediaLink;
	private String mediaFileName;
	/**
	 * Reused for two different indexes in scheduleDownload: first the position after the last
	 * slash, then the position of the last dot in the file segment.
	 */
	private int dotPosition;
	private String fileExtension;
	/**
	 * The item currently being built; parseBatch uses its own local variable instead.
	 */
	private DownloadInfo currentEpisode;	
	private Cursor cursor;
	/**
	 * Joins the podcast title to the built file name when the target path is assembled.
	 */
	private String separator;
	
	/**
	 * Index just after the last dot of the media URL, used to cut out fileExtension.
	 */
	int extensionStart;
	
	/**
	 * Queues one episode unless its TIMER row is flagged "Y" or its target file already exists;
	 * the episode's description (podcast title) and album (media URL) must be set before the call.
	 */
	protected void scheduleDownload(DownloadInfo episode)
	{
		try
		{			
			// String.valueOf turns a null title or name into the text "null", so the query always
			// binds two non-null arguments.
			cursor = DatabaseManager.getDatabase(context).rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?", new String[] { String.valueOf(podcast.getTitle()), String.valueOf(episode.getName()) });
			// Skip episodes whose timer entry is already flagged.
			if(cursor.getCount() >= 1)
			{
				// Only the first matching row decides whether the episode is skipped.
				cursor.moveToNext();
				if((cursor.getString(0) != null) && (cursor.getString(0).equals("Y")))
				{
					// Returning inside try still runs the finally block, so the cursor is closed
					// on this path too.
					return;
				}
			}
		}
		catch(Exception ex)
		{
			// A failed lookup is only printed; the episode then goes on to be scheduled as if it
			// were not flagged.
			ex.printStackTrace();
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		
		extensionStart = episode.getAlbum().lastIndexOf(".") + 1;
		fileExtension = "." + episode.getAlbum().substring(extensionStart);
		
		// Progress is set before the existence check, so it is changed even for episodes that end
		// up not queued.
		episode.setProgress(1);
		
		fileName = episode.getName();
		mediaLink = episode.getAlbum();
		dotPosition = episode.getAlbum().lastIndexOf("/") + 1;
		mediaFileName = mediaLink.substring(dotPosition);
		
		// Determine format on fly.
		dotPosition = mediaFileName.lastIndexOf(".");
		
		// A segment with no dot, such as "ep12", gets ".mp3" appended to the episode name.
		if(dotPosition == -1)
		{
			fileName = episode.getName() + ".mp3";
		}									
		else
		{
			// The suffix keeps the dot and up to the next three characters. For example, "ep12.mp3"
			// gives ".mp3", so "Episode 12" becomes "Episode 12.mp3".
			fileName = episode.getName() + mediaFileName.substring(dotPosition, Math.min(dotPosition + 4, mediaFileName.length()));
		}		  

		// Positions 4 and 7 name the file with buildLimitedFileName from the segment without its
		// extension; 8 and 9 use buildFileName with the sort name and a fixed ".mp3"; every other
		// position uses buildTruncatedName.
		if((podcast.getPosition() == 4) || (podcast.getPosition() == 7))
		{
			// The path is the media_dir setting, the podcast title, the separator and the built
			// name; no separator is added after media_dir, so that setting has to end with one for
			// the path to point inside it.
			if(!PodcastManager.getInstance().fileExists(AppSettings.getInstance(this.context).getSetting("media_dir") + podcast.getTitle() + separator + PodcastManager.getInstance().buildLimitedFileName(podcast.getTitle(), mediaFileName.replace(fileExtension, ""), fileName, fileExtension)))				
			{
				// The key is podcast title plus media URL, so the same episode is added to the
				// channel list only once even when the feed is parsed again.
				if(PodcastManager.getInstance().getChannelMap().get(episode.getDescription() + episode.getAlbum()) ==  null)
				{
					PodcastManager.getInstance().getChannelMap().put(episode.getDescription() + episode.getAlbum(), episode);					
					PodcastManager.getInstance().getChannels().add(episode);
				}
				
				// The service is stopped and started again every time a missing file is found,
				// including when the episode was already in the map.
				context.stopService(new Intent(context, DownloadService.class));
				context.startService(new Intent(context, DownloadService.class));						
			}
		}
		else if((podcast.getPosition() == 8) || (podcast.getPosition() == 9))
		{
			// In parsePubDates the sort name is the item's pubDate text; the other parse methods
			// never set it before calling here.
			if(!PodcastManager.getInstance().fileExists(AppSettings.getInstance(this.context).getSetting("media_dir") + podcast.getTitle() + separator + PodcastManager.getInstance().buildFileName(podcast.getTitle(), episode.getSortName(), ".mp3")))				
			{
				if(PodcastManager.getInstance().getChannelMap().get(episode.getDescription() + episode.getAlbum()) ==  null)
				{
					PodcastManager.getInstance().getChannelMap().put(episode.getDescription() + episode.getAlbum(), episode);					
					PodcastManager.getInstance().getChannels().add(episode);
				}
				
				context.stopService(new Intent(context, DownloadService.class));
				context.startService(new Intent(context, DownloadService.class));						
			}
		}
		else
		{
			// Same check as the 4/7 branch but naming the file with buildTruncatedName.
			if(!PodcastManager.getInstance().fileExists(AppSettings.getInstance(this.context).getSetting("media_dir") + podcast.getTitle() + separator + PodcastManager.getInstance().buildTruncatedName(podcast.getTitle(), mediaFileName.replace(fileExtension, ""), fileName, fileExtension)))				
			{
				if(PodcastManager.getInstance().getChannelMap().get(episode.getDescription() + episode.getAlbum()) ==  null)
				{
					PodcastManager.getInstance().getChannelMap().put(episode.getDescription() + episode.getAlbum(), episode);					
					PodcastManager.getInstance().getChannels().add(episode);
				}	
				
				context.stopService(new Intent(context, DownloadService.class));
				context.startService(new Intent(context, DownloadService.class));						
			}
		}
	}  
	
    /**
     * Stores the context and feed type; the other fields start empty and are filled by each parse
     * call.
     */
    public FeedParser(Context context, int feedType, SQLiteDatabase database)
    {
    	// Field initializers run before the constructor body whatever their position in the class,
    	// so these resets are the values that remain.
    	this.inputStream = null;
        this.outputStream = null;
        this.feedType = -1;
        this.enclosureUrl = "";
        this.context = null;
        this.podcast = null;
        this.fileName = "";
        this.mediaLink = "";
        this.mediaFileName = "";
        this.dotPosition = -1;
		this.fileExtension = "";
        this.extensionStart = -1;
        this.currentEpisode = null;
        this.cursor = null;	  
        // Forward slash, the separator placed between the podcast title and the file name.
        this.separator = "/";
        this.context = context;
        this.feedType = feedType;
    }
    
    private InputStream inputStream = null;
    
    private OutputStream outputStream = null;    
    
    /**
     * Reads items in document order and schedules each as its closing tag is reached, stopping
     * after count items; for count 3 the first three items are scheduled and the rest of the feed
     * is not read, and a count of 0 or less still schedules the first item because the check
     * follows the decrement.
     */
    public void parseEnclosures(MediaInfo podcast, int count)
    {    	
    	this.podcast = podcast;
    	// podcast is already stored before this early return.
    	if(this.feedType == 0)
    	{
    		return;
    	}        	
    	
    	try
    	{
    		// The podcast's artist field carries the feed URL; a malformed value throws into the
    		// catch below.
    		feedUrl = new URL(podcast.getArtist());
    		XmlPullParserFactory pullParserFactory;			
    		pullParserFactory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = pullParserFactory.newPullParser();			
    		// The stream is kept in a field so the finally block can close it; a null encoding
    		// lets the parser work out the charset itself.
    		parser.setInput(inputStream = feedUrl.openStream(), null);
    		
    		int eventType = parser.getEventType();
    		boolean done = false;
    		String name;
    		boolean inEpisode = false;
    		boolean inTitle = false;
    		boolean inMediaContent = false;
    		boolean inEnclosure = false;
    		boolean inChannel = false;

    		// done stops the loop once count items have been scheduled, so a partly read stream is
    		// closed in finally.
    		while(eventType != XmlPullParser.END_DOCUMENT && done == false)
    		{
    			switch(eventType)
    			{
    				case XmlPullParser.START_DOCUMENT: break;
    				case XmlPullParser.END_DOCUMENT: break;
    				case XmlPullParser.START_TAG: 
    					name = parser.getName();    					    					    					    						
						
    					// compareTo equal to 0 is an exact, case-sensitive match on the tag name,
    					// prefix included for "media:content".
    					if(name.compareTo("channel") == 0)
    					{
    						inChannel = true;
       					}
    					else if(name.compareTo("item") == 0)
    					{
    						// A new object per item; an enclosure or media:content tag before the
    						// first item finds currentEpisode null, and the resulting exception
    						// ends the parse.
    						currentEpisode = new DownloadInfo();
    						inEpisode = true;
    					}
    					else if(name.compareTo("title") == 0)
    					{		
    						inTitle = true;
    					}
    					else if(name.compareTo("enclosure") == 0)
    					{		
    						// Reads the url attribute with no namespace; if it is missing the
    						// value is null and the next line throws.
    						enclosureUrl = parser.getAttributeValue(null, "url");
    						if(enclosureUrl.indexOf("?") != -1)
    						{
    							enclosureUrl = enclosureUrl.substring(0, enclosureUrl.lastIndexOf("?"));
    						}
    						enclosureUrl = enclosureUrl.replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3").trim();
    						enclosureUrl = enclosureUrl.replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4").trim();
    						currentEpisode.setAlbum(enclosureUrl);
    						currentEpisode.setCoverUrl(enclosureUrl);    						
    						inEnclosure = true;
    					}
    					else if(name.compareTo("media:content") == 0)
    					{    						
    						// media:content only fills the album when no enclosure has set it
    						// earlier in the same item; a later enclosure still overwrites it.
    						if((currentEpisode.getAlbum() == null) || (currentEpisode.getAlbum().equals("")))
    						{
    							currentEpisode.setAlbum(parser.getAttributeValue(null, "url"));
    						}
    						inMediaContent = true;
    					}
    					break;
    				case XmlPullParser.END_TAG:
    					name = parser.getName();    					
    					if(name.compareTo("item") == 0)
    					{
    						// The description becomes part of the channel-map key in
    						// scheduleDownload, and the count records the podcast's position.
    						currentEpisode.setDescription(podcast.getTitle());
    						currentEpisode.setCount(podcast.getPosition());
    						scheduleDownload(currentEpisode);
    						count--;
    						if(count <= 0)
    						{
    							done = true;
    						}
    					}
    					break;
    				case XmlPullParser.TEXT:
    					name = parser.getName();						
    					// The first title seen inside the channel, before any item, renames the
    					// podcast; clearing inChannel keeps later titles from doing so.
    					if((inChannel == true) && (inTitle == true))
    					{
    						podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    						inChannel = false;
    					}
    					
    					if(inEpisode == true)
    					{
    						// Text events include whitespace between tags, so inEnclosure and
    						// inMediaContent are cleared by the first text after their tag, which
    						// is usually that whitespace.
    						if(inTitle == true)
    						{
    							currentEpisode.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    							inTitle = false;
    						}
    						else if(inEnclosure == true)
    						{
    							inEnclosure = false;
    						}
    						else if(inMediaContent == true)
    						{
    							inMediaContent = false;
    						}
    					}
    					break;
    			}
    			
    			eventType = parser.next();
    		}
    	}
    	catch(Exception ex)
    	{
    		// Any failure, network, XML or a null value, ends the parse here; items scheduled
    		// before it stay scheduled.
    		ex.printStackTrace();
    	}
        finally
        {
            // Closing happens whether the loop finished, stopped at count or threw.
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                }

                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException exe)
            {
                exe.printStackTrace();
            }
        }
      }
    
    /**
     * Same loop as parseEnclosures, but the media URL is the text of each item's guid element and
     * no query string is removed.
     */
    public void parseGuids(MediaInfo podcast, int count)
    {
    	this.podcast = podcast;
    	if(this.feedType == 0)
    	{
    		return;
    	}        			
    	
    	try
    	{
    		feedUrl = new URL(podcast.getArtist());	
    		XmlPullParserFactory pullParserFactory;			
    		pullParserFactory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = pullParserFactory.newPullParser();			
    		parser.setInput(inputStream = feedUrl.openStream(), null);							
    		
    		int eventType = parser.getEventType();
    		boolean done = false;
    		String name;
    		boolean inEpisode = false;
    		boolean inTitle = false;
    		boolean inGuid = false;
    		boolean inChannel = false;
    		
    		while(eventType != XmlPullParser.END_DOCUMENT && done == false)
    		{
    			switch(eventType)
    			{
    			case XmlPullParser.START_DOCUMENT: break;
    			case XmlPullParser.END_DOCUMENT: break;
    			case XmlPullParser.START_TAG: 
    				name = parser.getName();
    				if(name.compareTo("channel") == 0)
    				{
    					// Only channel, item, title and guid tags change state; all other tags are
    					// ignored.
    					inChannel = true;
    				}
    				else if(name.compareTo("item") == 0)
    				{
    					currentEpisode = new DownloadInfo();
    					inEpisode = true;
    				}
    				else if(name.compareTo("title") == 0)
    				{		
    					inTitle = true;
    				}
    				else if(name.compareTo("guid") == 0)
    				{		
    					inGuid = true;
    				}
    				break;
    				
    			case XmlPullParser.END_TAG:
    				name = parser.getName();
    				if(name.compareTo("item") == 0)
    				{
    					currentEpisode.setDescription(podcast.getTitle());
    					currentEpisode.setCount(podcast.getPosition());
    					scheduleDownload(currentEpisode);
    					count--;
    					if(count <= 0)
    					{
    						done = true;
    					}
    				}
    				break;
    				
    			case XmlPullParser.TEXT:
    				name = parser.getName();						
    				if((inChannel == true) && (inTitle == true))
    				{
    					podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    					inChannel = false;
    				}
    					
    				if(inEpisode == true)
    				{
    					if(inTitle == true)
    					{
    						currentEpisode.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    						inTitle = false;
    					}
    					else if(inGuid == true)
    					{
    						// The guid text is taken as the media URL of the current item.
    						enclosureUrl = parser.getText();
    						enclosureUrl = (enclosureUrl.replaceAll(".mp3 ", ".mp3")).replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
    						enclosureUrl = (enclosureUrl.replaceAll(".mp4 ", ".mp4")).replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
    						currentEpisode.setAlbum(enclosureUrl);
    						currentEpisode.setCoverUrl(enclosureUrl);
    						inGuid = false;
    					}
    				}
    				break;
    			}
    				
    			eventType = parser.next();
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}				
        finally
        {
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                }

                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException exe)
            {
                exe.printStackTrace();
            }
        }
    }    
    
    /**
     * Same as parseEnclosures without query stripping, and it also stores each item's pubDate text
     * as the sort name, which positions 8 and 9 use to name the file.
     */
    public void parsePubDates(MediaInfo podcast, int count)
    {    	
    	this.podcast = podcast;
    	if(this.feedType == 0)
    	{
    		return;
    	}        			
    	
    	try
    	{
    		feedUrl = new URL(podcast.getArtist());	
    		XmlPullParserFactory pullParserFactory;			
    		pullParserFactory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = pullParserFactory.newPullParser();			
    		parser.setInput(inputStream = feedUrl.openStream(), null);					
    		
    		int eventType = parser.getEventType();
    		boolean done = false;
    		String name;
    		boolean inEpisode = false;
    		boolean inTitle = false;
    		boolean inMediaContent = false;
    		boolean inEnclosure = false;
    		boolean inPubDate = false;
    		boolean inChannel = false;
    		
    		while(eventType != XmlPullParser.END_DOCUMENT && done == false)
    		{
    			switch(eventType)
    			{
    			case XmlPullParser.START_DOCUMENT: break;
    			case XmlPullParser.END_DOCUMENT: break;
    			case XmlPullParser.START_TAG: 
    				name = parser.getName();						
    				if(name.compareTo("channel") == 0)
    				{
    					inChannel = true;
    				}
    				else if(name.compareTo("item") == 0)
    				{
    					currentEpisode = new DownloadInfo();
    					inEpisode = true;
    				}
    				else if(name.compareTo("title") == 0)
    				{		
    					inTitle = true;
    				}
    				else if(name.compareTo("enclosure") == 0)
    				{		
    					// Unlike parseEnclosures, the query string stays on the URL, so the file
    					// segment in scheduleDownload can include it.
    					enclosureUrl = parser.getAttributeValue(null, "url");
    					enclosureUrl = (enclosureUrl.replaceAll(".mp3 ", ".mp3")).replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
    					enclosureUrl = (enclosureUrl.replaceAll(".mp4 ", ".mp4")).replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
    					currentEpisode.setAlbum(enclosureUrl);
    					currentEpisode.setCoverUrl(enclosureUrl);    						
    					inEnclosure = true;
    				}
    				else if(name.compareTo("media:content") == 0)
    				{    						
    					if((currentEpisode.getAlbum() == null) || (currentEpisode.getAlbum().equals("")))
    					{
    						currentEpisode.setAlbum(parser.getAttributeValue(null, "url"));
    					}
    					inMediaContent = true;
    				}
    				else if(name.compareTo("pubDate") == 0)
    				{
    					// pubDate is the last case in the text handling below, so it is only read
    					// once the title, enclosure and media:content flags are cleared.
    					inPubDate = true;
    				}						
    				break;
    				
    			case XmlPullParser.END_TAG:
    				name = parser.getName();    					
    				if(name.compareTo("item") == 0)
    				{
    					currentEpisode.setDescription(podcast.getTitle());
    					currentEpisode.setCount(podcast.getPosition());
    					scheduleDownload(currentEpisode);
    					count--;
    					if(count <= 0)
    					{
    						done = true;
    					}
    				}
    				break;
    				
    			case XmlPullParser.TEXT:
    				name = parser.getName();						
    				if((inChannel == true) && (inTitle == true))
    				{
    					podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    					inChannel = false;
    				}
    					
    				if(inEpisode == true)
    				{
    					if(inTitle == true)
    					{
    						currentEpisode.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    						inTitle = false;
    					}
    					else if(inEnclosure == true)
    					{
    						inEnclosure = false;
    					}
    					else if(inMediaContent == true)
    					{
    						inMediaContent = false;
    					}
    					else if(inPubDate == true)
    					{
    						// The raw date text is stored unchanged; buildFileName later combines
    						// it with ".mp3".
    						currentEpisode.setSortName(parser.getText());
    						inPubDate = false;
    					}
    				}
    				break;
    			}
    				
    			eventType = parser.next();
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
        finally
        {
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                }

                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException exe)
            {
                exe.printStackTrace();
            }
        }
    }
    
    /**
     * Same loop as parseGuids, but the media URL is the text of each item's link element.
     */
    public void parseLinks(MediaInfo podcast, int count)
    {    	
    	this.podcast = podcast;
    	if(this.feedType == 0)
    	{
    		return;
    	}        			
    	
    	try
    	{
    		feedUrl = new URL(podcast.getArtist());	
    		XmlPullParserFactory pullParserFactory;			
    		pullParserFactory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = pullParserFactory.newPullParser();			
    		parser.setInput(inputStream = feedUrl.openStream(), null);							
    		
    		int eventType = parser.getEventType();
    		boolean done = false;
    		String name;
    		boolean inEpisode = false;
    		boolean inTitle = false;
    		boolean inLink = false;
    		boolean inChannel = false;
    		
    		while(eventType != XmlPullParser.END_DOCUMENT && done == false)
    		{
    			switch(eventType)
    			{
    			case XmlPullParser.START_DOCUMENT: break;
    			case XmlPullParser.END_DOCUMENT: break;
    			case XmlPullParser.START_TAG: 
    				name = parser.getName();
    				if(name.compareTo("channel") == 0)
    				{
    					inChannel = true;
    				}
    				else if(name.compareTo("item") == 0)
    				{
    					currentEpisode = new DownloadInfo();
    					inEpisode = true;
    				}
    				else if(name.compareTo("title") == 0)
    				{		
    					inTitle = true;
    				}
    				else if(name.compareTo("link") == 0)
    				{		
    					inLink = true;
    				}
    				break;
    				
    			case XmlPullParser.END_TAG: name = parser.getName();    					
    				if(name.compareTo("item") == 0)
    				{
    					currentEpisode.setDescription(podcast.getTitle());
    					currentEpisode.setCount(podcast.getPosition());
    					scheduleDownload(currentEpisode);
    					count--;
    					if(count <= 0)
    					{
    						done = true;
    					}
    				}
    				break;
    				
    			case XmlPullParser.TEXT: name = parser.getName();
    			
    				if((inChannel == true) && (inTitle == true))
    				{
    					podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    					inChannel = false;
    				}
    				
    				if(inEpisode == true)
    				{		
    					if(inTitle == true)
    					{
    						currentEpisode.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
    						inTitle = false;
    					}
    					else if(inLink == true)
    					{
    						// Only a link inside an item is used; the channel's own link arrives
    						// while inEpisode is still false.
    						enclosureUrl = parser.getText();
    						enclosureUrl = (enclosureUrl.replaceAll(".mp3 ", ".mp3")).replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
    						enclosureUrl = (enclosureUrl.replaceAll(".mp4 ", ".mp4")).replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
    						currentEpisode.setAlbum(enclosureUrl);
    						currentEpisode.setCoverUrl(enclosureUrl);
    						inLink = false;
    					}
    				}
    				break;
    			}
    				
    			eventType = parser.next();
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
        finally
        {
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                }

                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException exe)
            {
                exe.printStackTrace();
            }
        }
    }    
            
	/**
	 * Reads the whole feed first, then schedules only the last count items, where the other
	 * methods schedule the first count as they go.
	 */
	public void parseBatch(MediaInfo podcast, int count)
	{		
		this.podcast = podcast;
    	if(this.feedType == 0)
    	{
    		return;
    	}        			
		
		try
		{
    		feedUrl = new URL(podcast.getArtist());	
            XmlPullParserFactory pullParserFactory;			
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();			
            parser.setInput(inputStream = feedUrl.openStream(), null);							
            
            int eventType = parser.getEventType();
            String name;
            boolean inEpisode = false;
            boolean inTitle = false;
            boolean inMediaContent = false;
            boolean inEnclosure = false;
            boolean inChannel = false;
            // Local to this call, so currentEpisode is left untouched.
            DownloadInfo episode = null;
            ArrayList<DownloadInfo> episodes = new ArrayList<DownloadInfo>();
            int start;
	        
            // No done flag: the loop always runs to the end of the document so the list holds
            // every item.
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_DOCUMENT: break;
                    case XmlPullParser.END_DOCUMENT: break;
                    case XmlPullParser.START_TAG: 
                            name = parser.getName();
                            if(name.compareTo("channel") == 0)
                            {
                            	inChannel = true;
                            }
                            else if(name.compareTo("item") == 0)
                            {
                                    episode = new DownloadInfo();
                                    inEpisode = true;
                            }
                            else if(name.compareTo("title") == 0)
                            {		
                                    inTitle = true;
                            }
                            else if(name.compareTo("enclosure") == 0)
                            {		
                                    enclosureUrl = parser.getAttributeValue(null, "url");
                                    enclosureUrl = (enclosureUrl.replaceAll(".mp3 ", ".mp3")).replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
                                    enclosureUrl = (enclosureUrl.replaceAll(".mp4 ", ".mp4")).replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
                                    episode.setAlbum(enclosureUrl);
                                    episode.setCoverUrl(enclosureUrl);    						
                                    inEnclosure = true;
                            }
                            else if(name.compareTo("media:content") == 0)
                            {    						
                                    // The fallback applies only when no enclosure came earlier in
                                    // the item and left the album empty.
                                    if(episode.getAlbum().equals(""))
                                    {
                                            episode.setAlbum(parser.getAttributeValue(null, "url"));
                                    }
                                    inMediaContent = true;
                            }
                            break;
                    case XmlPullParser.END_TAG:
                            name = parser.getName();    					
                            if(name.compareTo("item") == 0)
                            {
                                    episode.setDescription(podcast.getTitle());
                                    episode.setCount(podcast.getPosition());
                                    // Items are kept in document order, so the tail of the list is
                                    // the end of the feed.
                                    episodes.add(episode);
                            }
                            break;
                    case XmlPullParser.TEXT:
                            name = parser.getName();						
                            if((inChannel == true) && (inTitle == true))
                            {
                                    podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
                                    inChannel = false;
                            }
                            
                            if(inEpisode == true)
                            {
                                    if(inTitle == true)
                                    {
                                            episode.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
                                            inTitle = false;
                                    }
                                    else if(inEnclosure == true)
                                    {
                                            inEnclosure = false;
                                    }
                                    else if(inMediaContent == true)
                                    {
                                            inMediaContent = false;
                                    }
                            }
                            break;
                }
                
                eventType = parser.next();
            }					
            
			// Schedule only the last "count" episodes of the feed.
			if(count > episodes.size())
			{
				// A count larger than the item count schedules every item.
				start = 0;
			}
			else
			{
				// With 10 items and count 3, start is 7 and items 7, 8 and 9 are scheduled; a
				// count of 0 gives start 10 and schedules none, unlike the other parse methods.
				start = episodes.size() - count;
			}

        	for(int i = start; i < episodes.size(); i++)				        
        	{				        			
        		// An exception thrown while scheduling one item skips the remaining items and goes
        		// to the catch below.
        		scheduleDownload(episodes.get(i));
        	}        	
            
		}
		catch(Exception ex)
		{
			// Failures while reading mean nothing is scheduled, because scheduling waits until the
			// whole document has been parsed.
			ex.printStackTrace();
		}
        finally
        {
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                }

                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
	}									
}
