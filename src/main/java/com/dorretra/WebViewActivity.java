/*
 * Shows the web page named by the "url" intent extra in a WebView and can read that page's text
 * aloud with TextToSpeech. When a page finishes loading, PageClient clears the previous text and
 * starts a background thread that downloads the same URL again. That thread cuts out a marked
 * region, strips its HTML into pageText and signals uiHandler, which reveals the speech button.
 * Pressing the button posts to speechHandler, which queues the text sentence by sentence. Tapped
 * links to audio or video files are handed to other apps, other links load here and update
 * pageUrl, and JavaScript alerts and confirms appear as native dialogs.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class WebViewActivity extends Activity implements TextToSpeech.OnInitListener {
	
	private WebView webView;
	private ProgressBar progressBar;
	private LinearLayout backLayout;
	private Button backButton, secondBackButton, ttsButton, leftButton, rightButton, outBrowserButton;
	/**
	 * extractText keeps the part of the downloaded HTML from this start marker up to endMarker, so
	 * pages that contain both markers are read only from that region.
	 */
	private static String startMarker = "RP_START";
	private static String endMarker = "RP_END";
	private TextToSpeech tts;
	/**
	 * Written by the background thread in extractText, emptied in onPageFinished and read by
	 * speechHandler when the speech button is pressed.
	 */
	private String pageText = "";
    private String pageUrl = "";
    
    /**
     * Paired with uiHandler as a toggle: extractText sets it to true just before sending the
     * message, so the handler takes its show-button branch and sets it back to false.
     */
    private boolean textReady = false;
    
    /**
     * Created while the activity is constructed, so its messages run on the main thread. Removes ‘
     * characters, then splits at every literal period. Pattern.quote is needed because a bare "."
     * regex would match every character. Each piece is queued with QUEUE_ADD so the pieces play in
     * order. Example: "Hi. Bye." gives "Hi" and " Bye", because split drops the trailing empty
     * piece.
     */
    @SuppressLint("HandlerLeak")
	Handler speechHandler = new Handler()
	{
		@Override
		public void handleMessage(Message hdlrMsg)
		{
			pageText = pageText.replaceAll("‘", ""); 
			String [] sentences =  pageText.split(Pattern.quote("."));
			for (String sentence : sentences) {
				tts.speak(sentence, TextToSpeech.QUEUE_ADD, null);
			}
		}
	};
	
	/**
	 * Flips on textReady. If it is true, the handler clears it and shows and enables the speech
	 * button with the start icon. If it is false, the handler sets it and hides the button.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message hdlrMsg)
		{
			if (textReady)
			{
				textReady = false; 
				ttsButton.setEnabled(true);
				ttsButton.setBackgroundResource(R.drawable.btn_tts_start);
				ttsButton.setVisibility(View.VISIBLE);
			}
			else
			{ 
				textReady = true; 
				ttsButton.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Order matters: script, noscript and style blocks go first, so their contents are not left
	 * behind once tags are removed. Entities are dropped, not decoded. Example: "<p>a&amp;  b</p>"
	 * loses its tags, then "&amp;", then the double space, giving "a b".
	 */
	private String stripHtml(String html) {
		// The tag pattern skips over quoted attribute values, so a '>' inside quotes does not end
		// the tag: <a title="x>y"> is removed whole. The final pass turns any run of two or more
		// whitespace characters, newlines included, into one space.
		return Pattern.compile("\\s\\s+").matcher(
			Pattern.compile("&[^;]+;").matcher(
        		Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(
            		Pattern.compile("<style[^>]*>.*?</style>", Pattern.DOTALL).matcher(
                		Pattern.compile("<(no)?script[^>]*>.*?</(no)?script>", Pattern.DOTALL).matcher(
                			html).replaceAll("")).replaceAll("")).replaceAll("")).replaceAll("")).replaceAll(" ");
	}

	/**
	 * The page is downloaded on a new thread because network reads are not allowed on the main
	 * thread. Each finished page load starts another thread.
	 */
	private void loadInBackground() {
		new Thread(new Runnable() {
            @Override
            public void run() {
          	WebViewActivity.this.fetchAndExtract();
            }
		}).start();
	}
	
	private void fetchAndExtract() {
        try {
        	// The "\A" delimiter makes the whole stream a single token, so next() returns the full
        	// body. An empty body gives "". The URL is trimmed first because stray spaces would
        	// break java.net.URL.
        	java.util.Scanner scanner = new java.util.Scanner(new java.net.URL(pageUrl.trim()).openStream(), "UTF-8");
        	final String htmlContent = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        	scanner.close();
            this.extractText(htmlContent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
	
	private void extractText(final String content) {
        // If the start marker is missing, two other fixed strings are used as bounds instead. A
        // missing end, or an end at or before the start, extends the region to the end of the
        // content. Example: start at 100 and end at 50 gives content.substring(100, length). The
        // substring begins at the marker itself, so the marker text goes into stripHtml too.
        int s = content.indexOf(startMarker);
        int e = content.indexOf(endMarker);
        if (s == -1) {
            s = content.indexOf("et_vars");
            e = content.indexOf("rd_t_f rd_tag css3pie");
        }
        if (e == -1 || e <= s) {
            e = content.length();
        }
        if (s != -1) {
        	pageText = stripHtml(content.substring(s, e));
        } else {
        	pageText = stripHtml(content);
        }
        // stripHtml always returns a string, so in practice this tests only for empty text. Empty
        // text leaves the button as it was.
        if (pageText != null && !"".equals(pageText))
        {
        	textReady = true;
        	uiHandler.sendEmptyMessage(0);
        }
    }
	
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webview_act);
        
        // pageUrl is null if the extra is absent. The external-browser button checks for that.
        pageUrl = getIntent().getStringExtra("url");
        // The engine starts asynchronously and reports back through onInit, where the language is
        // chosen. A rate of 0.9 is slightly slower than the normal rate of 1.0.
        tts = new TextToSpeech(this, this);
	    tts.setSpeechRate(0.9f);
        
        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar4);
        leftButton = (Button)findViewById(R.id.btn_left);
		rightButton = (Button)findViewById(R.id.btn_right);
		ttsButton = (Button)findViewById(R.id.btn_tts);
		backLayout = (LinearLayout)findViewById(R.id.ll_back);
		backButton = (Button) findViewById(R.id.btn_back);
		secondBackButton = (Button) findViewById(R.id.btn_back2);
		outBrowserButton = (Button) findViewById(R.id.btn_outbrowser);

        // Make sure that JavaScript goes unrestricted
        webView.getSettings().setJavaScriptEnabled(true);
        // Enable zooming gestures
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Pages may load file URLs, but scripts in file URLs may not read other files or content
        // from other origins.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Lets scripts call window.open without a user gesture. ChromeClient.onCreateWindow defers
        // to the default handling.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Set the WebViewClient subclass below to handle the page navigation
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        
        // Left and right step backward and forward through the WebView's own history.
        leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		
		// Toggles reading. While speech is playing it stops and shows the start icon. Otherwise it
		// queues pageText through speechHandler and shows the stop icon. It does nothing if the
		// engine was never created.
		ttsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (tts != null)
				{
					if (tts.isSpeaking())
					{
						tts.stop();
						ttsButton.setBackgroundResource(R.drawable.btn_tts_start);
					}
					else
					{
						speechHandler.sendEmptyMessage(0);
						ttsButton.setBackgroundResource(R.drawable.btn_tts_stop);
					}
				}
			}
		});
		
		// The back layout and both back buttons all close the activity.
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		secondBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens the current pageUrl in another app. Because shouldOverrideUrlLoading updates
		// pageUrl, this opens the last link followed, not only the first URL.
		outBrowserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pageUrl != null)
				{
					Uri uri = Uri.parse(pageUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}
		});
		
        // Page events from this load go to PageClient, which starts the first text extraction when
        // loading finishes.
        webView.loadUrl(pageUrl);
    }
    
    @Override
	public void onDestroy() {
		// The speech engine is stopped and shut down to release it. Exceptions are only printed,
		// so super.onDestroy still runs.
		try
		{
			if (tts != null)
			{
				tts.stop();
				tts.shutdown();
			}
			webView.loadUrl("");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		super.onDestroy();
	}
    
	public class ChromeClient extends WebChromeClient {
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			  return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		
		
	      @Override
	      public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	      {
	          // Alerts pass an empty title, which webAlert replaces with its fixed default, and
	          // get a single OK button. Confirms are titled "Alert" and get yes and no buttons.
	          return webAlert(view, url, "", message, result, false);
	      }
	      
	      @Override
	      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	      {
	          return webAlert(view, url, "Alert", message, result, true);
	      }
	      
	      // Alerts get an OK button; confirms get yes/no buttons
	      private boolean webAlert(WebView view, String url, String title, String message,
	                final JsResult result, boolean btnCancel)
	      {
	          // A null or empty title is replaced by a fixed default title. The positive button
	          // calls confirm(), which makes a JavaScript confirm return true.
	          AlertDialog.Builder builder = 
	                    new AlertDialog.Builder(view.getContext())
	                    .setTitle(title == null || title.equals("") ? 
	                    		"알림" :
	                    			title)                     
	                    .setMessage(message)
	                    .setPositiveButton(btnCancel ? "yes" : view.getContext().getString(android.R.string.ok), 
	                    new AlertDialog.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            result.confirm();
	                        }
	                    });
	          // Only confirms get the "no" button, whose cancel() makes the JavaScript call return
	          // false. The dialog cannot be dismissed, so the page's call is settled only through
	          // a button press. Returning true tells the WebView the dialog is handled here.
	          if (btnCancel)
	              builder.setNegativeButton("no",
	                      new AlertDialog.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            result.cancel();
	                        }
	                    });
	    
	          builder.setCancelable(false).create().show();
	          return true;
	      }
	      
	
	}
    
    private class PageClient extends WebViewClient {
    	
        @Override
        public void onPageFinished(WebView view, String url) {
            // Resets the speech state for the new page: clears the text, stops any speech and
            // starts a fresh background download of pageUrl.
            progressBar.setVisibility(View.GONE);
            pageText = "";
            tts.stop();
			textReady = false;
			loadInBackground();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            // An indeterminate bar spins with no progress value. It stays visible until
            // onPageFinished hides it.
            progressBar.setIndeterminate(true);
            progressBar.setMax(100);
        }
        
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
	      	super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        
        @Override
        	// This method will be called when someone clicks a link or when JavaScript tries to redirect the web page
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
            {
        	// The extension checks are exact and case-sensitive: "a.mp3" opens an audio player,
        	// while "a.MP3" or "a.mp3?x=1" fall through to the else branch. Returning true stops
        	// the WebView's own navigation, so the else branch loads the URL itself and records it
        	// in pageUrl for later extraction and for the external-browser button.
        	if(webView != null)
				{
				if (urlNewString.endsWith(".mp3"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(urlNewString), "audio/*");
					view.getContext().startActivity(intent);
	            }
	            else if (urlNewString.endsWith(".mp4") || urlNewString.endsWith(".3gp"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(urlNewString), "video/*");
					view.getContext().startActivity(intent);
				}
				else
				{
					pageUrl = urlNewString;
					webView.loadUrl(pageUrl);
				}
			}
			return true;
            }
        }
	
	@Override
	public void onInit(int status) 
	{
			// Tries the device's current locale first and falls back to English when voice data
			// for it is missing or unsupported. If initialization fails, no language is set.
			if (status == TextToSpeech.SUCCESS) 
			{
			    try
			    {
			    	Locale currLocale = this.getResources().getConfiguration().locale;
					int result = tts.setLanguage(currLocale);
						
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
					{
						tts.setLanguage(Locale.ENGLISH);
					}
				}
				catch (Exception ex) {
			    	ex.printStackTrace();
			    }
			} 
	 }
    
	@Override
	protected void onResume() {
    	super.onResume();
    }
}
