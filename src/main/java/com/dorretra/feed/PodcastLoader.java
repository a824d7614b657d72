/*
 * Loads a podcast or video feed from a file in the app's setup directory, optionally downloading
 * it there first, and parses it into DownloadInfo items during construction. The file name comes
 * from the source title and must resolve inside that directory. The file is copied line by line to
 * a sibling file with a "2" suffix, which adds opening wrapper tags and trims an openSearch
 * prefix; the pull parser reads that copy. The source's position picks one of three element
 * layouts: 2 for item/link/author, 5 for entry/link href/content, and any other value for
 * item/guid/subtitle.
 */
package com.dorretra.feed;

import android.content.Context;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastLoader {

	private URL url;

	private DownloadInfo currentItem = null;
	private List<DownloadInfo> items = null;

	/**
	 * download assigns inputStream and outputStream, and parseFeed's finally closes them once
	 * parsing ends.
	 */
	private int readCount;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private URLConnection connection = null;

	/**
	 * Paths are built by plain concatenation, dataDir + fileName, so dataDir acts as a string
	 * prefix rather than a joined directory.
	 */
	private String dataDir = "";
	private String fileName = "";
	/**
	 * Set by the constructor and cleared by download when the transfer fails.
	 */
	private boolean online = false;
	private MediaInfo source = null;
	private File tempFile = null;

	/**
	 * Parsing runs right here. With online true the feed is downloaded first; otherwise the copy
	 * already stored under dataDir is parsed.
	 */
	public PodcastLoader(String urlString, Context context, boolean online, MediaInfo source) {
		// dataDir and source must be set before parseFeed, which builds the file path from both.
		this.online = online;
		dataDir = AppSettings.getInstance(context).getSetupDirPath();
		this.source = source;
		parseFeed(urlString);
	}

	/**
	 * Returns the parsed items, reversed in place when order is 1
	 * @param order : 1 to reverse the list
	 */
	public List<DownloadInfo> getItems(int order) {

		// Returns null when parseFeed failed before creating the list, for example on a rejected
		// file name or a missing file. Reversal mutates the stored list, so two calls with 1
		// restore the parsed order.
		if (items == null) {
			return null;
		}else{			
			if (order == 1){
                Collections.reverse(items);
            }			
		}

		return items;
	}

	/* Download the feed file to the data directory */
	public void download() {

		OutputStream output = null;

		try {

			// The connection is only connected; the bytes come from url.openStream(), which opens
			// its own stream.
			connection = url.openConnection();
			connection.connect();
			inputStream = new BufferedInputStream(url.openStream());
			// Overwrites any earlier copy at dataDir + fileName, so a successful download replaces
			// the stored feed.
			output = new FileOutputStream(dataDir + fileName);
			outputStream = output;
			long total = 0;

			// Copies in chunks of up to 1024 bytes. read returns -1 at the end of the stream, and
			// only readCount bytes of each chunk are written.
			byte data[] = new byte[1024];

			while ((readCount = inputStream.read(data)) != -1) {

				total += readCount;
				output.write(data, 0, readCount);

			}

			output.flush();

		} catch (Exception e) {

			// Clearing online does not stop parseFeed; it goes on to read whatever file already
			// sits at dataDir + fileName.
			online = false;
			e.printStackTrace();

		} finally {

			try {
				if (output != null) {
					output.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/* Check that dir + name resolves to a file below dir */
	private static boolean isInsideDir(String dir, String name) throws IOException {
		// The base is the canonical parent of dir + "_". With a trailing separator this is dataDir
		// itself; without one it is the folder holding the prefix. For dir "/d/app/", the base is
		// "/d/app", and name "../x.xml" resolves to "/d/x.xml" and is rejected.
		File base = new File(dir + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
		File target = new File(dir + name).getAbsoluteFile().getCanonicalFile();
		String basePath = base.getPath();
		// Appending the separator stops a sibling such as "/d/app2/f" from passing the prefix test
		// against "/d/app".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getPath().startsWith(basePath);
	}

	/* Retrieve meta info for each podcast item */
	public void parseFeed(String urlString) {

		XmlPullParserFactory factory;

		try {

			PodcastManager pManager = PodcastManager.getInstance();
			// Positions 2 and 5 use the sanitized title for the file name. Other positions use the
			// raw title, which the directory check below still guards.
			String tmpSourceTitle = pManager.sanitizeFileName(source.getTitle());

			if(source.getPosition() == 2 || source.getPosition() == 5){
				fileName = tmpSourceTitle + ".xml";
			} else {
				fileName = source.getTitle() + ".xml";
			}

			// A name that escapes dataDir aborts the whole parse through the outer catch, leaving
			// items null.
			if (!isInsideDir(dataDir, fileName)) {
				throw new IOException("Invalid feed file name: " + fileName);
			}

			// If the download fails, parsing still goes on with any file already stored. If there
			// is none, opening it throws and items stays null.
			if (online == true) {
				url = new URL(urlString);
				download();
			}

			// The rewritten copy sits next to the feed file with "2" appended, for example
			// "Show.xml2", and is overwritten on each parse.
			tempFile = new File(dataDir + fileName + "2");

			BufferedReader inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataDir + fileName), "UTF-8"));
			BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));

			String line = null;
			int index = 0;

			// For positions 2 and 5, an opening <rss><channel> or <feed> wrapper is written ahead
			// of the file's content.
			if(source.getPosition() == 2){
				outputWriter.write("<rss><channel>");
			}

			if(source.getPosition() == 5){
				outputWriter.write("<feed>");
			}

			while (((line = inputReader.readLine()) != null)){
				// Text up to and including </openSearch:itemsPerPage> (26 characters) is dropped
				// from that line. Because the test is > 0, a tag starting at offset 0 is not
				// matched. readLine strips line terminators and newLine writes the platform
				// separator.
				if(line.indexOf("</openSearch:itemsPerPage>") > 0){
					line = line.substring(line.indexOf("</openSearch:itemsPerPage>") + 26);
					outputWriter.write(line);
				} else {
					outputWriter.write(line);
				}
				outputWriter.newLine();
			}

			inputReader.close();
			outputWriter.close();

			if (tempFile.exists()) {

				FileInputStream fis = new FileInputStream(tempFile);

				try {

					factory = XmlPullParserFactory.newInstance();

					XmlPullParser parser = factory.newPullParser();
					// A null encoding makes the parser detect it from the XML declaration or byte
					// order.
					parser.setInput(fis, null);
					int event = parser.getEventType();
					// The list exists only from here on, so a failure before this point leaves
					// getItems returning null.
					items = new ArrayList<DownloadInfo>();

					// Each layout creates an item on its start tag and appends it when the
					// matching end tag closes.
					if(source.getPosition() == 2){

						boolean inItem = false;
						boolean inTitle = false;
						boolean inLink = false;
						boolean inPubDate = false;
						boolean inAuthor = false;
						boolean inDescription = false;

						while (event != XmlPullParser.END_DOCUMENT) {

							switch (event) {

								case XmlPullParser.START_TAG:

									String elementName = parser.getName();

									if (elementName.compareTo("item") == 0) {
										currentItem = new DownloadInfo();
										inItem = true;
									} else if (elementName.compareTo("title") == 0) {
										inTitle = true;
									} else if (elementName.compareTo("link") == 0) {
										inLink = true;
									} else if (elementName.compareTo("pubDate") == 0) {
										inPubDate = true;
									} else if (elementName.compareTo("author") == 0) {
										inAuthor = true;
									} else if (elementName.compareTo("description") == 0) {
										inDescription = true;
									}

									break;

								case XmlPullParser.END_TAG:

									if (parser.getName().compareTo("item") == 0) {
										items.add(currentItem);
									}

									break;

								case XmlPullParser.TEXT:

									String s = parser.getName();

									if (inItem) {
										if (inTitle) {
											currentItem.setName(parser.getText()); // FILETITLE field
											inTitle = false;
										} else if (inLink) {
											currentItem.setAlbum(parser.getText());
											inLink = false;
										} else if (inPubDate) {
											currentItem.setSortName(parser.getText());
											inPubDate = false;
										} else if (inAuthor) {
											currentItem.setArtist(parser.getText());
											inAuthor = false;
										} else if (inDescription) {
											s = parser.getText();
											index = parser.getText().lastIndexOf("<img alt=\"\" src=\"");
											if (parser.getText().lastIndexOf("<img alt=\"\" src=\"") > 17) {
												s = s.substring(index + 17, s.length() - 1);
												String coverImage = s.substring(0, s.indexOf("\""));
												currentItem.setLyrics(coverImage);
											}
											inDescription = false;
										}
									}

									break;
							}

							event = parser.next();
						}
					} else if(source.getPosition() == 5){

						boolean inEntry = false;
						boolean inTitle = false;
						boolean inLink = false;
						boolean inPubDate = false;
						boolean inSubtitle = false;
						boolean inDescription = false;
						boolean inContent = false;

						while (event != XmlPullParser.END_DOCUMENT) {

							switch (event) {

								case XmlPullParser.START_TAG:

									String elementName = parser.getName();

									if (elementName.compareTo("entry") == 0) {
										currentItem = new DownloadInfo();
										inEntry = true;
									} else if (elementName.compareTo("title") == 0) {
										inTitle = true;
									} else if (elementName.compareTo("itunes:subtitle") == 0) {
										inSubtitle = true;
									} else if (elementName.compareTo("link") == 0) {
										if(parser.getAttributeValue(null, "href").indexOf("http://gdata.") == -1){
											currentItem.setAlbum(parser.getAttributeValue(null, "href"));
										}
										inLink = true;
									} else if (elementName.compareTo("published") == 0) {
										inPubDate = true;
									} else if (elementName.compareTo("description") == 0) {
										inDescription = true;
									} else if (elementName.compareTo("subtitle") == 0) {
										inSubtitle = true;
									} else if (elementName.compareTo("content") == 0) {
										inContent = true;
									}

									break;

								case XmlPullParser.END_TAG:

									if (parser.getName().compareTo("entry") == 0) {
										items.add(currentItem);
									}

									break;

								case XmlPullParser.TEXT:

									String s = parser.getName();

									if (inEntry) {
										if (inTitle) {
											currentItem.setName(parser.getText()); // FILETITLE field
											inTitle = false;
										} else if (inSubtitle) {
											currentItem.setArtist(parser.getText());
											currentItem.setFilePath(parser.getText());
											inSubtitle = false;
										} else if (inLink) {
											inLink = false;
										} else if (inPubDate) {
											currentItem.setSortName(parser.getText());
											inPubDate = false;
										} else if (inDescription) {
											inDescription = false;
										} else if (inSubtitle) {
											currentItem.setArtist(parser.getText());
											inSubtitle = false;
										} else if (inContent) {
											s = parser.getText();
											// Applies the same cover extraction as the position 2
											// description, here to the entry's content text.
											index = parser.getText().lastIndexOf("<img alt=\"\" src=\"");
											if (parser.getText().lastIndexOf("<img alt=\"\" src=\"") > 17) {
												s =  s.substring(index + 17, s.length() - 1);
												String coverImage = s.substring(0, s.indexOf("\""));
												currentItem.setLyrics(coverImage);
											}
											inContent = false;
										}
									}

									break;
							}

							event = parser.next();
						}
					} else {

						boolean inItem = false;
						boolean inTitle = false;
						boolean inGuid = false;
						boolean inPubDate = false;
						boolean inSubtitle = false;
						boolean inDescription = false;

						while (event != XmlPullParser.END_DOCUMENT) {

							switch (event) {

								case XmlPullParser.START_TAG:

									String elementName = parser.getName();

									if (elementName.compareTo("item") == 0) {
										currentItem = new DownloadInfo();
										inItem = true;
									} else if (elementName.compareTo("title") == 0) {
										inTitle = true;
									} else if (elementName.compareTo("itunes:subtitle") == 0) {
										inSubtitle = true;
									} else if (elementName.compareTo("guid") == 0) {
										inGuid = true;
									} else if (elementName.compareTo("pubDate") == 0) {
										inPubDate = true;
									} else if (elementName.compareTo("description") == 0) {
										inDescription = true;
									} else if (elementName.compareTo("subtitle") == 0) {
										inSubtitle = true;
									}

									break;

								case XmlPullParser.END_TAG:

									if (parser.getName().compareTo("item") == 0) {
										items.add(currentItem);
									}

									break;

								case XmlPullParser.TEXT:

									String s = parser.getName();

									if (inItem) {
										if (inTitle) {
											currentItem.setName(parser.getText()); // FILETITLE field
											inTitle = false;
										} else if (inSubtitle) {
											currentItem.setArtist(parser.getText());
											currentItem.setFilePath(parser.getText());
											inSubtitle = false;
										} else if (inGuid) {
											// The guid text is taken as the item's link.
											currentItem.setAlbum(parser.getText());
											inGuid = false;
										} else if (inPubDate) {
											currentItem.setSortName(parser.getText());
											inPubDate = false;
										} else if (inDescription) {
											s =  parser.getText();
											// A match at offset 0 is not taken. The link ends
											// before its closing quote, or at the end of the text
											// when no quote follows.
											index = s.indexOf("http://www.youtube.com");
											if(index > 0){
												int endIndex = s.indexOf("\"", index);
												String ytUrl = s.substring(index, endIndex == -1 ? s.length() : endIndex);
												currentItem.setCoverUrl(ytUrl);
											}
											index = s.indexOf("http://player.vimeo.com");
											if(index > 0){
												int endIndex = s.indexOf("\"", index);
												String vimeoUrl = s.substring(index, endIndex == -1 ? s.length() : endIndex);
												currentItem.setCoverUrl(vimeoUrl);
											}
											inDescription = false;
										} else if (inSubtitle) {
											currentItem.setArtist(parser.getText());
											inSubtitle = false;
										}
									}
									break;

								default:
									break;
							}

							event = parser.next();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after every parse and closes the fields download assigned. Both fields stay
			// null when no download ran.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (outputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
