/*
 * Reads a podcast RSS feed with XmlPullParser and builds a DownloadInfo from its item elements.
 * The enclosure URL becomes both album and cover URL, the item title becomes a sanitized name, the
 * latest itunes:image href becomes the extra, and the constructor's key becomes the description.
 * parseFirstItem stops at the first item whose enclosure is not a PDF or video, while
 * parseAllItems walks the whole feed and keeps only the last item. Both methods share instance
 * fields such as currentItem, done and imageUrl, so one call's state carries into the next. If the
 * feed cannot be opened, both look the key up through ITunesLookupParser and return null.
 */
package com.dorretra.feed;

import android.content.Context;
import android.database.Cursor;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.model.DownloadInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeedParser3 {

    private  URL  url;
    /**
     * Shared by both parse methods and returned by them. It is only replaced when an item start
     * tag is seen, so a call that fails early returns whatever an earlier call left here.
     */
    private  DownloadInfo  currentItem        =  null;
    private  InputStream  stream              =  null;
    private  PodcastDatabaseHelper databaseHelper =  null;
    private  Cursor  cursor                   =  null;
    private String enclosureUrl                = "";
    private String localizedUrl                = "";
    /**
     * Decides the language check: only "KR" and "JP" restrict the feed's language element, and any
     * other value accepts every feed.
     */
    private String countryCode                = "";
    /**
     * Ends the parseFirstItem loop and is never set back to false. After one successful call, a
     * later parseFirstItem on the same instance skips the loop and returns the earlier item.
     */
    private boolean done                      = false;
    /**
     * Overwritten by every itunes:image tag, whether it sits at channel or item level. An item
     * receives the most recent href seen before its end tag.
     */
    private String imageUrl                   = "";
    private Context context;

    public static String httpPrefix          = "http://";
    public static String httpsPrefix          = "https://";
    private Locale locale;
    /**
     * Used both as the title for the iTunes lookup fallback and as the description stored on
     * accepted items.
     */
    private String key;



    /**
     * Only stores its arguments; nothing is opened until a parse method runs. The context is read
     * only on the fallback path, to get the device locale.
     */
    public FeedParser3(String key, String countryCode, Context context)
    {
        this.context  = context;
        this.key = key;
        this.countryCode = countryCode;
    }


    /**
     * Pulls events until the end of the document or until done is set. Boolean flags remember
     * which element the next TEXT event belongs to.
     */
    public  DownloadInfo  parseFirstItem(String  link)
    {



            try
            {


                 XmlPullParser  parser = XmlPullParserFactory.newInstance().newPullParser();


                 // A malformed link throws here, and the outer catch then returns currentItem.
                 url  = new URL(link);

                 try {
                     // Any failure to open the link sends control into the iTunes fallback below.
                     parser.setInput(this.url.openStream(), null);
                 }
                 catch(Exception e){
                     e.printStackTrace();
                     // The lookup uses the device's configured country, not the countryCode given
                     // to the constructor.
                     locale = context.getResources().getConfiguration().locale;
                     // Anything thrown in this handler, such as a failed lookup or bad URL,
                     // reaches the outer catch, and the method then returns currentItem instead of
                     // null.
                     localizedUrl = new ITunesLookupParser(locale.getCountry()).parseByTitle(key).getAlbum();
                     url = new URL(localizedUrl);
                     // The fallback feed is opened on a separate parser; nothing is parsed from it here.
                     XmlPullParserFactory.newInstance().newPullParser().setInput(this.url.openStream(), null);
                     // The caller gets null whenever the primary link could not be opened, even if
                     // the fallback stream opened.
                     return null;
                 }


                 int  type       = XmlPullParser.END_TAG;
                 String  tag         = null;


                 boolean  isChannel  = false;
                 boolean  isLanguage = false;
                 boolean  isItem     = false;
                 boolean  isItunesImage = false;
                 boolean  isTitle    = false;
                 boolean isEnclosure = false;

                 type = parser.getEventType();

                 while((type != XmlPullParser.END_DOCUMENT) && (done != true))
                 {
                   switch(type)
                   {
                    case  XmlPullParser.START_TAG:
                    {
                      tag = parser.getName();

                      // Names are compared exactly, prefix included. The default factory parser is
                      // not namespace-aware, so an iTunes image tag arrives as the literal
                      // "itunes:image".
                      if(tag.compareTo("channel") == 0)
                      {
                        isChannel = true;
                      }
                      else
                      if(tag.compareTo("language") == 0)
                      {
                        isLanguage = true;
                      }
                      else
                      if(tag.compareTo("item") == 0)
                      {

                        // Each item start discards the previous item object, so only one
                        // DownloadInfo is ever being filled.
                        currentItem = new  DownloadInfo();
                        isItem      = true;
                      }
                      else
                      if(tag.compareTo("title") == 0)
                      {
                        isTitle = true;
                      }
                      else
                      if(tag.compareTo("enclosure") == 0)
                      {

                          // A missing url attribute, or an enclosure before any item, throws here.
                          // The outer catch then ends the parse with currentItem as it stands.
                          enclosureUrl = parser.getAttributeValue(null, "url");
                          if (enclosureUrl.indexOf("?") != -1){
                              enclosureUrl = enclosureUrl.substring(0, enclosureUrl.lastIndexOf("?"));
                          }

                          // These replaceAll calls take regular expressions. For a URL ending
                          // "ep.mp3\n", the trailing newline is dropped to give "ep.mp3".
                          enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3").replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
                          enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4").replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
                          if (enclosureUrl.indexOf("https://soundcloud") != -1){
                              enclosureUrl = enclosureUrl.replaceAll("https://", "http://");
                          }

                          // Album and cover URL get the same value. The item end check below
                          // filters on the album.
                          currentItem.setAlbum(enclosureUrl);
                          currentItem.setCoverUrl(enclosureUrl);
                          isEnclosure = true;

                      }
                        else
                      if(tag.compareTo("itunes:image") == 0)
                      {
                          // Only records the href; the next TEXT event clears isItunesImage.
                          imageUrl = parser.getAttributeValue(null, "href");
                          isItunesImage = true;
                      }
                    }break;

                    case  XmlPullParser.END_TAG:
                    {
                      tag = parser.getName();

                      if(tag.compareTo("item") == 0)
                      {
                        // Stop at the first podcast's fragment.

                        if (currentItem != null){
                            // The enclosure URL is tested for substrings, so ".../clip.mp4" fails
                            // and the loop goes on to the next item, while ".../ep.mp3" passes. An
                            // item that fails gets no extra or description.
                            if((currentItem.getAlbum().indexOf(".pdf") == -1) && (currentItem.getAlbum().indexOf(".PDF") == -1) && (currentItem.getAlbum().indexOf(".mov") == -1)&& (currentItem.getAlbum().indexOf(".mp4") == -1) && (currentItem.getAlbum().indexOf(".m4v") == -1)){
                                currentItem.setExtra(imageUrl);
                                currentItem.setDescription(this.key);
                                // Setting done makes the while condition false after parser.next,
                                // so later items are never read.
                                done = true;
                            }
                        }
                      }
                    }break;

                    case  XmlPullParser.TEXT:
                    {
                      tag = parser.getName();

                      // Each flag is cleared by the very next TEXT event, whatever its content.
                      // That may be whitespace rather than the element's text.
                      if(isChannel == true)
                      {
                        isChannel = false;
                      }
                      else
                      if(isLanguage == true)
                      {
                          // A feed whose language does not match the country is rejected.
                          if(countryCode.equals("KR")) {
                              // The test is a substring match: with countryCode "KR", "ko-kr"
                              // passes and "en-us" returns null.
                              if ((parser.getText().indexOf("ko") == -1) && (parser.getText().indexOf("KO") == -1)) {
                                  // The finally block still runs before this null reaches the
                                  // caller.
                                  return null;
                              }
                          }else if(countryCode.equals("JP")) {
                              if ((parser.getText().indexOf("ja") == -1) && (parser.getText().indexOf("JA") == -1)) {
                                  return null;
                              }
                          }
                          isLanguage = false;
                      }
                        else
                    if(isItunesImage == true)
                    {
                        isItunesImage = false;
                    }
                      // isItem is never reset, so after the first item every title text goes to
                      // currentItem. A channel title before any item leaves isTitle set until the
                      // next TEXT inside an item.
                      if(isItem == true)
                      {
                        if(isTitle == true)
                        {
                          // The name is cleaned by PodcastManager's sanitizeFileName before it is
                          // stored.
                          currentItem.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
                          isTitle = false;
                        }
                        else
                        if(isEnclosure == true)
                        {
                            isEnclosure = false;
                        }
                      }
                    }break;
                   }

                   type = parser.next();
                 }

          }
          catch(Exception e)
          {
            // The stack trace is printed and execution falls through to return currentItem, which
            // may be half filled.
            e.printStackTrace();
          }
          finally
          {
            try
            {
              // These closes run on every exit, including the early null returns. An IOException
              // from closing the stream is ignored.
              if(cursor != null) cursor.close();
              if(databaseHelper != null) databaseHelper.close();
              if(stream != null) stream.close();
            }
            catch (IOException e){}
          }

          // Returns the first accepted item, or else the last item started if none passed the
          // filter. It is null only if no item was ever created on this instance.
          return currentItem;

        }


    /**
     * Same event handling as parseFirstItem, but the loop runs to the end of the document. Each
     * new item replaces the last, so the result is the feed's final item.
     */
    public  DownloadInfo  parseAllItems(String  link)
    {



            try
            {


                 XmlPullParser  parser = XmlPullParserFactory.newInstance().newPullParser();


                 // A malformed link throws here, and the outer catch then returns currentItem.
                 url  = new URL(link);

                 try {
                     parser.setInput(this.url.openStream(), null);
                 }
                 catch(Exception e){
                     e.printStackTrace();
                     locale = context.getResources().getConfiguration().locale;
                     localizedUrl = new ITunesLookupParser(locale.getCountry()).parseByTitle(key).getAlbum();
                     url = new URL(localizedUrl);
                     // The fallback feed is opened on a separate parser; nothing is parsed from it here.
                     XmlPullParserFactory.newInstance().newPullParser().setInput(this.url.openStream(), null);
                     // As in parseFirstItem, the caller gets null whenever the primary link failed
                     // to open.
                     return null;
                 }


                 int  type       = XmlPullParser.END_TAG;
                 String  tag         = null;


                 boolean  isChannel  = false;
                 boolean  isLanguage = false;
                 boolean  isItem     = false;
                 boolean  isItunesImage = false;
                 boolean  isTitle    = false;
                 boolean isEnclosure = false;

                 type = parser.getEventType();

                 // The shared done field is not checked, so this method reads every event even
                 // after parseFirstItem has run.
                 while((type != XmlPullParser.END_DOCUMENT))
                 {
                   switch(type)
                   {
                    case  XmlPullParser.START_TAG:
                    {
                      tag = parser.getName();

                      if(tag.compareTo("channel") == 0)
                      {
                        isChannel = true;
                      }
                      else
                      if(tag.compareTo("language") == 0)
                      {
                        isLanguage = true;
                      }
                      else
                      if(tag.compareTo("item") == 0)
                      {

                        // Earlier items are dropped here and are not collected anywhere.
                        currentItem = new  DownloadInfo();
                        isItem      = true;
                      }
                      else
                      if(tag.compareTo("title") == 0)
                      {
                        isTitle = true;
                      }
                      else
                      if(tag.compareTo("enclosure") == 0)
                      {

                          enclosureUrl = parser.getAttributeValue(null, "url");
                          if (enclosureUrl.indexOf("?") != -1){
                              enclosureUrl = enclosureUrl.substring(0, enclosureUrl.lastIndexOf("?"));
                          }

                          enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3").replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
                          enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4").replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
                          if (enclosureUrl.indexOf("https://soundcloud") != -1){
                              enclosureUrl = enclosureUrl.replaceAll("https://", "http://");
                          }

                          currentItem.setAlbum(enclosureUrl);
                          currentItem.setCoverUrl(enclosureUrl);
                          isEnclosure = true;

                      }
                        else
                      if(tag.compareTo("itunes:image") == 0)
                      {
                          imageUrl = parser.getAttributeValue(null, "href");
                          isItunesImage = true;
                      }
                    }break;

                    case  XmlPullParser.END_TAG:
                    {
                      tag = parser.getName();

                      if(tag.compareTo("item") == 0)
                      {
                          if (currentItem != null){
                              // Accepted items are only marked with extra and description; a
                              // rejected item still stays currentItem until the next item starts.
                              if((currentItem.getAlbum().indexOf(".pdf") == -1) && (currentItem.getAlbum().indexOf(".PDF") == -1) && (currentItem.getAlbum().indexOf(".mov") == -1)&& (currentItem.getAlbum().indexOf(".mp4") == -1) && (currentItem.getAlbum().indexOf(".m4v") == -1)){
                                  currentItem.setExtra(imageUrl);
                                  currentItem.setDescription(this.key);
                              }
                          }
                      }
                    }break;

                    case  XmlPullParser.TEXT:
                    {
                      tag = parser.getName();

                      if(isChannel == true)
                      {
                        isChannel = false;
                      }
                      else
                      if(isLanguage == true)
                      {
                          // A feed whose language does not match the country is rejected.
                          if(countryCode.equals("KR")) {
                              if ((parser.getText().indexOf("ko") == -1) && (parser.getText().indexOf("KO") == -1)) {
                                  // A language mismatch discards everything parsed so far, because
                                  // null is returned instead of currentItem.
                                  return null;
                              }
                          }else if(countryCode.equals("JP")) {
                              if ((parser.getText().indexOf("ja") == -1) && (parser.getText().indexOf("JA") == -1)) {
                                  return null;
                              }
                          }
                          isLanguage = false;
                      }
                        else
                    if(isItunesImage == true)
                    {
                        isItunesImage = false;
                    }
                      if(isItem == true)
                      {
                        if(isTitle == true)
                        {
                          currentItem.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText()));
                          isTitle = false;
                        }
                        else
                        if(isEnclosure == true)
                        {
                            isEnclosure = false;
                        }
                      }
                    }break;
                   }

                   type = parser.next();
                 }

          }
          catch(Exception e)
          {
            // Printing the trace and falling through means a mid-feed exception returns the item
            // being built.
            e.printStackTrace();
          }
          finally
          {
            try
            {
              if(cursor != null) cursor.close();
              if(databaseHelper != null) databaseHelper.close();
              if(stream != null) stream.close();
            }
            catch (IOException e){}
          }

          // The final item is returned whether or not it passed the document-type filter.
          return currentItem;

        }
      }
