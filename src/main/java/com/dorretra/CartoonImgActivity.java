package com.dorretra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorretra.db.AppSettings;
import com.dorretra.dialog.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Activity to display cartoon images from an HTML page within a WebView.
 * The HTML content is written to a temporary file, and then loaded into the WebView for display.
 */
public class CartoonImgActivity extends Activity {

	private WebView webView;
	private String htmlSource = "";
	private LoadingDialog progressDialog;

	// Path for the temporary HTML file where the cartoon HTML content is saved
	private String tempFilePath = AppSettings.getInstance(CartoonImgActivity.this).getSetupDirPath()
			+ "cartoon_temp.html";

	// Handler to load the cartoon images once the HTML content is written to the temporary file
	private Handler loadHandler = new Handler() {
		// Runs on the main thread after the write; the page is loaded from the file, not from
		// htmlSource.
		@Override
		public void handleMessage(Message msg) {
			// Configure the WebView settings
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl("file://" + tempFilePath); // Load the HTML content from the temp file
			webView.setWebViewClient(new LocalWebViewClient()); // Custom WebView client for internal URL handling

			// Adjust the WebView settings for zoom support
			webView.getSettings().setUseWideViewPort(true);
			webView.setInitialScale(1);
			webView.setFocusable(false); // Prevent auto-focus
			webView.getSettings().setSupportZoom(true); // Enable zoom support
			webView.getSettings().setBuiltInZoomControls(true); // Enable zoom controls
			progressDialog.dismiss(); // Dismiss the loading dialog
		}
	};

	// Write the HTML content to a temporary file
	private void writeTempFile(String content) {
		try {
			// UTF-8 matches the charset declared in the page's meta tag.
			InputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
			FileOutputStream outputStream = null;
			outputStream = new FileOutputStream(tempFilePath);

			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
			// Copies in 1024-byte chunks until read returns -1, e.g. a 2500-byte page is written
			// as 1024, 1024 and 452 bytes.
			byte[] buffer = new byte[1024];
			while (true) {
				int cnt = 0;
				cnt = bufferedInputStream.read(buffer, 0, 1024);

				// Loop until the end of the stream
				if (cnt == -1) {
					break;
				}
				bufferedOutputStream.write(buffer, 0, cnt);
			}

			// Close streams after writing
			bufferedOutputStream.close();
			bufferedInputStream.close();
			outputStream.close();
			inputStream.close();
		} catch (Exception e) {
			// A failure is only logged; the WebView then loads whatever the file already holds.
			e.printStackTrace(); // Print error details in case of failure
		}
	}

	// Initialize the WebView component from the layout
	private void initViews() {
		webView = (WebView) findViewById(R.id.webview1);
	}

	// Show a loading dialog while the HTML content is being processed
	void showLoading() {
		progressDialog = new LoadingDialog(CartoonImgActivity.this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.show();
		// The file is written off the main thread; the load message is sent even if the write
		// failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Write the HTML content to a temporary file and send the handler message to load it
				writeTempFile(htmlSource);
				loadHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartoonview);

		// Initialize the WebView view
		initViews();

		// Get the HTML content from a static variable in CartoonCastList
		htmlSource = CartoonCastList.htmlContent;

		// Show the loading dialog and process the HTML content
		showLoading();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismiss the loading dialog if it's showing
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only with no history left does the default
		// handling close the activity.
		boolean status = false;

		// Handle back button key press
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// If WebView can go back, navigate back in history
			webView.goBack();
			status = true;
		}
		if (status) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Custom WebViewClient to handle internal URL loading within the WebView
	private class LocalWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Load all URLs within the WebView
			view.loadUrl(url);
			// Loading the URL here and returning true keeps every link inside this WebView.
			return true;
		}
	}
}
