/*
 * Fetches a podcast's RSS feed into a local XML file and parses its items into DownloadInfo
 * episodes. Each episode is linked to its play-timer row and, when one exists, to an already
 * downloaded media file. The constructor does all the work: it picks one of four parse variants
 * from the podcast's position, and each variant names the feed file, calls download when online,
 * parses the saved file with XmlPullParser while Mp3List.isLoading stays true, and then adds
 * local-only files through scanLocalFiles. Each finished item passes through resolveLocalFile,
 * whose localCount total scanLocalFiles compares with the number of files on disk. Callers then
 * read the result through getEpisodes, which sorts the shared list in place and records the newest
 * episode title in NEWEPISODECHEKER.
 */
package com.dorretra.feed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dorretra.Mp3List;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.service.MusicService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance serves one load of one feed: the constructor leaves episodes, category and imageUrl
 * filled in, and many fields below are scratch values shared by the parse methods, download and
 * resolveLocalFile rather than state meant to persist between calls.
 */
public class FeedLoader2 {
	private Context context;
	private URL feedUrl;
	/**
	 * Size of the last chunk read in download; -1 ends the read loop.
	 */
	private int bytesRead;

	/**
	 * Episode under construction, created at each item start tag and appended to episodes at its
	 * end tag; TEXT handlers write into whichever item is open.
	 */
	private DownloadInfo currentEpisode = null;
	/**
	 * Stays null until a parse variant reaches its parse loop, so an early return leaves
	 * getEpisodes returning null.
	 */
	private List<DownloadInfo> episodes = null;
	/**
	 * Its position selects the parse variant, the download cutoff and the local file naming;
	 * download may change that position, and the channel title replaces its title during parsing.
	 */
	private MediaInfo podcast = null;

	/**
	 * Stream fields are shared by download and closed again in the finally blocks of the parse
	 * variants.
	 */
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private URLConnection connection = null;

	/**
	 * Feed XML directory, joined to fileName by plain concatenation with no separator added.
	 */
	private String saveDir = "";
	/**
	 * podcastTitle plus ".xml", or plus "_all.xml" when includeAll, so the full and the cut-off
	 * feed are cached as separate files.
	 */
	private String fileName = "";
	/**
	 * When false the parse variants skip download and read whatever feed file is already saved;
	 * download also sets it false when any exception escapes the transfer.
	 */
	private boolean online = false;
	/**
	 * Title captured at construction; it keeps naming the feed file and keying TIMER and RSSLIST
	 * rows even after the channel title overwrites the podcast's title.
	 */
	private String podcastTitle = "";
	private ContentValues contentValues = null;
	/**
	 * Shared cursor for TIMER and NEWEPISODECHEKER queries; the parse loops close it after each
	 * lookup and again in their finally blocks.
	 */
	private Cursor cursor = null;

	/**
	 * When true the feed is saved under the _all name and the 40000-byte cutoff in download is not
	 * applied.
	 */
	private boolean includeAll = false;
	/**
	 * Scratch for the media URL read from enclosure, guid or link text before it is stored as
	 * album and cover URL.
	 */
	private String enclosureUrl = "";
	/**
	 * Becomes the artist of episodes that exist only as local files; the constructor picks its
	 * text by position.
	 */
	private String emptyMessage = "";
	/**
	 * Index of the last URL scheme found in a summary text, or -1 when absent.
	 */
	private int schemeIndex = -1;
	private Locale locale;
	/**
	 * Episode title last read from NEWEPISODECHEKER in getEpisodes.
	 */
	private String dbEpisodeTitle = "";
	int bufferSize = 2000;
	private File localFile = null;
	/**
	 * Scheme strings searched for in summary text to pull out a link.
	 */
	public static String HTTP_PREFIX = "http://";
	public static String HTTPS_PREFIX = "https://";
	/**
	 * Scratch values of resolveLocalFile; dotIndex first holds the position after the last slash
	 * of the URL and then the last dot in the base file name.
	 */
	private String targetFileName = "";
	private String remoteUrl = "";
	private String baseFileName = "";
	private int dotIndex = -1;
	private String extension = "";

	/**
	 * Kept from the first itunes:category that yields a non-empty text attribute; later categories
	 * do not replace it.
	 */
	public String category;
	/**
	 * href of the last itunes:image tag parsed, item-level images included, since each one
	 * overwrites it.
	 */
	public String imageUrl;
	int dotPosition = -1;

	/**
	 * Appended after the podcast title to form the media directory path.
	 */
	private String separator = "/";

	/**
	 * Number of feed episodes that resolveLocalFile matched to a file on disk; scanLocalFiles
	 * skips its scan when this equals the directory's file count.
	 */
	private int localCount = 0;

	/**
	 * All parsing happens here, so a caller only needs getEpisodes afterwards. Positions 6 and 7
	 * take the guid variant, 8 and 9 the description variant, 10 and 11 the link variant, and any
	 * other value the enclosure-based full variant; download may later move 0 or 2 to 4, 6 to 7, 8
	 * to 9 and 10 to 11, which keeps each podcast in the same variant.
	 */
	public FeedLoader2(String url, Context context, boolean internetYN, MediaInfo podcast, boolean includeAll,
			Locale locale) {
		Logger.debug("DUER", url + "url");
		this.context = context;
		this.podcast = podcast;
		this.podcastTitle = podcast.getTitle();
		this.online = internetYN;
		this.locale = locale;

		// Positions 4, 6, 9 and 11 get the longer message that suggests loading the full list.
		if (podcast.getPosition() == 4 || podcast.getPosition() == 6 || podcast.getPosition() == 9
				|| podcast.getPosition() == 11) {
			emptyMessage = "This file is not in the Podcast List. You may want to load full list";
		} else {
			emptyMessage = "This file is not in the Podcast List.";
		}

		// Resolved once per load; download and every parse variant build the feed path from it.
		saveDir = AppSettings.getInstance(context).getSetupDirPath();

		Logger.debug("DUER", "filePath2 = " + saveDir + "몇번이냐! " + podcast.getPosition());
		this.includeAll = includeAll;

		if (url != null && !url.equals("ignore")) {
			if (this.podcast.getPosition() == 6 || this.podcast.getPosition() == 7) {
				parseFeedNoImage(url);
			} else if (this.podcast.getPosition() == 8 || this.podcast.getPosition() == 9) {
				parseFeedDescription(url);
			} else if (this.podcast.getPosition() == 10 || this.podcast.getPosition() == 11) {
				parseFeedLinks(url);
			} else {
				parseFeedFull(url);
			}
		} else {
			// A null url or the literal "ignore" stops MusicService and ends the process through
			// System.exit, so the constructor does not return in that case.
			context.stopService(new Intent(context, MusicService.class));
			System.exit(0);
		}
	}

