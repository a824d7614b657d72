/*
 * Offers two download sources for a track, a server button and a peer button, and records which
 * one was tapped in choice. While the dialog is open, a background thread sends an HTTP HEAD
 * request to the track's album URL. It passes the size in whole megabytes to a handler that shows
 * it and hides the spinner. The MediaInfo flag can hide one of the two buttons. Each button calls
 * the stored dismiss listener itself, and the caller reads getChoice, getSourceType and getAnchor
 * from that callback.
 */
package com.dorretra.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class DownloadSelectDialog extends Dialog
{
	private DownloadInfo track = null;
	private MediaInfo item = null;
	private int sourceType = -1;
	private View anchor = null;
	
	/**
	 * 0 means no source was chosen, 1 the server button and 2 the peer button; cancelling leaves
	 * it at 0.
	 */
	private int choice = 0;

	private DialogInterface.OnDismissListener dismissListener;

	private TextView sizeView;

	private ProgressBar progressBar;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the dialog, and the
	 * size arrives in msg.what.
	 */
	@SuppressLint("HandlerLeak")
	private Handler sizeHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if(sizeView != null)
			{
				sizeView.setVisibility(View.VISIBLE);
				sizeView.setText(msg.what + "MB");
			}
			if(progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
		};
	};

	public DownloadSelectDialog(Context context, DownloadInfo track,
			MediaInfo item, int sourceType, View anchor)
	{
		super(context);
		this.track = track;
		this.item = item;
		this.sourceType = sourceType;
		this.anchor = anchor;
	}

	/**
	 * Asks only for headers with a HEAD request and returns the reported Content-Length. It
	 * returns -1 when the length is unknown or an IOException occurs.
	 */
	private int fetchFileSize(URL url)
	{
		HttpURLConnection connection = null;
		int size = -1;
		try
		{
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");

			connection.getInputStream();
			size = connection.getContentLength();
		}
		catch (IOException e)
		{
			// size stays -1
		}
		finally
		{
			connection.disconnect();
		}

		return size;
	}

	public int getChoice()
	{
		return choice;
	}

	public int getSourceType()
	{
		return sourceType;
	}
	
	public View getAnchor()
	{
		return anchor;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_dowloading_dialog);
		this.setTitle(track.getName());
		
		progressBar = (ProgressBar) findViewById(R.id.pb);
		sizeView = (TextView) findViewById(R.id.tvSize);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					URL url = new URL(track.getAlbum());
					// Integer division rounds down: 5,500,000 bytes becomes 5 MB, while anything
					// under 1,048,576 bytes, and a -1 failure, becomes 0.
					int size = fetchFileSize(url) / (1024 * 1024);
					sizeHandler.sendEmptyMessage(size);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
		}).start();

		Button serverBtn = (Button) findViewById(R.id.server_downbtn);
		serverBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				choice = 1;

				// The stored listener is called by hand because setOnDismissListener below keeps
				// it in a field instead of passing it to the base Dialog.
				if (dismissListener != null)
				{
					dismissListener.onDismiss(DownloadSelectDialog.this);
				}
				dismiss();
			}
		});

		Button peerBtn = (Button) findViewById(R.id.p2p_down_btn);
		peerBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				choice = 2;
				
				if (dismissListener != null)
				{
					dismissListener.onDismiss(DownloadSelectDialog.this);
				}
				dismiss();
			}
		});
		
		// A flag of "n" hides the peer button and "o" hides the server button; null or any other
		// flag keeps both.
		if(item.getFlag() != null && item.getFlag().equals("n"))
		{
			peerBtn.setVisibility(View.GONE);
		}
		else if(item.getFlag() != null && item.getFlag().equals("o"))
		{
			serverBtn.setVisibility(View.GONE);
		}

		Button cancleBtn = (Button) findViewById(R.id.download_cancel_btn);
		cancleBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dismissListener != null)
				{
					dismissListener.onDismiss(DownloadSelectDialog.this);
				}
				dismiss();
			}
		});
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		this.dismissListener = listener;
	}
}
