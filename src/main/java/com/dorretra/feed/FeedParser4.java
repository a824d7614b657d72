/*
 * Reads a podcast RSS feed from a URL with an XML pull parser while the object is being
 * constructed, and turns each item element into a DownloadInfo. Each item title is matched against
 * the TIMER table, keyed by the channel title captured at construction and the item title. An
 * existing row restores the saved position and flag; otherwise a zeroed row is inserted. The
 * enclosure URL sets the media link, while media:content and guid only fill it when it is still
 * empty. getSortedItems then reorders the collected list in place.
 */
package com.dorretra.feed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.RadioItem;
import com.dorretra.service.MusicService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeedParser4 {

  private URL feedUrl;
  private String httpPrefix = "http://";
  private String httpsPrefix = "https://";

  private DownloadInfo currentItem = null;
  private List<DownloadInfo> items = null;
  private RadioItem channel = null;
  /**
   * Holds the channel title as passed in, before parseFeed may replace it with the feed's own
   * title. TIMER lookups and inserts always key on this original value.
   */
  private String channelTitle = "";
  private ContentValues values = null;
  /**
   * Kept in a field so the finally block in parseFeed can close the last cursor if an exception
   * interrupts a title lookup.
   */
  private Cursor cursor = null;
  private String link = "";
  private int index = -1;

  private Context context;
  private Locale locale;

  /**
   * The constructor does the whole parse. A null URL or the literal "ignore" instead stops
   * MusicService and ends the process with System.exit(0).
   */
  public FeedParser4(String urlString, Context context, RadioItem channel, Locale locale) {

	  this.context = context;
	  this.channel = channel;
	  channelTitle = channel.getTitle();
	  this.locale = locale;

	  if(urlString == null || urlString.equals("ignore")){
		  context.stopService(new Intent(context, MusicService.class));
		  System.exit(0);
	  } else {
		  parseFeed(urlString);
	  }
  }

  /**
   * Reorders items in place and returns that same list: 1 reverses the current order, 2 sorts by
   * DownloadInfo's natural ordering, 3 sorts and then reverses, and any other value leaves the
   * order as parsed. Because the list is mutated, two calls with 1 restore the original order.
   * Returns null when parsing stopped before the list was created.
   */
  public List<DownloadInfo> getSortedItems(int order) {

	  if (this.items == null) {
		  return null;
	  } else {

		  if (order == 1){
			  Collections.reverse(this.items);
		  }
		  if (order == 2){
			  Collections.sort(items);
		  }
		  if (order == 3){
			  Collections.sort(items);
			  Collections.reverse(items);
		  }
	  }

	  return this.items;
  }

  /* Retrieve meta info for each podcast item */
  public void parseFeed(String urlString) {

	  XmlPullParserFactory factory;

	  try {

		  feedUrl = new URL(urlString);

		  factory = XmlPullParserFactory.newInstance();

		  XmlPullParser parser = factory.newPullParser();

		  try {
			  // If the stream cannot be opened, the user sees a toast and the method returns
			  // before items is assigned, so getSortedItems later yields null.
			  parser.setInput(feedUrl.openStream(), null);
		  } catch (Exception e) {
			  Toast.makeText(context, context.getText(R.string.err_nothttp), Toast.LENGTH_LONG).show();
			  e.printStackTrace();

			  return;
		  }

		  int event = parser.getEventType();

		  // Each flag is raised by a start tag and lowered by the next TEXT event that reaches its
		  // branch below, so only the first text after an element is taken. Whitespace between
		  // tags also arrives as text.
		  boolean inChannel = false;
		  boolean inItem = false;
		  boolean inTitle = false;
		  boolean inSummary = false;
		  boolean inEnclosure = false;
		  boolean inDuration = false;
		  boolean inPubDate = false;
		  boolean inMediaContent = false;
		  boolean inDcDate = false;
		  boolean inGuid = false;

		  items = new ArrayList<>();

		  while (event != XmlPullParser.END_DOCUMENT) {

			  switch (event) {

			  case XmlPullParser.START_TAG:

				  String elementName = parser.getName();

				  // Names are compared exactly. Prefixed names such as itunes:summary match
				  // because the parser reports the qualified name as written.
				  if (elementName.compareTo("channel") == 0) {
					  inChannel = true;
				  } else if (elementName.compareTo("item") == 0) {
					  currentItem = new DownloadInfo();
					  inItem = true;
				  } else if (elementName.compareTo("title") == 0) {
					  inTitle = true;
				  } else if (elementName.compareTo("guid") == 0) {
					  inGuid = true;
				  } else if (elementName.compareTo("itunes:summary") == 0) {
					  inSummary = true;
				  } else if (elementName.compareTo("enclosure") == 0) {
					  link = parser.getAttributeValue(null, "url");

					  if(link.indexOf("?") != -1){
						  link = link.substring(0, link.lastIndexOf("?"));
					  }

					  link = link.replaceAll(".mp3 ", ".mp3");
					  link = link.replaceAll(".mp3\n", ".mp3");
					  link = link.replaceAll(".mp3\t", ".mp3");
					  link = link.replaceAll(".mp4 ", ".mp4");
					  link = link.replaceAll(".mp4\n", ".mp4");
					  link = link.replaceAll(".mp4\t", ".mp4");

					  if(link.indexOf("https://soundcloud") != -1){
						  link = link.replaceAll("https://", "http://");
					  }

					  // The cleaned enclosure URL becomes both the album and the cover URL,
					  // replacing any value a guid set earlier.
					  currentItem.setAlbum(link);
					  currentItem.setCoverUrl(link);

					  inEnclosure = true;
				  } else if (elementName.compareTo("itunes:duration") == 0) {
					  inDuration = true;
				  } else if (elementName.compareTo("pubDate") == 0) {
					  inPubDate = true;
				  } else if (elementName.compareTo("media:content") == 0) {
					  // media:content fills the album only when no enclosure has set a non-empty
					  // link; the cover URL is left untouched here.
					  if(currentItem.getAlbum().equals("")){
						  currentItem.setAlbum(parser.getAttributeValue(null, "url"));
					  }
					  inMediaContent = true;
				  } else if (elementName.compareTo("dc:date") == 0) {
					  inDcDate = true;
				  }

				  break;

			  case XmlPullParser.END_TAG:

				  // Each closed item is labelled with the channel's title at that moment, which is
				  // the feed's own title once the channel title text has been read.
				  if (parser.getName().compareTo("item") == 0) {
					  currentItem.setDescription(channel.getTitle());
					  items.add(currentItem);
				  }

				  break;

			  case XmlPullParser.TEXT:

				  // Only the first title text inside the channel renames it, because inChannel is
				  // cleared right away.
				  if (inChannel && inTitle) {
					  channel.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
					  inChannel = false;
				  }

				  if (inItem) {
					  if (inTitle) {
						  currentItem.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText())); // FILETITLE
						  // Looks up the saved playback state by the original channel title and
						  // the sanitized item title.
						  cursor = DatabaseManager.getDatabase(context).rawQuery("select timer ,playflag from TIMER where podtitle =? and filetitle =?",
								  new String[] { String.valueOf(channelTitle), String.valueOf(currentItem.getName()) });

						  // An existing row restores the position and play flag, with a null flag
						  // read as "N". Otherwise a row with timer 0 and flag "N" is inserted and
						  // the position is set to 0, leaving the item's flag unset.
						  if(cursor.getCount()>=1){
							  cursor.moveToNext();
							  currentItem.setPosition(cursor.getInt(0));
							  if(cursor.getString(1) == null){
								  currentItem.setFlag("N");
							  } else {
								  currentItem.setFlag(cursor.getString(1));
							  }
						  }
						  else{
							  values = new ContentValues();
							  values.put("podtitle", channelTitle);
							  values.put("filetitle", currentItem.getName());
							  values.put("TIMER", 0);
							  values.put("playflag", "N");
							  DatabaseManager.getDatabase(context).insert("TIMER", null, values);
							  currentItem.setPosition(0);
						  }
						  if(cursor != null) {
							  cursor.close();
						  }

						  inTitle = false;
					  } else if (inSummary) {
						  currentItem.setArtist(parser.getText());
						  currentItem.setFilePath(parser.getText());
						  if(currentItem.getArtist() != null
								  && !"".equals(currentItem.getArtist())){

							  index = currentItem.getArtist().lastIndexOf(httpPrefix);

							  if(index != -1){
								  currentItem.setPath(currentItem.getArtist().substring(index));
							  }

							  index = currentItem.getArtist().lastIndexOf(httpsPrefix);

							  if(index != -1){
								  currentItem.setPath(currentItem.getArtist().substring(index));
							  }
						  }

						  inSummary = false;
					  } else if (inEnclosure) {
						  inEnclosure = false;
					  } else if (inGuid) {
						  // A guid supplies the link only when nothing has set one yet, and it
						  // gets the same cleanup as an enclosure URL.
						  if(currentItem.getAlbum() == null || currentItem.getAlbum().equals("")){
							  link = parser.getText();

							  if(link.indexOf("?") != -1){
								  link = link.substring(0, link.lastIndexOf("?"));
							  }

							  link = link.replaceAll(".mp3 ", ".mp3");
							  link = link.replaceAll(".mp3\n", ".mp3");
							  link = link.replaceAll(".mp3\t", ".mp3");
							  link = link.replaceAll(".mp4 ", ".mp4");
							  link = link.replaceAll(".mp4\n", ".mp4");
							  link = link.replaceAll(".mp4\t", ".mp4");

							  if(link.indexOf("https://soundcloud") != -1){
								  link = link.replaceAll("https://", "http://");
							  }

							  currentItem.setAlbum(link);
							  currentItem.setCoverUrl(link);
						  }


						  inGuid = false;
					  } else if (inDuration) {
						  // Duration text is stored as the genre. pubDate is stored raw as the
						  // sort name, while dc:date is formatted with the locale; whichever comes
						  // later in the item wins.
						  currentItem.setGenre(parser.getText());
						  inDuration = false;
					  } else if (inPubDate) {
						  currentItem.setSortName(parser.getText());
						  inPubDate = false;
					  } else if (inMediaContent) {
						  inMediaContent = false;
					  } else if (inDcDate) {
						  currentItem.setSortName(PodcastManager.getInstance().formatPubDate(parser.getText(), locale));
						  inDcDate = false;
					  }
				  }

				  break;
			  }

			  event = parser.next();
		  }
	  } catch (Exception e) {
	  } finally {
		  if(cursor != null) {
			  cursor.close();
		  }
	  }
  }
}