	/**
	 * Adds downloaded files of this podcast that are missing from the parsed feed to the episode list.
	 */
	private void scanLocalFiles() {
		// Any exception is swallowed and leaves the episode list as it was; a null listFiles
		// result or a null episodes list, for example, raises NullPointerException and ends the
		// scan.
		try {
			File localFileList = null;
			int localTotalCount = 0;
			// Uses the podcast's current title, which the channel title may already have replaced
			// during parsing, so it names the same directory resolveLocalFile checks.
			localFileList = new File(AppSettings.getInstance(context).getSetting("media_dir") + this.podcast.getTitle()
					+ this.separator);
			String suffix = "";

			if (localFileList.exists()) {
				File fileNames[] = localFileList.listFiles();
				localTotalCount = fileNames.length;

				// When every file on disk was already matched by resolveLocalFile the counts agree
				// and the scan is skipped; with 5 files and 5 matches nothing runs, with 5 files
				// and 3 matches all 5 files are checked.
				if (this.localCount != localTotalCount) {
					for (int i = 0; fileNames.length > i; i++) {
						// Last four characters of the path; files ending in .tmp are skipped.
						suffix = fileNames[i].getPath().substring(("" + fileNames[i]).length() - 4,
								("" + fileNames[i]).length());
						if (!".tmp".equals(suffix)) {
							int q;
							// Linear search for a feed episode already pointing at this file;
							// resolveLocalFile marks such episodes with duration 1 and a local
							// album path.
							for (q = 0; q < this.episodes.size(); q++) {
								if (this.episodes.get(q).getDuration() == 1
										&& fileNames[i].getPath().equals(this.episodes.get(q).getAlbum())) {
									break;
								}
							}

							// q reaching the list size means no episode matched, so a local-only
							// entry is appended.
							if (this.episodes.size() == q) {
								DownloadInfo episode = new DownloadInfo();
								// Album and cover URL hold the local path and the name is the part
								// after the last slash, extension included, so
								// "/media/Show/ep1.mp3" becomes "ep1.mp3"; duration 1 marks it as
								// local like resolved feed episodes.
								String path = "" + fileNames[i];
								episode.setAlbum(path); // album
								episode.setCoverUrl(path);
								String result = path.substring(path.lastIndexOf("/") + 1,
										path.length()); // name

								episode.setDuration(1); // duration
								episode.setName(result);
								episode.setCount(this.podcast.getPosition());
								episode.setDescription(this.podcast.getTitle());
								episode.setArtist(this.emptyMessage);
								episodes.add(episode);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Points the episode at its local copy when that file has already been downloaded.
	 */
	protected DownloadInfo resolveLocalFile(DownloadInfo episode) {
		this.dotPosition = episode.getAlbum().lastIndexOf(".") + 1;
		this.extension = "." + episode.getAlbum().substring(this.dotPosition);

		targetFileName = episode.getName();
		remoteUrl = episode.getAlbum();

		// The base file name is the URL part after the last slash, "ep12.mp3" in that example.
		this.dotIndex = episode.getAlbum().lastIndexOf("/") + 1;

		baseFileName = remoteUrl.substring(this.dotIndex);
		this.dotIndex = baseFileName.lastIndexOf(".");

		// Without a dot in the base name the target name gets ".mp3"; an ".epub" extension in any
		// letter case is kept whole.
		if (this.dotIndex == -1) {
			targetFileName = episode.getName() + ".mp3";
		} else if (extension.equalsIgnoreCase(".epub")) {
			targetFileName = episode.getName() + ".epub";
		} else {
			// Keeps the dot and at most the next three characters, so "ep12.mp3" appends ".mp3",
			// "a.mpeg" appends ".mpe" and "clip.ts" appends ".ts".
			targetFileName = episode.getName() + baseFileName.substring(this.dotIndex, Math.min(this.dotIndex + 4, baseFileName.length()));
		}

		// Positions 4 and 7 name files with buildLimitedFileName, 8 and 9 with buildFileName from
		// the sort name and ".mp3", and all others with buildTruncatedName; the base name passed
		// along has every occurrence of the extension removed. A hit replaces the album with the
		// local path, sets duration 1 and counts the match in localCount, which scanLocalFiles
		// relies on.
		if (this.podcast.getPosition() == 4 || this.podcast.getPosition() == 7) {
			if (PodcastManager.getInstance()
					.fileExists(AppSettings.getInstance(this.context).getSetting("media_dir") + this.podcast.getTitle()
							+ this.separator + PodcastManager.getInstance().buildLimitedFileName(
									this.podcast.getTitle(), baseFileName.replace(this.extension, ""), targetFileName, this.extension))) {
				episode.setAlbum(AppSettings.getInstance(this.context).getSetting("media_dir") + this.podcast.getTitle()
						+ this.separator + PodcastManager.getInstance().buildLimitedFileName(this.podcast.getTitle(),
								baseFileName.replace(this.extension, ""), targetFileName, this.extension));
				episode.setDuration(1);
				localCount++;
			}
		} else if (this.podcast.getPosition() == 8 || this.podcast.getPosition() == 9) {
			// Here the local name depends only on the sort name, which the item's pubDate or
			// dc:date text sets before its end tag triggers this call.
			if (PodcastManager.getInstance()
					.fileExists(AppSettings.getInstance(this.context).getSetting("media_dir") + this.podcast.getTitle()
							+ this.separator + PodcastManager.getInstance().buildFileName(this.podcast.getTitle(),
									episode.getSortName(), ".mp3"))) {
				episode.setAlbum(AppSettings.getInstance(this.context).getSetting("media_dir") + this.podcast.getTitle()
						+ this.separator + PodcastManager.getInstance().buildFileName(this.podcast.getTitle(),
								episode.getSortName(), ".mp3"));
				episode.setDuration(1);
				localCount++;
			}
		} else {
			if (PodcastManager.getInstance()
					.fileExists(AppSettings.getInstance(this.context).getSetting("media_dir") + this.podcast.getTitle()
							+ this.separator + PodcastManager.getInstance().buildTruncatedName(this.podcast.getTitle(),
									baseFileName.replace(this.extension, ""), targetFileName, this.extension))) {
				episode.setAlbum(AppSettings.getInstance(this.context).getSetting("media_dir") + this.podcast.getTitle()
						+ this.separator + PodcastManager.getInstance().buildTruncatedName(this.podcast.getTitle(),
								baseFileName.replace(this.extension, ""), targetFileName, this.extension));
				episode.setDuration(1);
				localCount++;
			}
		}

		// Returns the same object it was given, changed in place.
		return episode;
	}

	/**
	 * Orders the shared list in place and returns it: 1 reverses feed order, 2 sorts by
	 * DownloadInfo's natural order, 3 sorts and then reverses, and other values keep feed order.
	 * Because the list itself is reordered, two calls with 1 restore the original order.
	 */
	public List<DownloadInfo> getEpisodes(int sortNum) {
		if (episodes == null) {
			return null;
		}

		if (sortNum == 1) {
			Collections.reverse(episodes);
		}

		if (sortNum == 2) {
			Collections.sort(episodes);
		}

		if (sortNum == 3) {
			Collections.sort(episodes);
			Collections.reverse(episodes);
		}

		// An empty list returns null as well, the same result as when nothing was parsed.
		if (episodes.size() == 0) {
			Logger.debug("DUER", "데이터가 없어요!!!!!!!!!!!!!!!!");
			return null;
		} else {
			// The first element after ordering is taken as the newest episode and compared with
			// the stored title.
			DownloadInfo newestDownloadInfo = episodes.get(0);

			// The lookup key is the sanitized description, which every parsed and local-only
			// episode carries as the podcast title.
			cursor = DatabaseManager.getDatabase(context).rawQuery("select podtitle, episodetitle from NEWEPISODECHEKER"
					+ " where podtitle = ?", new String[] { String.valueOf(PodcastManager.getInstance()
							.sanitizeFileName(newestDownloadInfo.getDescription())) });

			// Every stored row for the podcast is visited, and each one is compared with the
			// newest name.
			if (cursor.getCount() >= 1) {
				// title이 다를때
				while (cursor.moveToNext()) {
					dbEpisodeTitle = cursor.getString(1);

					// Only a differing non-null stored title triggers the update, so reloading an
					// unchanged feed writes nothing.
					if (dbEpisodeTitle != null && !dbEpisodeTitle.equals(newestDownloadInfo.getName())) {
						DatabaseManager.getDatabase(context).execSQL("UPDATE NEWEPISODECHEKER " + "SET episodetitle = ?"
								+ " where podtitle = ?", new Object[] {
										PodcastManager.getInstance().sanitizeFileName(newestDownloadInfo.getName()),
										PodcastManager.getInstance().sanitizeFileName(newestDownloadInfo.getDescription()) });
					}
				}
			} else {
				// The first row for a podcast stores the name of the newest episode.
				if (newestDownloadInfo.getName() != null) {
					// The first row is keyed by the podcast's current title, sanitized the same
					// way as the lookup key.
					contentValues = new ContentValues();

					contentValues.put("podtitle",
							PodcastManager.getInstance().sanitizeFileName(this.podcast.getTitle()));
					contentValues.put("episodetitle",
							PodcastManager.getInstance().sanitizeFileName(newestDownloadInfo.getName()));

					DatabaseManager.getDatabase(context).insert("NEWEPISODECHEKER", null, contentValues);
				}
			}
		}

		return episodes;
	}

	/**
	 * Downloads the feed into saveDir. Preview types stop after about 40000 bytes; a large feed of a
	 * full type switches the podcast to its preview type and downloads again.
	 */
	public void download() {
		// Any exception from the transfer is caught below and turns online off; the parse variant
		// that called this method still goes on to read whichever feed file already exists.
		try {
			// 네트워크 연결
			connection = feedUrl.openConnection();
			connection.connect();
			// 자바 IO로 파일을 읽어 오기 위해 inputstream을 select
			inputStream = new BufferedInputStream(feedUrl.openStream());

			// 로컬 디렉토리에 파일 생성을 위한 ouputstream을 control
			outputStream = new FileOutputStream(this.saveDir + fileName + "_x");
			Logger.debug("DUER", "다운로드르르 시작합니까..파일" + this.saveDir + fileName);
			// Reads in 1024-byte chunks; count totals the bytes written and is a long, so very
			// large feeds cannot overflow it.
			byte[] b = new byte[1024];
			long count = 0;

			while (((bytesRead = inputStream.read(b)) != -1)) {
				count += bytesRead;

				outputStream.write(b, 0, bytesRead);

				// Positions 4, 7, 9 and 11 without includeAll stop once the total passes 40000
				// bytes; with full 1024-byte reads that happens after the 40th chunk, at 40960
				// bytes, so the saved copy ends wherever that chunk ended and the parse variant's
				// catch ends parsing with the items read before the cut.
				if (count > 40000 && (this.podcast.getPosition() == 4 || this.podcast.getPosition() == 7
						|| this.podcast.getPosition() == 9 || this.podcast.getPosition() == 11) && !this.includeAll) {
					break;
				}

				// Clearing Mp3List.isLoading cancels the transfer after the current chunk; what
				// was written so far is still renamed into place.
				if (Mp3List.isLoading == false)
					break;
			}
			// Flushed before the temporary file's length is read for the rename decision.
			outputStream.flush();
			File renameFile = new File(this.saveDir + fileName + "_x");
			Logger.debug("DUER", " 파일크기 " + renameFile.length());
			if (renameFile.length() > 0) {
				Logger.debug("DUER", " 파일크기 이름변경");
				renameFile.renameTo(new File(this.saveDir + fileName));
			}

			// A full-type feed over 40000 bytes, unless bitrate is 1, is switched to its preview
			// type: 0 and 2 become 4, 6 becomes 7, 8 becomes 9 and 10 becomes 11. The new type is
			// stored in RSSLIST under the original title and set on the podcast before downloading
			// again, this time with the cutoff; since no preview type is in the upgrade set, this
			// recursion happens at most once.
			int vType = this.podcast.getPosition();
			if (count > 40000 && this.podcast.getBitrate() != 1 && (vType == 0 || vType == 2 || vType == 6 || vType == 8 || vType == 10)) {
				
				if (vType == 0 || vType == 2) {
					vType = 4;
				} else if (vType == 6) {
					vType = 7;
				} else if (vType == 8) {
					vType = 9;
				} else if (vType == 10) {
					vType = 11;
				}
				// db번호업데이트
				DatabaseManager.getDatabase(this.context).execSQL("UPDATE RSSLIST SET videotype = ?"
						+ " where rsstitle = ?", new Object[] { String.valueOf(vType), this.podcastTitle });
				this.podcast.setPosition(vType);
				download();
			}
		} catch (Exception e) {
			this.online = false;
		} finally {
			// Runs whether the transfer succeeded or not; an IOException from close is only
			// printed.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles every position outside 6 to 11 and takes each episode's media URL from the enclosure
	 * url attribute, with media:content and then guid text used only while the album is still
	 * empty.
	 */
	public void parseFeedFull(final String feedURL) {
		try {
			// YouTube titles stop MusicService and return before any parsing; the finally block
			// still runs, but scanLocalFiles is skipped and episodes stays null.
			if (podcastTitle.indexOf("YouTube:") != -1) {
				context.stopService(new Intent(context, MusicService.class));
				return;
			}

			if (this.includeAll) {
				fileName = this.podcastTitle + "_all.xml";
			} else {
				fileName = this.podcastTitle + ".xml";
			}

			// Offline loads skip the transfer and parse the copy saved by an earlier load.
			if (this.online) {
				Logger.debug("DUER", "internetYN에서 사용하려는  URL " + feedURL);
				feedUrl = new URL(feedURL);
				download();
			}

			// A cancelled load returns without parsing and leaves episodes null.
			if (Mp3List.isLoading) {
				localFile = new File(this.saveDir + fileName);

				if (localFile.exists()) {
					InputStream stream = new FileInputStream(localFile);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					final XmlPullParser parser = factory.newPullParser();
					// A null encoding tells the parser to detect the encoding from the stream.
					parser.setInput(stream, null);

					int eventType = parser.getEventType();

					// Each flag is set by a start tag and cleared when a TEXT event consumes it,
					// so that text is read as the tag's content; the parser also reports text
					// between tags as TEXT events.
					boolean inChannel = false;
					boolean inImage = false;
					boolean inCategory = false;
					boolean inItem = false;
					boolean inTitle = false;
					boolean inGuid = false;
					boolean inMedia = false;
					boolean inEnclosure = false;
					boolean inDate = false;
					boolean inSummary = false;
					boolean inDuration = false;
					boolean inPubDate = false;

					// Replaced on every parse, so items from an earlier parse are dropped.
					episodes = new ArrayList<DownloadInfo>();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Cancellation is checked before each event; items already completed stay
						// in the list, and the local scan still runs after the loop.
						if (Mp3List.isLoading == false) {
							Logger.debug("DUER", "BKKREAK");
							break;
						}

						String name;
						switch (eventType) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							// The channel flag ends at the first title text seen inside the
							// channel, so later title texts go only to items.
							if (name.compareTo("channel") == 0) {
								inChannel = true;
							} else if (name.compareTo("itunes:image") == 0) {
								imageUrl = parser.getAttributeValue(null, "href");
								inImage = true;
							} else if (name.compareTo("itunes:category") == 0) {
								if (category == null || category.equals("")) {
									category = parser.getAttributeValue(null, "text");
								}
								inCategory = true;
							} else if (name.compareTo("item") == 0) {
								// A fresh object per item; fields the item does not supply keep
								// DownloadInfo's defaults.
								currentEpisode = new DownloadInfo();
								inItem = true;
							} else if (name.compareTo("title") == 0) {
								inTitle = true;
							} else if (name.compareTo("guid") == 0) {
								inGuid = true;
							} else if (name.compareTo("itunes:summary") == 0) {
								inSummary = true;
							} else if (name.compareTo("enclosure") == 0) {
								enclosureUrl = parser.getAttributeValue(null, "url");
								if (enclosureUrl.indexOf("?") != -1) {
									enclosureUrl = enclosureUrl.substring(0, enclosureUrl.lastIndexOf("?"));
								}

								// replaceAll takes a regex, so the dot matches any character; the
								// effect is dropping one space, newline or tab right after an mp3
								// or mp4 suffix, as "ep.mp3 " becomes "ep.mp3".
								enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3")
										.replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
								enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4")
										.replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
								// SoundCloud enclosure URLs are switched from https to http.
								if (enclosureUrl.indexOf("https://soundcloud") != -1) {
									enclosureUrl = enclosureUrl.replaceAll("https://", "http://");
								}

								// Album and cover URL both start as the remote media URL;
								// resolveLocalFile may later swap the album for a local path.
								currentEpisode.setAlbum(enclosureUrl);
								currentEpisode.setCoverUrl(enclosureUrl);
								inEnclosure = true;
							} else if (name.compareTo("itunes:duration") == 0) {
								inDuration = true;
							} else if (name.compareTo("pubDate") == 0) {
								inPubDate = true;
							} else if (name.compareTo("media:content") == 0) {
								// media:content fills the album only when no enclosure has set it
								// yet.
								if (currentEpisode.getAlbum().equals("")) {
									currentEpisode.setAlbum(parser.getAttributeValue(null, "url"));
								}
								inMedia = true;
							} else if (name.compareTo("dc:date") == 0) {
								inDate = true;
							}
							break;
						case XmlPullParser.END_TAG:
							// Order matters here. resolveLocalFile reads album and name first, and
							// description must hold the podcast title before getPlayedPercent
							// reads it.
							if (parser.getName().compareTo("item") == 0) {
								currentEpisode = resolveLocalFile(currentEpisode);
								currentEpisode.setCount(podcast.getPosition());
								currentEpisode.setDescription(podcast.getTitle());
								currentEpisode.setExtra(podcast.getArtPath());
								currentEpisode.setProgressText(PodcastManager.getInstance().getPlayedPercent(
										DatabaseManager.getDatabase(context), currentEpisode.getDescription(),
										currentEpisode.getName(), currentEpisode.getGenre(),
										currentEpisode.getFlag()));
								episodes.add(currentEpisode);
							}
							break;
						case XmlPullParser.TEXT:
							parser.getName();

							if (inChannel) {
								if (inTitle) {
									podcast.setTitle(
											PodcastManager.getInstance().sanitizeFileName(parser.getText()));
									
									// Only the channel title updates the podcast; image and
									// category text just clear their flags, since their values
									// were read from attributes at the start tag.
									inChannel = false;
								} else if (inImage) {
									inImage = false;
								} else if (inCategory) {
									inCategory = false;
								}
							}

							if (inItem) {
								if (inTitle) {
									currentEpisode.setName(
											PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									// The play-timer row is keyed by the original podcastTitle and
									// the sanitized episode name. An existing row supplies the
									// resume position and play flag, with a null flag becoming
									// "N"; a missing row is inserted with timer 0 and flag "N", so
									// the next load finds it.
									cursor = DatabaseManager.getDatabase(context)
											.rawQuery("select timer ,playflag from TIMER " + "where podtitle = ?"
													+ " and filetitle = ?", new String[] { podcastTitle,
															String.valueOf(currentEpisode.getName()) });

									if (cursor.getCount() >= 1) {
										cursor.moveToNext();

										currentEpisode.setPosition(cursor.getInt(0));

										if (cursor.getString(1) == null) {
											currentEpisode.setFlag("N");
										} else {
											currentEpisode.setFlag(cursor.getString(1));
										}

									} else {
										contentValues = new ContentValues();

										contentValues.put("podtitle", podcastTitle);
										contentValues.put("filetitle", currentEpisode.getName());
										contentValues.put("TIMER", 0);
										contentValues.put("playflag", "N");

										DatabaseManager.getDatabase(context).insert("TIMER", null, contentValues);

										currentEpisode.setPosition(0);
									}

									if (cursor != null) {
										cursor.close();
									}

									inTitle = false;

								} else if (inSummary) {
									// Summary text is stored as both artist and filePath.
									currentEpisode.setArtist(parser.getText());
									currentEpisode.setFilePath(parser.getText());

									if (currentEpisode.getArtist() != null
											&& !"".equals(currentEpisode.getArtist())) {
										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTP_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}

										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTPS_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}
									}

									inSummary = false;

								} else if (inEnclosure) {
									// The enclosure URL came from attributes, so its text only
									// clears the flag.
									inEnclosure = false;

								} else if (inGuid) {

									// guid text supplies the media URL only when neither enclosure
									// nor media:content set one, with the same query and
									// whitespace cleanup.
									if (currentEpisode.getAlbum() == null || currentEpisode.getAlbum().equals("")) {
										enclosureUrl = parser.getText();
										if (enclosureUrl.indexOf("?") != -1) {
											enclosureUrl = enclosureUrl.substring(0, enclosureUrl.lastIndexOf("?"));
										}

										enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3")
												.replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
										enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4")
												.replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
										if (enclosureUrl.indexOf("https://soundcloud") != -1) {
											enclosureUrl.replaceAll("https://", "http://");
										}

										currentEpisode.setAlbum(enclosureUrl);
										currentEpisode.setCoverUrl(enclosureUrl);
									}

									inGuid = false;

								} else if (inDuration) {
									// itunes:duration text is kept as genre and later passed to
									// getPlayedPercent.
									currentEpisode.setGenre(parser.getText());
									inDuration = false;
								} else if (inPubDate) {
									// pubDate is formatted with the constructor's locale into
									// sortName; dc:date stores its raw text there instead, and
									// whichever comes later in the item wins.
									currentEpisode.setSortName(PodcastManager.getInstance()
											.formatPubDate(parser.getText(), locale));
									inPubDate = false;
								} else if (inMedia) {
									inMedia = false;
								} else if (inDate) {
									currentEpisode.setSortName(parser.getText());
									inDate = false;
								}
							}

							break;
						}
						eventType = parser.next();
					}
				} else {
					return;
				}
			} else {
				return;
			}
		} catch (Exception e) {
		} finally {
			// Closes the shared cursor and any streams download left open; failures while closing
			// are ignored.
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (outputStream != null) {
					inputStream.close();
				}

			} catch (IOException e) {
			}
		}

		// Runs after a completed, cancelled or failed parse, but not after the early returns
		// above.
		scanLocalFiles();
	}

	/**
	 * 6번 7번
	 */
	public void parseFeedNoImage(final String feedURL) {
		try {
			// Same YouTube, file-name, download and cancellation steps as parseFeedFull; only the
			// tag handling differs.
			if (podcastTitle.indexOf("YouTube:") != -1) {
				context.stopService(new Intent(context, MusicService.class));
				return;
			}

			if (this.includeAll) {
				fileName = this.podcastTitle + "_all.xml";
			} else {
				fileName = this.podcastTitle + ".xml";
			}

			if (this.online) {
				feedUrl = new URL(feedURL);
				download();
			}

			if (Mp3List.isLoading) {
				localFile = new File(this.saveDir + fileName);

				if (localFile.exists()) {
					InputStream stream = new FileInputStream(localFile);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					final XmlPullParser parser = factory.newPullParser();
					parser.setInput(stream, null);

					int eventType = parser.getEventType();

					boolean inChannel = false;
					boolean inImage = false;
					boolean inCategory = false;
					boolean inItem = false;
					boolean inTitle = false;
					boolean inMedia = false;
					boolean inGuid = false;
					boolean inDate = false;
					boolean inSummary = false;
					boolean inDuration = false;
					boolean inPubDate = false;

					episodes = new ArrayList<DownloadInfo>();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (Mp3List.isLoading == false) {
							Logger.debug("DUER", "BKKREAK");
							break;
						}

						String name;
						switch (eventType) {
						// There is no enclosure case here: the media URL comes from media:content
						// while the album is empty and from guid text, which wins whenever the
						// item has a guid.
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if (name.compareTo("channel") == 0) {
								inChannel = true;
							} else if (name.compareTo("itunes:image") == 0) {
								imageUrl = parser.getAttributeValue(null, "href");
								inImage = true;
							} else if (name.compareTo("itunes:category") == 0) {
								if (category == null || category.equals("")) {
									category = parser.getAttributeValue(null, "text");
								}
								inCategory = true;
							} else if (name.compareTo("item") == 0) {
								currentEpisode = new DownloadInfo();
								inItem = true;
							} else if (name.compareTo("title") == 0) {
								inTitle = true;
							} else if (name.compareTo("itunes:summary") == 0) {
								inSummary = true;
							} else if (name.compareTo("guid") == 0) {
								inGuid = true;
							} else if (name.compareTo("itunes:duration") == 0) {
								inDuration = true;
							} else if (name.compareTo("pubDate") == 0) {
								inPubDate = true;
							} else if (name.compareTo("media:content") == 0) {
								if (currentEpisode.getAlbum().equals("")) {
									currentEpisode.setAlbum(parser.getAttributeValue(null, "url"));
								}
								inMedia = true;
							} else if (name.compareTo("dc:date") == 0) {
								inDate = true;
							}
							break;
						case XmlPullParser.END_TAG:
							if (parser.getName().compareTo("item") == 0) {
								// Same closing steps as parseFeedFull; position 6 reaches the
								// buildTruncatedName branch of resolveLocalFile and position 7 the
								// buildLimitedFileName branch.
								currentEpisode = resolveLocalFile(currentEpisode);
								currentEpisode.setCount(podcast.getPosition());
								currentEpisode.setDescription(podcast.getTitle());
								currentEpisode.setExtra(podcast.getArtPath());
								currentEpisode.setProgressText(PodcastManager.getInstance().getPlayedPercent(
										DatabaseManager.getDatabase(context), currentEpisode.getDescription(),
										currentEpisode.getName(), currentEpisode.getGenre(),
										currentEpisode.getFlag()));
								episodes.add(currentEpisode);
							}
							break;
						case XmlPullParser.TEXT:
							parser.getName();

							if (inChannel) {
								if (inTitle) {
									podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									inChannel = false;
								} else if (inImage) {
									inImage = false;
								} else if (inCategory) {
									inCategory = false;
								}
							}

							if (inItem) {
								if (inTitle) {
									currentEpisode.setName(
											PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									// Same TIMER lookup-or-insert as in parseFeedFull.
									cursor = DatabaseManager.getDatabase(context)
											.rawQuery("select timer ,playflag from TIMER where podtitle = ?"
													+ " and filetitle = ?", new String[] { podcastTitle,
															String.valueOf(currentEpisode.getName()) });

									if (cursor.getCount() >= 1) {
										cursor.moveToNext();

										currentEpisode.setPosition(cursor.getInt(0));

										if (cursor.getString(1) == null) {
											currentEpisode.setFlag("N");
										} else {
											currentEpisode.setFlag(cursor.getString(1));
										}

									} else {
										contentValues = new ContentValues();

										contentValues.put("podtitle", podcastTitle);
										contentValues.put("filetitle", currentEpisode.getName());
										contentValues.put("TIMER", 0);
										contentValues.put("playflag", "N");

										DatabaseManager.getDatabase(context).insert("TIMER", null, contentValues);

										currentEpisode.setPosition(0);
									}

									if (cursor != null) {
										cursor.close();
									}

									inTitle = false;

								} else if (inSummary) {

									currentEpisode.setArtist(parser.getText());
									currentEpisode.setFilePath(parser.getText());

									if (currentEpisode.getArtist() != null
											&& !"".equals(currentEpisode.getArtist())) {
										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTP_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}

										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTPS_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}
									}

									inSummary = false;

								} else if (inGuid) {
									// Unlike parseFeedFull, guid text replaces the album without
									// checking it first, after the same query and whitespace
									// cleanup.
									enclosureUrl = parser.getText();
									if (enclosureUrl.indexOf("?") != -1) {
										enclosureUrl = enclosureUrl.substring(0, enclosureUrl.lastIndexOf("?"));
									}

									enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3")
											.replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
									enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4")
											.replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
									if (enclosureUrl.indexOf("https://soundcloud") != -1) {
										enclosureUrl.replaceAll("https://", "http://");
									}

									currentEpisode.setAlbum(enclosureUrl);
									currentEpisode.setCoverUrl(enclosureUrl);

									inGuid = false;

								} else if (inDuration) {
									currentEpisode.setGenre(parser.getText());

									inDuration = false;

								} else if (inPubDate) {
									currentEpisode.setSortName(PodcastManager.getInstance()
											.formatPubDate(parser.getText(), locale));

									inPubDate = false;
								} else if (inMedia) {
									inMedia = false;
								} else if (inDate) {
									currentEpisode.setSortName(parser.getText());
									inDate = false;
								}
							}

							break;
						}
						eventType = parser.next();
					}
				} else {
					return;
				}
			} else {
				return;
			}
		} catch (Exception e) {
		} finally {
			// Same cleanup as parseFeedFull; close failures are ignored.
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (outputStream != null) {
					inputStream.close();
				}

			} catch (IOException e) {
			}
		}

		// Local-only files are added here too, after any parse that got past the early returns.
		scanLocalFiles();
	}

	/**
	 * 8번 ,9번
	 */
	public void parseFeedDescription(final String feedURL) {
		try {
			// Follows parseFeedFull's steps; it differs in keeping enclosure query strings and in
			// tracking description tags without storing their text.
			if (podcastTitle.indexOf("YouTube:") != -1) {
				context.stopService(new Intent(context, MusicService.class));
				return;
			}

			if (this.includeAll) {
				fileName = this.podcastTitle + "_all.xml";
			} else {
				fileName = this.podcastTitle + ".xml";
			}

			if (this.online) {

				feedUrl = new URL(feedURL);
				download();
			}

			if (Mp3List.isLoading) {
				localFile = new File(this.saveDir + fileName);

				if (localFile.exists()) {
					InputStream stream = new FileInputStream(localFile);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					final XmlPullParser parser = factory.newPullParser();
					parser.setInput(stream, null);

					int eventType = parser.getEventType();

					boolean inChannel = false;
					boolean inImage = false;
					boolean inCategory = false;
					boolean inItem = false;
					boolean inTitle = false;
					boolean inEnclosure = false;
					boolean inMedia = false;
					boolean inDate = false;
					boolean inSummary = false;
					boolean inDuration = false;
					boolean inPubDate = false;
					boolean inDescription = false;

					episodes = new ArrayList<DownloadInfo>();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (Mp3List.isLoading == false) {
							Logger.debug("DUER", "BKKREAK");
							break;
						}

						String name;
						switch (eventType) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if (name.compareTo("channel") == 0) {
								inChannel = true;
							} else if (name.compareTo("itunes:image") == 0) {
								imageUrl = parser.getAttributeValue(null, "href");
								inImage = true;
							} else if (name.compareTo("itunes:category") == 0) {
								if (category == null || category.equals("")) {
									category = parser.getAttributeValue(null, "text");
								}
								inCategory = true;
							} else if (name.compareTo("item") == 0) {
								currentEpisode = new DownloadInfo();
								inItem = true;
							} else if (name.compareTo("title") == 0) {
								inTitle = true;
							} else if (name.compareTo("itunes:summary") == 0) {
								inSummary = true;
							} else if (name.compareTo("enclosure") == 0) {
								// The enclosure URL keeps any query string here, which does not
								// affect naming: positions 8 and 9 build the local file name from
								// the sort name and ".mp3" alone.
								enclosureUrl = parser.getAttributeValue(null, "url");

								enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3")
										.replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
								enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4")
										.replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
								if (enclosureUrl.indexOf("https://soundcloud") != -1) {
									enclosureUrl.replaceAll("https://", "http://");
								}
								currentEpisode.setAlbum(enclosureUrl);
								currentEpisode.setCoverUrl(enclosureUrl);
								inEnclosure = true;
							} else if (name.compareTo("itunes:duration") == 0) {
								inDuration = true;
							} else if (name.compareTo("pubDate") == 0) {
								inPubDate = true;
							} else if (name.compareTo("media:content") == 0) {
								// media:content fills the album only when no enclosure set it.
								if (currentEpisode.getAlbum().equals("")) {
									currentEpisode.setAlbum(parser.getAttributeValue(null, "url"));
								}
								inMedia = true;
							} else if (name.compareTo("dc:date") == 0) {
								inDate = true;
							} else if (name.compareTo("description") == 0) {
								// The description flag is only cleared by its text; the text
								// itself is not stored.
								inDescription = true;
							}
							break;
						case XmlPullParser.END_TAG:
							if (parser.getName().compareTo("item") == 0) {
								// Positions 8 and 9 take the sort-name branch of resolveLocalFile,
								// so pubDate or dc:date decides whether a downloaded file is
								// found.
								currentEpisode = resolveLocalFile(currentEpisode);
								currentEpisode.setCount(podcast.getPosition());
								currentEpisode.setDescription(podcast.getTitle());
								currentEpisode.setExtra(podcast.getArtPath());
								currentEpisode.setProgressText(PodcastManager.getInstance().getPlayedPercent(
										DatabaseManager.getDatabase(context), currentEpisode.getDescription(),
										currentEpisode.getName(), currentEpisode.getGenre(),
										currentEpisode.getFlag()));
								episodes.add(currentEpisode);
							}
							break;
						case XmlPullParser.TEXT:
							parser.getName();

							if (inChannel) {
								if (inTitle) {
									podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									inChannel = false;
								} else if (inImage) {
									inImage = false;
								} else if (inCategory) {
									inCategory = false;
								}
							}

							if (inItem) {
								if (inTitle) {
									currentEpisode.setName(
											PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									// Same TIMER lookup-or-insert as in parseFeedFull.
									cursor = DatabaseManager.getDatabase(context)
											.rawQuery("select timer ,playflag from TIMER where podtitle = ?"
													+ " and filetitle = ?", new String[] { podcastTitle,
															String.valueOf(currentEpisode.getName()) });

									if (cursor.getCount() >= 1) {
										cursor.moveToNext();

										currentEpisode.setPosition(cursor.getInt(0));

										if (cursor.getString(1) == null) {
											currentEpisode.setFlag("N");
										} else {
											currentEpisode.setFlag(cursor.getString(1));
										}

									} else {
										contentValues = new ContentValues();

										contentValues.put("podtitle", podcastTitle);
										contentValues.put("filetitle", currentEpisode.getName());
										contentValues.put("TIMER", 0);
										contentValues.put("playflag", "N");

										DatabaseManager.getDatabase(context).insert("TIMER", null, contentValues);

										currentEpisode.setPosition(0);
									}

									if (cursor != null) {
										cursor.close();
									}

									inTitle = false;

								} else if (inSummary) {

									currentEpisode.setArtist(parser.getText());
									currentEpisode.setFilePath(parser.getText());

									if (currentEpisode.getArtist() != null
											&& !"".equals(currentEpisode.getArtist())) {
										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTP_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}

										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTPS_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}
									}
									inSummary = false;
								} else if (inEnclosure) {
									inEnclosure = false;
								} else if (inDuration) {
									currentEpisode.setGenre(parser.getText());

									inDuration = false;

								} else if (inPubDate) {
									// The formatted pubDate becomes the sort name that
									// resolveLocalFile uses for the local file name of this
									// variant.
									currentEpisode.setSortName(PodcastManager.getInstance()
											.formatPubDate(parser.getText(), locale));

									inPubDate = false;
								} else if (inMedia) {
									inMedia = false;
								} else if (inDate) {
									currentEpisode.setSortName(parser.getText());
									inDate = false;
								} else if (inDescription) {
									inDescription = false;
								}
							}

							break;
						}
						eventType = parser.next();
					}
				} else {
					return;
				}
			} else {
				return;
			}
		} catch (Exception e) {
		} finally {
			// Same cleanup as the other variants; close failures are ignored.
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (outputStream != null) {
					inputStream.close();
				}

			} catch (IOException e) {
			}
		}

		// Adds files on disk that no feed item matched.
		scanLocalFiles();
	}

	/**
	 * 10번 , 11번
	 */
	public void parseFeedLinks(final String feedURL) {
		try {
			// Follows parseFeedFull's steps, but the media URL comes from each item's link text,
			// with no enclosure, guid or media:content handling.
			if (podcastTitle.indexOf("YouTube:") != -1) {
				context.stopService(new Intent(context, MusicService.class));
				return;
			}

			if (this.includeAll) {
				fileName = this.podcastTitle + "_all.xml";
			} else {
				fileName = this.podcastTitle + ".xml";
			}

			if (this.online) {
				feedUrl = new URL(feedURL);
				download();
			}

			if (Mp3List.isLoading) {
				localFile = new File(this.saveDir + fileName);

				if (localFile.exists()) {
					InputStream stream = new FileInputStream(localFile);

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					final XmlPullParser parser = factory.newPullParser();
					parser.setInput(stream, null);

					int eventType = parser.getEventType();

					boolean inChannel = false;
					boolean inImage = false;
					boolean inCategory = false;
					boolean inItem = false;
					boolean inTitle = false;
					boolean inSummary = false;
					boolean inLink = false;
					boolean inDuration = false;
					boolean inPubDate = false;
					boolean inDate = false;
					boolean inDescription = false;

					episodes = new ArrayList<DownloadInfo>();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (Mp3List.isLoading == false) {
							Logger.debug("DUER", "BKKREAK");
							break;
						}

						String name;
						switch (eventType) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if (name.compareTo("channel") == 0) {
								inChannel = true;
							} else if (name.compareTo("itunes:image") == 0) {
								imageUrl = parser.getAttributeValue(null, "href");
								inImage = true;
							} else if (name.compareTo("itunes:category") == 0) {
								if (category == null || category.equals("")) {
									category = parser.getAttributeValue(null, "text");
								}
								inCategory = true;
							} else if (name.compareTo("item") == 0) {
								currentEpisode = new DownloadInfo();
								inItem = true;
							} else if (name.compareTo("title") == 0) {
								inTitle = true;
							} else if (name.compareTo("itunes:summary") == 0) {
								inSummary = true;
							} else if (name.compareTo("link") == 0) {
								inLink = true;
							} else if (name.compareTo("itunes:duration") == 0) {
								inDuration = true;
							} else if (name.compareTo("pubDate") == 0) {
								inPubDate = true;
							} else if (name.compareTo("dc:date") == 0) {
								inDate = true;
							} else if (name.compareTo("description") == 0) {
								inDescription = true;
							}
							break;
						case XmlPullParser.END_TAG:
							if (parser.getName().compareTo("item") == 0) {
								// Here the art path is set after getPlayedPercent, which receives
								// description, name, genre and flag as arguments, so the order of
								// those two steps does not change the result.
								currentEpisode = resolveLocalFile(currentEpisode);
								currentEpisode.setCount(podcast.getPosition());
								currentEpisode.setDescription(podcast.getTitle());
								currentEpisode.setProgressText(PodcastManager.getInstance().getPlayedPercent(
										DatabaseManager.getDatabase(context), currentEpisode.getDescription(),
										currentEpisode.getName(), currentEpisode.getGenre(),
										currentEpisode.getFlag()));
								currentEpisode.setExtra(podcast.getArtPath());
								episodes.add(currentEpisode);
							}
							break;
						case XmlPullParser.TEXT:
							parser.getName();

							if (inChannel) {
								if (inTitle) {
									podcast.setTitle(PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									inChannel = false;
								} else if (inImage) {
									inImage = false;
								} else if (inCategory) {
									inCategory = false;
								}
							}

							if (inItem) {
								if (inTitle) {
									currentEpisode.setName(
											PodcastManager.getInstance().sanitizeFileName(parser.getText()));

									// Same TIMER lookup-or-insert as in parseFeedFull.
									cursor = DatabaseManager.getDatabase(context)
											.rawQuery("select timer ,playflag from TIMER where podtitle = ?"
													+ " and filetitle = ?", new String[] { podcastTitle,
															String.valueOf(currentEpisode.getName()) });

									if (cursor.getCount() >= 1) {
										cursor.moveToNext();

										currentEpisode.setPosition(cursor.getInt(0));

										if (cursor.getString(1) == null) {
											currentEpisode.setFlag("N");
										} else {
											currentEpisode.setFlag(cursor.getString(1));
										}

									} else {
										contentValues = new ContentValues();

										contentValues.put("podtitle", podcastTitle);
										contentValues.put("filetitle", currentEpisode.getName());
										contentValues.put("TIMER", 0);
										contentValues.put("playflag", "N");

										DatabaseManager.getDatabase(context).insert("TIMER", null, contentValues);

										currentEpisode.setPosition(0);
									}

									if (cursor != null) {
										cursor.close();
									}

									inTitle = false;

								} else if (inSummary) {
									currentEpisode.setArtist(parser.getText());
									currentEpisode.setFilePath(parser.getText());

									if (currentEpisode.getArtist() != null
											&& !"".equals(currentEpisode.getArtist())) {
										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTP_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}

										schemeIndex = currentEpisode.getArtist().lastIndexOf(HTTPS_PREFIX);
										if (schemeIndex != -1) {
											currentEpisode.setPath(
													currentEpisode.getArtist().substring(schemeIndex));
										}
									}
									inSummary = false;

								} else if (inLink) {

									// Link text becomes album and cover URL without query
									// stripping; positions 10 and 11 then go through the
									// buildTruncatedName branch of resolveLocalFile.
									enclosureUrl = parser.getText();

									enclosureUrl = enclosureUrl.replaceAll(".mp3 ", ".mp3")
											.replaceAll(".mp3\n", ".mp3").replaceAll(".mp3\t", ".mp3");
									enclosureUrl = enclosureUrl.replaceAll(".mp4 ", ".mp4")
											.replaceAll(".mp4\n", ".mp4").replaceAll(".mp4\t", ".mp4");
									if (enclosureUrl.indexOf("https://soundcloud") != -1) {
										enclosureUrl.replaceAll("https://", "http://");
									}

									currentEpisode.setAlbum(enclosureUrl);
									currentEpisode.setCoverUrl(enclosureUrl);

									inLink = false;

								} else if (inDuration) {
									currentEpisode.setGenre(parser.getText());
									inDuration = false;
								} else if (inPubDate) {
									currentEpisode.setSortName(PodcastManager.getInstance()
											.formatPubDate(parser.getText(), locale));
									inPubDate = false;
								} else if (inDate) {
									currentEpisode.setSortName(parser.getText());
									inDate = false;
								} else if (inDescription) {
									inDescription = false;
								}
							}
							break;
						}
						eventType = parser.next();
					}
				} else {
					return;
				}
			} else {
				return;
			}
		} catch (Exception e) {
		} finally {
			try {
				// Same cleanup as the other variants; close failures are ignored.
				if (cursor != null) {
					cursor.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (outputStream != null) {
					inputStream.close();
				}

			} catch (IOException e) {
			}
		}

		// Adds files on disk that no feed item matched, as the other variants do.
		this.scanLocalFiles();
	}
}
