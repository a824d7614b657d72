/*
 * Downloads the episodes queued in PodcastManager's channel list one at a time. Each one resumes
 * into a temporary .tmp path inside the media directory and is renamed to its final name when
 * progress reaches 100. onCreate starts a DownloadTask for the queue head: its background thread
 * runs runDownload and downloadFile, and handleProgress on the main thread finishes the item,
 * records it and chains the next one through startNextOrStop. A failed attempt is retried through
 * downloadHandler after a 3-second pause, using a retry counter that every item shares. The byte
 * counters, currentItem and the cancelled and stopped flags are service fields read by the
 * background thread, the progress notification loop and onDestroy.
 */
package com.dorretra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.dorretra.DownloadQueueActivity;
import com.dorretra.R;
import com.dorretra.config.NetworkStatus;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.model.DownloadInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service 
{
    public Notification foregroundNotification = null;
    private NotificationManager notificationManager;
    /**
     * Id under which the progress loop posts its notification; the cancelAll calls in the stop
     * paths remove it.
     */
    final int notificationId = 2;  
    /**
     * Retries left before a failing queue head is dropped; it is reset to 10 only when an item is
     * dropped, not after a success, so it is not tied to one item.
     */
    private int retryCount = 10;
    private Notification notification;
    private PendingIntent contentIntent;
    private CharSequence appTitle;
    private CharSequence notificationTitle;
    private InputStream inputStream = null;
    private RandomAccessFile outputFile = null;
    private URLConnection connection = null;
	/**
	 * Length reported by the current response; after a range reply this is only the remaining
	 * part, and -1 when the server gives none.
	 */
	private long contentLength;

	/**
	 * Size of the whole file, e.g. 3000 new bytes after a 1000-byte partial file give 4000.
	 */
	private long totalLength;
    /**
     * Set by onDestroy and checked after each written chunk; each new DownloadTask clears it
     * again.
     */
    private boolean cancelled = false;
    /**
     * Item being downloaded; downloadHandler also reads it to start a retry.
     */
    private DownloadInfo currentItem = null;
    /**
     * Starts at resumeOffset, so it includes the bytes already in the temp file.
     */
    private long bytesDownloaded = 0;
    private final int queueLimit = 2;
    public static boolean isRunning = false;
	/**
	 * Length of the partial temp file at the start of an attempt, sent as the Range start; set
	 * back to 0 when the server sends the whole file.
	 */
	private long resumeOffset;
	/**
	 * Set only in onDestroy and never cleared, so a destroyed instance starts no further tasks or
	 * progress ticks.
	 */
	private boolean stopped = false;

	/**
	 * Reposts itself every 1000 ms to refresh the status notification. It stops, posting nothing,
	 * once the service is stopped or the queue is empty. An exception while posting is caught, and
	 * the loop keeps running.
	 */
	private Handler progressHandler = new Handler(){


		// Runs on the main thread, once per second after the first message posted in onCreate.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			Notification statusNotification = null;
			try {
				if(stopped || PodcastManager.getInstance().getChannels().size() == 0) return;
				
				statusSuffix = " ("+PodcastManager.getInstance().getChannels().size()+")";	
				notificationTitle = getText(R.string.downloader);
				// Whole kilobytes by integer division, e.g. 1536000 of 4096000 bytes reads "1500
				// Kbyte / 4000 Kbyte"; the same string becomes the notification text below.
				PodcastManager.getInstance().setLastTitle((bytesDownloaded/1024L)+" Kbyte / "+(totalLength/1024L)+" Kbyte");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            Notification.Builder builder = new Notification.Builder(DownloadService.this);
		            builder.setContentIntent(contentIntent)

		                    .setSmallIcon(R.drawable.ic_launcher)
		                   
		                    .setContentTitle(notificationTitle)
		                    .setContentText(PodcastManager.getInstance().getLastTitle());
		         
		            // Notification.Builder.build() exists only from API 16, so statusNotification
		            // is built only there.
		            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            	 statusNotification = builder.build();
		            } 
			    }
				
				notificationManager.notify(notificationId, statusNotification);
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			progressHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};
	String statusSuffix = "";
    /**
     * Asks the media scanner to index the finished file by broadcasting its path as the intent
     * data.
     */
    private void scanMediaFile(String filePath) 
    {
        Uri contentUri = Uri.parse(filePath);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }
    /**
     * Must run before the progress loop or any stop path uses notificationManager; onCreate calls
     * it only when the queue is non-empty. contentIntent, set on the progress notification, opens
     * DownloadQueueActivity when tapped.
     */
    public void createNotification() 
    {
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		
	
		int icon = PodcastManager.getInstance().getIconResId();
		notificationTitle = this.getText(R.string.squeak) + "downloader";
		appTitle = this.getText(R.string.app_name);
		long when = System.currentTimeMillis();
		notification = new Notification(icon, appTitle, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		contentIntent =  PendingIntent.getActivity(this, 0, new Intent(this, DownloadQueueActivity.class), 0);
    }
    public DownloadService() 
    {
        super();
      
    }
    /**
     * One task per download attempt, since an AsyncTask can execute only once; a retry or the next
     * item always gets a fresh task.
     */
    private class DownloadTask extends AsyncTask 
    {
        private String tempPath = "";
        private String targetPath = "";
        private boolean hasError = false;
        String extension = "";
        public DownloadTask(DownloadInfo downloadInfo) 
        {
        	// Constructing a task sets the service's currentItem and clears cancelled, so a cancel
        	// applies only to the read loop running at that time.
        	currentItem = downloadInfo;
        	cancelled = false;
        }
        /**
         * Derives the extension and base name from the item's album, which holds the download
         * address, e.g. ".../show.mp3" gives ".mp3" and "show"; with no dot, lastIndexOf gives -1
         * and the whole album follows the dot. It creates the folder mediaDir plus description,
         * then builds a target path and a matching .tmp path with one of three name builders
         * chosen by getCount. Any path that resolves outside the media directory throws.
         */
        private void resolvePaths() throws Exception 
        {
	        int extIndex = currentItem.getAlbum().lastIndexOf(".")+1;
	        extension = "."+currentItem.getAlbum().substring(extIndex);
	        String audioFileName = currentItem.getAlbum().substring(currentItem.getAlbum().lastIndexOf("/")+1).replace(extension, "");
	        String mediaDir = AppSettings.getInstance(DownloadService.this).getSetting("media_dir");
	        tempPath = mediaDir+currentItem.getDescription()+"/";
	        File tempDir = new File(tempPath);
	        // The folder may be the media directory itself, but it may not leave it, e.g. through
	        // "../" segments in the description.
	        if(!isInside(mediaDir, tempDir, true))
	        	throw new Exception("Exception, Directory : "+tempPath+" is outside the media directory");
	        // mkdir creates only the last folder, so the media directory itself must already
	        // exist.
	        if(!tempDir.exists() && !tempDir.mkdir()) 
	        	throw new Exception("Exception, Directory : "+tempPath+" can not be made");
	        if(currentItem.getCount() == 4 || currentItem.getCount() == 7) {
	        	targetPath = tempPath + PodcastManager.getInstance().buildLimitedFileName(currentItem.getDescription(), audioFileName, currentItem.getName()+extension, extension);
	        	tempPath =  tempPath + PodcastManager.getInstance().buildLimitedFileName(currentItem.getDescription(), audioFileName, currentItem.getName()+".tmp", ".tmp");
	        } else if(currentItem.getCount() == 8 || currentItem.getCount() == 9){
	        	// Counts 8 and 9 always save as .mp3 and take the file name from getSortName
	        	// instead of the address.
	        	extension = ".mp3";
	        	targetPath = tempPath + PodcastManager.getInstance().buildFileName(currentItem.getDescription(), currentItem.getSortName(), extension);
	        	tempPath =  tempPath + PodcastManager.getInstance().buildFileName(currentItem.getDescription(), currentItem.getSortName(), ".tmp");
	        } else {
		        targetPath = tempPath + PodcastManager.getInstance().buildTruncatedName(currentItem.getDescription(), audioFileName, currentItem.getName()+extension, extension);
		        tempPath =  tempPath + PodcastManager.getInstance().buildTruncatedName(currentItem.getDescription(), audioFileName, currentItem.getName()+".tmp", ".tmp");
	        }
	        // allowBase is false here, so a file name that resolves to the media directory itself
	        // is rejected.
	        if(!isInside(mediaDir, new File(targetPath), false) || !isInside(mediaDir, new File(tempPath), false))
	        	throw new Exception("Exception, File : "+targetPath+" is outside the media directory");
          
        }

        /**
         * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The
         * separator is appended before the prefix test, so "/media2/x" is not counted as inside
         * "/media" while "/media/x" is.
         */
        private boolean isInside(String base, File file, boolean allowBase) throws Exception 
        {
        	String basePath = new File(base).getCanonicalPath();
        	String filePath = file.getCanonicalPath();
        	if(filePath.equals(basePath)) return allowBase;
        	if(!basePath.endsWith(File.separator)) basePath += File.separator;
        	return filePath.startsWith(basePath);
        }
		
		/**
		 * Runs on the background thread. It first resets the shared counters, so the progress loop
		 * starts from 0 for each attempt. Any failure propagates to runDownload, which decides
		 * between dropping and retrying.
		 */
		public String downloadFile(String address) throws Exception 
        {
        	
        	resumeOffset = 0;
        	contentLength=0;
        	totalLength=0;
        	bytesDownloaded=0;
        	outputFile = null;
    		connection = null;
  		  
        	
        		resolvePaths();
	            File file = new File(tempPath);
	    	    // A new file is empty, so a first attempt sends "bytes=0-".
	    	    if(!file.exists()) file.createNewFile();
	    	    
    	    	outputFile = new RandomAccessFile(file.getAbsolutePath(), "rw"); 
    	    	
    	    	// resume after whatever is already in the temporary file
    	    	resumeOffset = outputFile.length();
    	    	
    	    	outputFile.seek(resumeOffset);
    	    	
    	    	URL url = new URL(address);
    	     	connection = url.openConnection();
    	     	// A 40960-byte temp file sends "bytes=40960-"; a partial reply then reports only
    	     	// the remaining bytes as its length.
    	     	connection.setRequestProperty("Range", "bytes=" + String.valueOf(resumeOffset) + "-");
    	    	connection.connect();
    	    	connection.setConnectTimeout(30000);
    	    	connection.setReadTimeout(30000);
    	    	contentLength = connection.getContentLength();
    	    	// A server that ignores the range sends the whole file without a Content-Range, so
    	    	// the temporary file starts over instead of getting the whole file appended.
    	    	if(resumeOffset > 0 && connection.getHeaderField("Content-Range") == null) {
    	    		resumeOffset = 0;
    	    		outputFile.setLength(0);
    	    	}
    	        // e.g. 1000 bytes resumed and 3000 remaining give 4000; an unknown length (-1)
    	        // with nothing resumed gives -1.
    	        totalLength = contentLength + resumeOffset;
    	        
                // Nothing is read when the length is zero. An unknown length (-1) is read to the
                // end of the stream, which then counts as 100.
                if(contentLength != 0) {
	                inputStream = connection.getInputStream();
	                
	                int bytesRead = 0;
	                
	                byte[] data = new byte[1024];
	                
	                bytesDownloaded = resumeOffset;
	        
	                // Always true for a positive contentLength, since totalLength then exceeds
	                // resumeOffset; the second test admits an unknown length.
	                if(resumeOffset < totalLength || contentLength < 0) {
	                	while((bytesRead = inputStream.read(data)) != -1){
	                	
	                		bytesDownloaded += bytesRead;
	                		
	                		// Integer percent of the whole file, e.g. 2000 of 4000 bytes gives 50
	                		// and 3999 gives 99, so 100 first appears when bytesDownloaded reaches
	                		// totalLength, and handleProgress then finishes the item.
	                		if(contentLength > 0) this.publishProgress(new String[] { "" + (int) ((bytesDownloaded * 100) / totalLength) });
	                		
	                		// The chunk is written before the cancel check, so a cancelled
	                		// download keeps what it read, and a later attempt resumes from the
	                		// temp file's length.
	                		outputFile.write(data, 0, bytesRead);
	                		
	                		// A cancelled read publishes no 100, so the temp file is not renamed.
	                		if(cancelled) break;
	                	}
	                	if(contentLength < 0 && !cancelled) this.publishProgress(new String[] { "100" });
	                }
	                // runDownload's finally block closes both again when an exception skips these
	                // lines.
	                outputFile.close();
	            	inputStream.close();
                }
        
		return null;
		}
        @Override
        protected void onPostExecute(Object result) 
        {
            handleResult((String)result);
            
        }
        
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
        }
        
        @Override
        protected Object doInBackground(Object[] params) 
        {
            return runDownload((String[])params);
        }
        /**
         * Runs on the main thread for each publishProgress call made in downloadFile.
         */
        @Override
        protected void onProgressUpdate(Object[] values) 
        {
            handleProgress((String[])values);
        }
       
        /**
         * Acts only on "100"; any other value returns at once. It requests a media scan, moves the
         * temp file to its target name and points the item's album at the local file. Unless
         * hasError is set, it then sends a download statistic, records the file in DOWNLOADED and
         * takes the item out of the queue, and in every case it chains the next item.
         */
        protected void handleProgress(String... progress) 
        {
        	if(Integer.parseInt(progress[0]) == 100)
        		try{
			        Uri contentUri = Uri.fromFile(new File(targetPath));
			        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			        mediaScanIntent.setData(contentUri);
			        sendBroadcast(mediaScanIntent);
        		} catch(Exception e){
        			e.printStackTrace();
        		}
        	else return;
        	File tempFile = new File(tempPath);
    		// When this rename fails, a second rename is tried to the temp path with its .tmp part
    		// replaced by the extension.
    		if(!tempFile.renameTo(new File(targetPath))) {
    			tempFile.renameTo(new File(tempPath.replaceAll(".tmp", extension))); 
    		}
    		scanMediaFile(targetPath);
		  
    		currentItem.setTrackNumber(0);
    		currentItem.setArtist(currentItem.getFilePath());
    		// From here the album holds the local targetPath instead of the download address.
    		currentItem.setAlbum(targetPath);
    		currentItem.setDuration(1);
    		Logger.debug("DUER", hasError + " isexception");
    		if(hasError){
    			hasError = false;
    		} else {
				try{
	  		  
		  			// No statistic is sent for .epub or .pdf files, compared case-insensitively.
		  			if(!extension.equalsIgnoreCase(".epub") && !extension.equalsIgnoreCase(".pdf")) {
			    		try{
			    			QueryParams params = new QueryParams();
			    			
			    			params.put("podcastTitle", PodcastManager.getInstance().sanitizeFileName(currentItem.getDescription()));
			    			params.put("episodeTitle", PodcastManager.getInstance().sanitizeFileName(currentItem.getName()));
			    			
			    			params.put("locale", getResources().getConfiguration().locale.getCountry());
			    			params.put("score", PodcastManager.getInstance().computeRating(currentItem.getGenre()));
			    			// The request carries the sanitized titles, the locale's country, a
			    			// rating from the genre, the device's ANDROID_ID and the stored
			    			// country and city values. A failure is only printed and does not
			    			// block the steps below.
			    			final String android_id = Settings.Secure.getString(
				    				getContentResolver(), 
				    			    Settings.Secure.ANDROID_ID);
				    	    params.put("anyId", android_id);
				    	    String location = PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(DownloadService.this), PodcastManager.countryNameKey);
				    		params.put(PodcastManager.countryNameKey, location);
				    		location = PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(DownloadService.this), PodcastManager.cityNameKey);
				    		params.put(PodcastManager.cityNameKey, location);
			    			
			    			new RequestSender().send(DownloadService.this,  params, "statistic/scorePlusScoreCheckerByDownload.do");
				    	} catch(Exception e){
				    		e.printStackTrace();
				    	}
		  			}
	    		} catch(Exception e){
    				e.printStackTrace();
    			}
	  		  
    			try{
    				Cursor cursor = DatabaseManager.getDatabase(DownloadService.this).rawQuery("select * from DOWNLOADED where podtitle = ? and filetitle = ?", new String[] {
    					String.valueOf(PodcastManager.getInstance().sanitizeFileName(currentItem.getDescription())), String.valueOf(PodcastManager.getInstance().sanitizeFileName(currentItem.getName())) });
    				// Inserts only when no row has the same sanitized podcast and episode titles,
    				// so a repeated download keeps its first row.
    				if(cursor.getCount() == 0) {
    				 ContentValues contentValues = new ContentValues();
    				contentValues.put("podtitle", PodcastManager.getInstance().sanitizeFileName(currentItem.getDescription()));
    				contentValues.put("filetitle", PodcastManager.getInstance().sanitizeFileName(currentItem.getName()));
    				contentValues.put("fileposition", targetPath);
    				contentValues.put("podcastimg", currentItem.getExtra());
    				contentValues.put("podcastxml", currentItem.getStatus());
    		
    				DatabaseManager.getDatabase(DownloadService.this).insert("DOWNLOADED", null, contentValues);
    				} if(cursor != null) cursor.close();
    			} catch(Exception ee) {
    				ee.printStackTrace();
    			}
	    	
    			// Moves the item into the category map and out of the channel map, both keyed by
    			// description plus cover URL, then removes it from the queue so that
    			// startNextOrStop sees the next head.
    			PodcastManager.getInstance().getCategoryMap().put(currentItem.getDescription()+currentItem.getCoverUrl(), currentItem);
				PodcastManager.getInstance().getChannelMap().remove(currentItem.getDescription()+currentItem.getCoverUrl());
				
    	  		PodcastManager.getInstance().getChannels().remove(currentItem);
    		}
		  		          
    		startNextOrStop();
        }
        /**
         * Chains the next download from the queue head while the service runs. Otherwise, clears
         * the titles and stops the service.
         */
        private void startNextOrStop() 
        {
    		if(!stopped && PodcastManager.getInstance().getChannels().size() > 0) {
        		currentItem = PodcastManager.getInstance().getChannels().get(0);
        		tempPath = "";
        		PodcastManager.getInstance().setDownloadedTitle(currentItem.getName());
        		// Called on the main thread, where AsyncTask.execute must run, because
        		// handleProgress and handleResult run there.
        		new DownloadTask(currentItem).execute(new String[] { currentItem.getAlbum() });
        	} else {
        		PodcastManager.getInstance().setDownloadedTitle("");
    		PodcastManager.getInstance().setLastTitle("");
    		notificationManager.cancelAll();
    		// stopSelfResult stops the service only when 1 is its most recent start id.
    		DownloadService.this.stopSelfResult(1);
        	}
        	
        }
        /**
         * A FileNotFoundException drops the item without retry and goes on with the queue. Any other
         * exception marks it for retry.
         */
        protected String runDownload(String... params) 
        {
    		
            try 
            {
            
            	// A successful download returns null below; completion is handled from the 100
            	// progress value instead.
            	downloadFile(params[0]);
            
            }
            catch (FileNotFoundException e) {
            	
            	PodcastManager.getInstance().getCategoryMap().put(currentItem.getDescription()+currentItem.getCoverUrl(), currentItem);
    			PodcastManager.getInstance().getChannelMap().remove(currentItem.getDescription()+currentItem.getCoverUrl());
    			
        		PodcastManager.getInstance().getChannels().remove(currentItem);
        		e.printStackTrace();
        		// Only this "dropped" result makes onPostExecute chain the next item; the finally
        		// block still runs and closes the streams.
        		return "dropped";
            }

            catch (Exception e) 
            {
                e.printStackTrace();
                // Marks the attempt for the retry logic in the finally block.
                hasError = true;
            }
            finally
            {
            	// clean up the streams
            	try
            	{
            		if(outputFile != null)
            		{
            			outputFile.close();
            		}
            		if(inputStream != null)
            		{
               			inputStream.close();
            		}
            		
            	}
            	catch (Exception e) 
            	{
                  e.printStackTrace();
                }
            	if(hasError){
            		hasError = false;
            		boolean reset = false;
            		 // When the item's progress is 1 and there is no Wi-Fi connection, the item is
            		 // dropped and the service stops instead of retrying.
            		 if(currentItem.getProgress() == 1)
            		{
            			 NetworkStatus networkStatus = new NetworkStatus(getApplicationContext());
            			 if (networkStatus.isWifiConnected() == 0)
            			 {
            				reset = true;
            			 }
            	     }
            		if(reset) {
            			PodcastManager.getInstance().getCategoryMap().put(currentItem.getDescription()+currentItem.getCoverUrl(), currentItem);
            			PodcastManager.getInstance().getChannelMap().remove(currentItem.getDescription()+currentItem.getCoverUrl());
            			
                		PodcastManager.getInstance().getChannels().remove(currentItem);
                		retryCount = 10;
                		
                		PodcastManager.getInstance().setDownloadedTitle("");
                		PodcastManager.getInstance().setLastTitle("");
                		notificationManager.cancelAll();
                		DownloadService.this.stopSelfResult(1);
            		}
            		if(!reset){
            		
                		// retryCount starts at 10, so the first ten failures count it down to 0,
                		// and the eleventh drops the queue head and restores 10.
                		if(retryCount > 0) {
                			retryCount--;
                		} else {
                			PodcastManager.getInstance().getCategoryMap().put(currentItem.getDescription()+currentItem.getCoverUrl(), currentItem);
                			PodcastManager.getInstance().getChannelMap().remove(currentItem.getDescription()+currentItem.getCoverUrl());
                			
                    		PodcastManager.getInstance().getChannels().remove(currentItem);
                    		retryCount = 10;
                		}
                		
                		PodcastManager.getInstance().setLastTitle("Disconnected..trying again...");
                		try {
							// Waits 3 seconds on the background thread before the retry is posted.
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
                		
	                    // The head may be the same item again or, after a drop, the next one; an
	                    // empty queue starts nothing.
	                    if(PodcastManager.getInstance().getChannels().size() > 0) {
	                    	currentItem = PodcastManager.getInstance().getChannels().get(0);
	                    	tempPath = "";
	                    	
	                    	// downloadHandler starts the new task on the main thread, where
	                    	// AsyncTask.execute must be called.
	                    	downloadHandler.sendEmptyMessage(0);
	                    }
	                    return null;
	                }
            	}
            }
            return null;
        }
        /**
         * Only "dropped" is non-null, so the success and retry paths leave the chaining to
         * handleProgress and downloadHandler.
         */
        protected void handleResult(String result) 
        {        	
        	if(result != null) startNextOrStop();
        }
      
	}
    @Override
    public IBinder onBind(Intent intent) 
    {
        // We don't provide binding, so return null
        return null;
    }
    
    /**
     * Created on the main thread with the service. It starts a task for currentItem, which
     * runDownload has set to the queue head, unless onDestroy has run.
     */
    private Handler downloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!stopped) new DownloadService.DownloadTask(currentItem).execute(new String[] { currentItem.getAlbum() });
		}
	};

	/**
	 * Starts nothing when the queue is empty, which leaves notificationManager null. Otherwise the
	 * first progress tick comes after 100 ms, and the queue head's album is used as the download
	 * address.
	 */
	@Override
    public void onCreate() 
    {
    	
    	if(PodcastManager.getInstance().getChannels().size() > 0) {
           
            createNotification();
    		progressHandler.sendEmptyMessageDelayed(0, 100);
    		new DownloadService.DownloadTask(PodcastManager.getInstance().getChannels().get(0)).execute(new String[] { PodcastManager.getInstance().getChannels().get(0).getAlbum() });
    		PodcastManager.getInstance().setDownloadedTitle(PodcastManager.getInstance().getChannels().get(0).getName());
    	
   	}
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress loop at its next tick, and no retry or next item starts a new task.
        // The cancel flag below stops the read loop after its current chunk.
        stopped = true;
        stopForeground(true);
        	
        	cancelled = true;
        	
        // notificationManager is null when onCreate found an empty queue.
        if(notificationManager != null) {
        	
	        notificationManager.cancelAll();
      
        }
    }
   
}
