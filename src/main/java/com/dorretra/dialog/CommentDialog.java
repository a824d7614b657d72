/*
 * Shows a podcast's comment thread in a dialog: it loads comments from the server page by page,
 * posts new comments with an optional emoticon URL, and deletes the device's own comments. Server
 * calls go through ApiClient callbacks, which hand their results to Handlers that update the list,
 * adapter and buttons. The scroll listener, the send, delete and refresh paths, and appendHandler
 * all share rowOffset, pageState and loading. A reset binds an empty adapter, so the scroll
 * listener sees the top row and fetches page one again. onCreate must run before onStart, because
 * onStart uses the list view that onCreate finds.
 */
package com.dorretra.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dorretra.R;
import com.dorretra.adapter.CommentAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.feed.IconListParser;
import com.dorretra.fetch.CommentParser;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.model.Comment;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.TaggedStrings;
import com.dorretra.network.request.ApiClient;
import com.dorretra.network.request.ApiClient.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommentDialog extends Dialog{
	private ListView commentList;
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Holds the last page parsed by loadComments; appendHandler reads it and uses its size to
	 * restore the scroll position.
	 */
	private List<Comment> newComments = new ArrayList<Comment>();
	private TextView podcastTitle = null;
	public  View contentView = null;
	private boolean initialized = true;
	private ImageButton backButton;
	private ImageButton settingButton;
	private ImageButton sayButton;
	private ImageButton reflashButton;
	private ImageButton emoticonButton = null;
	private EditText messageInput;
	private RelativeLayout emoticonPanel;
	/**
	 * Touch timings and positions recorded by the list's touch listener; the swipe-to-close test
	 * in both the touch and item-click listeners compares them.
	 */
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	private float downX = 0;
    private float upX = 0;
    private float downY = 0;
    private float upY = 0;
 	private CommentParser commentParser = null;
 	private MediaInfo podcast = null;
 	/**
 	 * Set by an item click or long click; confirmDelete reads it when its yes button is pressed.
 	 */
 	private Comment selectedComment = null;
	/**
	 * Any other value blocks loading: onScroll increments it on every callback at the top, so it
	 * returns to 0 only when a non-empty page arrives or the list is reset.
	 */
	private int pageState = 0; // 0: next page may be loaded, 999: no more pages
	private int pageSize = 30;
	/**
	 * Row index sent as startRow; it advances by pageSize per non-empty page, so pageSize must
	 * match the numberOfRow value that loadComments sends.
	 */
	private int rowOffset = 0;
	public static String sharedText ="";
	/**
	 * Property key for the nickname that sendComment reads through getOrCreateProperty.
	 */
	private String nicknameKey = "NICKNAME";
	private PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	/**
	 * Runs after a page response. New rows are inserted one by one at index 0, so a page parsed as
	 * A, B, C ends up as C, B, A above the existing rows. Selecting position newComments.size()
	 * keeps the previous top row in view: after 30 new rows it sits at 30. An empty page sets
	 * pageState to 999, which stops paging until a reset.
	 */
	@SuppressLint("HandlerLeak")
	private Handler appendHandler = new Handler(){
		public void handleMessage(Message msg){
			if(newComments == null || newComments.size() == 0){
		    	pageState = 999;
	    	}else{ 
	    		rowOffset += pageSize;
	    		for(Comment c : newComments){
	    			comments.add(0, c);
	    		}
	    		adapter.notifyDataSetChanged();
	    		pageState = 0; 
	    	}
			commentList.setSelection(newComments.size());
			settingButton.setBackgroundResource(R.drawable.settings_white_icon);
			// Releases the guard set by sendComment or the refresh button; it stays held through
			// the reload until this point.
			loading=false;
		}
	};
	/**
	 * Guards sending and refreshing against overlapping requests; it is set when one starts and
	 * cleared by appendHandler or an error callback.
	 */
	private boolean loading = false;
	
	private CommentAdapter adapter ;
	
	private LinearLayout iconLayout;
	
	/**
	 * Reads the device ANDROID_ID once; it is handed to every CommentAdapter and compared with a
	 * comment's userId to find the device's own comments.
	 */
	public CommentDialog(Context context, MediaInfo podcast) {
		super(context);
		this.podcast = podcast;
		this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation2;
		this.context = context;
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.argb(239,238,238,255)));
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}
	/**
	 * Emoticon list, group image URLs and sorted group names; the worker thread in loadEmoticons
	 * fills them and groupHandler reads them.
	 */
	private List<TaggedStrings> emoticons = new ArrayList<TaggedStrings>();
	private Map<String,String> groupImages = new HashMap<String,String>();
	private ArrayList<String> groupKeys = new ArrayList<String>();
	/**
	 * Trimmed URL of the chosen emoticon, or empty when none is chosen; sendComment prefixes it to
	 * the text.
	 */
	private String selectedEmoticon ="";
	/**
	 * Resolves the 40 buttons imb_icon1 to imb_icon40 by resource name and clears the highlight on
	 * all but the one whose id is given; callers pass 0 to clear every one.
	 */
	private void highlightIcon(int id){
		for(int i=1;i<=40;i++){
			int imbId = context.getResources().getIdentifier("imb_icon"+i, "id",  context.getPackageName());
			ImageButton imb = (ImageButton)findViewById(imbId);
			if(id != imbId)
				imb.setBackgroundResource(R.drawable.thumb_transparent);
		}
	}
	/**
	 * Fills the 40 buttons with the group's icons in list order, loading each title as an image
	 * URL. Buttons beyond the group's size are hidden through the caught
	 * IndexOutOfBoundsException. Example: a group of 12 icons fills buttons 1 to 12 and hides 13
	 * to 40, which clearIcons shows again before the next group.
	 */
	private void loadIcons(String group){
		List<TaggedStrings> icons = filterByGroup(group);
		for(int i=1;i<=40;i++){
			int imbId = context.getResources().getIdentifier("imb_icon"+i, "id",  context.getPackageName());
			ImageButton iconImage = (ImageButton)findViewById(imbId);
			try{
				String url = icons.get(i-1).title;
				Picasso.with(context).load(url).fit().placeholder(R.drawable.imgloading).into(iconImage);
				iconImage.setOnClickListener(new View.OnClickListener() {
    				public String iconUrl = url;
    		    	@Override
      		  		public void onClick(View v) {
						// Tapping the selected icon again deselects it; tapping another one
						// selects it, clears the other highlights and shows the send button, so an
						// emoticon can be sent alone.
						if(selectedEmoticon.equals(iconUrl.trim())){
							v.setBackgroundResource(R.drawable.thumb_transparent);
							selectedEmoticon = "";
						}else{
							v.setBackgroundResource(R.drawable.ok);
							selectedEmoticon = iconUrl.trim();
							highlightIcon(v.getId());
							reflashButton.setVisibility(View.GONE);
							sayButton.setVisibility(View.VISIBLE);
						}
      	    		}
      	    	});
			}catch(IndexOutOfBoundsException ioobe){
				// fewer icons in this group than buttons
				iconImage.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Each view's background must already be an AnimationDrawable, which is why callers set
	 * setting_ani_icon first; otherwise the cast fails. start is posted to the view's queue, so it
	 * runs after the current call returns.
	 */
	private void startAnimation(View... views){
		for(View view : views){
			final AnimationDrawable animation = (AnimationDrawable) view.getBackground();
	    	view.post(new Runnable() {
	    	    public void run() {
	    	    	animation.start();
	    	    }
	    	});
		}
	}
	
	/**
	 * Keeps the emoticons whose subtitle equals the group, in their original order; an unknown
	 * group gives an empty list, which hides all 40 buttons.
	 */
	private List<TaggedStrings> filterByGroup(String group){
		List<TaggedStrings> ret = new ArrayList<TaggedStrings> ();
		for(TaggedStrings ts : emoticons){
			if(ts.subtitle.equals(group))
				ret.add(ts);
		}
		return ret;
	}
	
	/**
	 * Requests 30 rows from rowOffset for the current podcast title and returns at once; onSuccess
	 * parses the rows and appendHandler updates the list. Nothing is requested when podcast is
	 * null.
	 */
	private void loadComments(){
		if(!initialized && comments == null){
			System.exit(1);
		}
		if(podcast != null){
			QueryParams params = new QueryParams();
			try{
				params.put("podcastTitle",podcast.getTitle());
				params.put("startRow", rowOffset + "");
				params.put("numberOfRow", "30");
			}catch(Exception e){
				e.printStackTrace();
			}
			new ApiClient().postRequest(context, PodcastManager.baseUrl +"statistic/commentsselect.do", params, new ResponseCallback() {
				
				@Override
				public void onSuccess(int statusCode, JSONObject json) {
					commentParser =  new CommentParser(context);
	
					// newComments is replaced rather than appended to, so appendHandler always
					// sees exactly one page.
					newComments = commentParser.parse(json);
					appendHandler.sendEmptyMessage(0);
				}
				
				@Override
				public void onError(int errorCode, VolleyError error) {
					Toast.makeText(context, "connection Error", Toast.LENGTH_SHORT).show();
					// Message 2 only restores the settings icon; pageState stays above 0, so no
					// further page is fetched until a reset.
					deleteHandler.sendEmptyMessage(2);
					loading = false;
				}
				
			});
			
		}
	}
	
	/**
	 * Asks before deleting. Yes posts the podcast title and the selected comment's androidId to
	 * the delete endpoint while the settings icon animates, and success reloads the whole list
	 * through deleteHandler message 1.
	 */
	private void confirmDelete(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message = context.getResources().getString(R.string.delete_comment);
		String yesTitle = context.getResources().getString(R.string.yes);
		String noTitle = context.getResources().getString(R.string.no);		
        builder.setMessage(message)
               .setCancelable(true)
               .setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id){
    				   QueryParams params = new QueryParams();
           				
    				   settingButton.setBackgroundResource(R.drawable.setting_ani_icon);
    				   startAnimation(settingButton);
    				   try{
        					params.put("podcastTitle",podcast.getTitle());
        					params.put("android_id",selectedComment.androidId);
        				}catch(Exception e){
        					e.printStackTrace();
        				}
    				   new ApiClient().postRequest(context, PodcastManager.baseUrl +"statistic/deletecommentAndroid.do", params, new ResponseCallback() {
        				
        				@Override
        				public void onSuccess(int statusCode, JSONObject json) {
        					deleteHandler.sendEmptyMessage(1);
        				}
        				
        				@Override
        				public void onError(int errorCode, VolleyError error) {
        					Toast.makeText(context, "connection Error", Toast.LENGTH_SHORT).show();
        					deleteHandler.sendEmptyMessage(2);
        				}
        				
        			});
    				  
    			   }
    			   
               })
               .setNegativeButton(noTitle, new DialogInterface.OnClickListener() {
    			  public void onClick(DialogInterface dialog, int id){
    					 dialog.cancel();
    			  }
               });
        AlertDialog alert = builder.create();
        alert.show();	
	}
	/**
	 * Fetches emoticon data only while the list is still empty, so it loads the first time the
	 * panel opens. The parser runs on a new thread, stores its results in fields and signals
	 * groupHandler, which builds the group strip.
	 */
	private void loadEmoticons(){
		if(emoticons == null || emoticons.size() == 0){
			new Thread(new Runnable() {
				public void run() {
					IconListParser iconParser = new IconListParser(context);
					iconParser.loadIcons();
					emoticons = iconParser.getItems();
					groupImages = iconParser.getIconMap();
					groupKeys = new ArrayList<String>(groupImages.keySet());
					// Sorting fixes the order of the group images and makes the alphabetically
					// first name the group that groupHandler shows first.
					Collections.sort(groupKeys);
					groupHandler.sendEmptyMessage(0);
				}
			}).start();
			
		}
	}
	/**
	 * Adds one 35 dp square image per group to iconLayout, with 20 px side margins, in groupKeys
	 * order; tapping one resets the 40 buttons and fills them with that group.
	 */
	private void showGroupIcons(){
		for(final String groupKey : groupKeys){
			ImageView groupImage = new ImageView(context);
			int size =(int)PodcastManager.getInstance().dpToPx(35, context);
			groupImage.setLayoutParams(new ViewGroup.LayoutParams(size, size));
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(groupImage.getLayoutParams());
			marginParams.setMargins(20, 0, 20, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
	        groupImage.setLayoutParams(layoutParams);
	        
	        Picasso.with(context).load(groupImages.get(groupKey)).fit().placeholder(R.drawable.imgloading).into(groupImage);
			iconLayout.addView(groupImage);
			groupImage.setOnClickListener(new View.OnClickListener() {
				public String group = groupKey;
		    	@Override
			   public void onClick(View v) {
		    		clearIcons();
		    		loadIcons(group);
	    		}
	    	});
		}
	}
	
	/**
	 * Undoes loadIcons: it clears each button's background and image and shows any hidden buttons
	 * again, so a larger group can use them. selectedEmoticon is left unchanged.
	 */
	private void clearIcons(){
		for(int i=1;i<=40;i++){
			int imbId = context.getResources().getIdentifier("imb_icon"+i, "id",  context.getPackageName());
			ImageButton iconImage = (ImageButton)findViewById(imbId);
			iconImage.setBackgroundResource(R.drawable.thumb_transparent);
			iconImage.setImageResource(R.drawable.thumb_transparent);
			iconImage.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Checks the profile, trims and caps the text, then posts it; the loading flag blocks a second
	 * send until this one ends.
	 */
	public void sendComment(){
		if(!loading){// prevents sending the same comment repeatedly
			loading=true;
		}else{
			return;
		}
	    String name = "";
	    String stars = "";
		try {
			// A null or FIRST nickname, or one that is blank after trimming, stops the send: the
			// settings dialog opens, the send button stays visible and loading is released so the
			// user can retry.
			name = PodcastManager.getInstance().getOrCreateProperty(database, nicknameKey);
			if (name == null || name.equals("FIRST")) {
				name = "";
				PodcastManager.getInstance().showToast(context, R.string.input_nick);

				reflashButton.setVisibility(View.GONE);
				sayButton.setVisibility(View.VISIBLE);
				CommentSettingDialog commentSetting = new CommentSettingDialog(context,podcast);
				commentSetting.requestWindowFeature(Window.FEATURE_NO_TITLE);
				commentSetting.show();
				loading = false;
				return;
			} else {
				name = name.trim();
				if (name.length() == 0) {
					PodcastManager.getInstance().showToast(context, R.string.input_nick);

					reflashButton.setVisibility(View.GONE);
					sayButton.setVisibility(View.VISIBLE);
					CommentSettingDialog commentSetting = new CommentSettingDialog(context,podcast);
					commentSetting.requestWindowFeature(Window.FEATURE_NO_TITLE);
					commentSetting.show();
					loading = false;
					return;
				}
			}
			// The SEX property must be exactly 10 or 11; anything else, null included, opens the
			// settings dialog in the same way.
			stars = PodcastManager.getInstance().getOrCreateProperty(database, "SEX");
			if(stars==null){
				PodcastManager.getInstance().showToast(context, R.string.input_gender);
				CommentSettingDialog commentSetting = new CommentSettingDialog(context,podcast);
				reflashButton.setVisibility(View.GONE);
				sayButton.setVisibility(View.VISIBLE);
				commentSetting.requestWindowFeature(Window.FEATURE_NO_TITLE);
				commentSetting.show();
				loading = false;
				return;
			}else if(!stars.equals("10")&&!stars.equals("11")){
				PodcastManager.getInstance().showToast(context, R.string.input_gender);
				CommentSettingDialog commentSetting = new CommentSettingDialog(context,podcast);
				reflashButton.setVisibility(View.GONE);
				sayButton.setVisibility(View.VISIBLE);
				commentSetting.requestWindowFeature(Window.FEATURE_NO_TITLE);
				commentSetting.show();
				loading = false;
				return;
			}
			
		} catch (Exception e) {
			// An exception from these lookups is only logged, so the send goes on with name and
			// stars as read so far, which may be empty strings.
			e.printStackTrace();
		}
		
		String comment = messageInput.getText().toString().trim();
		// A send needs either non-empty trimmed text or a selected emoticon; otherwise it stops
		// and releases loading.
		if(!((comment!=null&&comment.length()!=0)||(selectedEmoticon!=null&&!selectedEmoticon.equals("")))){
			loading = false;
			return;
		}
		// Caps the final text near 1000 characters. Example: a 40-character emoticon and 980
		// characters of text total 1020, so the text is cut to 959; with the joining space the
		// sent comment is 40 + 1 + 959 = 1000 characters.
		if(comment.length() + selectedEmoticon.length() >= 1000){
			comment = comment.substring(0,999-selectedEmoticon.length());
		}
		// Nicknames of 50 or more characters are cut to their first 49.
		if(name.length() >= 50){
			name = name.substring(0,49);
		}
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if(selectedEmoticon != null && !selectedEmoticon.equals("")){
			comment = selectedEmoticon+" "+comment;
		}
		// The input is cleared before the request is made, whatever the outcome.
		messageInput.setText("");
		settingButton.setBackgroundResource(R.drawable.setting_ani_icon);
		
	    startAnimation(settingButton);
		QueryParams params = new QueryParams();
		
		try{
			params.put("podcastTitle",podcast.getTitle());
			params.put("nickName", name);
			params.put("comment",comment);
			params.put("android_id",android_id);
			params.put("podcastStars",stars);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		new ApiClient().postRequest(context, PodcastManager.baseUrl +"statistic/commentinsert.do", params, new ResponseCallback() {
			
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				// Success reloads the list from row 0; loading stays true until appendHandler
				// receives that first page.
				deleteHandler.sendEmptyMessage(1);
				
			}
			
			@Override
			public void onError(int errorCode, VolleyError error) {
				Toast.makeText(context, "connection Error", Toast.LENGTH_SHORT).show();
				deleteHandler.sendEmptyMessage(2);
				loading = false;
			}
		});
		}
	
	/**
	 * Builds the group strip, then shows the first sorted group if there is one, once the worker
	 * thread in loadEmoticons has filled the fields.
	 */
	@SuppressLint("HandlerLeak")
	private Handler groupHandler = new Handler(){
		public void handleMessage(Message msg){
			showGroupIcons();
			if(!groupKeys.isEmpty())
				loadIcons(groupKeys.get(0));
		}
	};
	/**
	 * Resets paging and binds a new empty adapter, the same steps as deleteHandler message 1.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resetHandler = new Handler(){
		public void handleMessage(Message msg){
			rowOffset=0;
	    	pageState = 0;
	    	comments = new ArrayList<Comment>();
			newComments = new ArrayList<Comment>();
			adapter = new CommentAdapter(context, comments, androidId);
			commentList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Handles the end of a send or delete; every message restores the static settings icon.
	 * Message 1 clears paging and binds a new empty adapter, so the scroll listener sees the top
	 * row with pageState 0 and loads page one again. Message 2 changes nothing else.
	 */
	@SuppressLint("HandlerLeak")
	private Handler deleteHandler = new Handler(){
		public void handleMessage(Message msg){
			settingButton.setBackgroundResource(R.drawable.settings_white_icon);
			if(msg.what == 1){ // reloads the whole list
				rowOffset=0;
		    	pageState = 0;
		    	comments = new ArrayList<Comment>();
				newComments = new ArrayList<Comment>();
				adapter = new CommentAdapter(context, comments, androidId);
				commentList.setAdapter(adapter);
			}else if(msg.what ==2){
			}
		}
	};
	private Context context;
	private String androidId;
	/**
	 * Opens the database used for the nickname and SEX properties, sets the title, then binds
	 * every view and listener; the emoticon panel starts hidden and the refresh button shows in
	 * place of send.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.comment);
    	try{
    		dbHelper = new PodcastDatabaseHelper(getContext());
			database = dbHelper.getWritableDatabase();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	podcastTitle = (TextView)findViewById(R.id.podcast_title);
    	if(podcast != null){
    		// replaceAll removes every occurrence of To followed by a space, not only a leading
    		// one.
    		podcastTitle.setText("\t"+podcast.getTitle().replaceAll("To ", ""));
    	}else{
    		System.exit(1);
    	}
    	messageInput = (EditText)findViewById(R.id.et_message);
    	messageInput.addTextChangedListener(new TextWatcher() {

    		  @Override
    		  public void afterTextChanged(Editable s) {
    			  // Non-empty input shows the send button; empty input shows the refresh button.
    			  if(messageInput.getText().length()>0){
    			    	reflashButton.setVisibility(View.GONE);
    			    	sayButton.setVisibility(View.VISIBLE);
    			    }else{
    			    	reflashButton.setVisibility(View.VISIBLE);
    			    	sayButton.setVisibility(View.GONE);
    			    }
    		  }

    		  @Override
    		  public void beforeTextChanged(CharSequence s, int start,
    		      int count, int after) {
    		  }

    		  @Override
    		  public void onTextChanged(CharSequence s, int start,
    		      int before, int count) {
    		  }
    		});
    	commentList = (ListView)findViewById(R.id.comment_row);
    	commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adView, View target, int position,
					long id) {
				// The touch listener has already recorded this gesture, so the same test tells a
				// fast rightward swipe from a tap: under 300 ms, more than 190 px to the right and
				// less than 100 px vertically. Example: a press at x 40 released at x 260 after
				// 200 ms, with 30 px of vertical drift, closes the dialog.
				if (touchUpTime - touchDownTime < 300 && upX - downX > 190 && Math.abs(upY - downY) < 100) { // a quick swipe to the right closes the dialog
					CommentDialog.this.dismiss();
				} else {
					selectedComment = (Comment) commentList.getItemAtPosition(position);
					if (selectedComment != null) {
						// A comment whose userId equals this device's ANDROID_ID is treated as the
						// user's own and offered for deletion; any other comment adds a mention
						// instead.
						if (selectedComment.userId.equals(androidId)) {
							confirmDelete();
						} else {
							// Prepends # and the nickname once; the indexOf check stops a second
							// tap on the same author from adding it twice. The cursor then moves
							// to the end and the keyboard is forced open.
							String name = "#" + selectedComment.nickName + " ";
							int index = messageInput.getText().toString().indexOf(name);
							if (index == -1) {
								messageInput.setText(name +" "+ messageInput.getText().toString());
								messageInput.requestFocus();
								messageInput.setSelection(messageInput.length());
							}
							InputMethodManager imm = (InputMethodManager) context.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED); 
						}
					}
				}
			}
    	});
    	commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				selectedComment = (Comment) commentList.getItemAtPosition(position);
				if(selectedComment!= null && selectedComment.text != null && !selectedComment.text.equals("") ){
					// Below Honeycomb only the older text ClipboardManager exists; from Honeycomb
					// on, the text is stored as a ClipData.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
						clipboard.setText(selectedComment.text);
					}else{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
						android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", selectedComment.text);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(context, "Text is copied .....", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
    	});
    	commentList.setOnTouchListener(new View.OnTouchListener() {
    		@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent event) {
    			switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN: {
    				// Zeroing upX on each press keeps upX - downX at or below 0 until the release,
    				// so values from the last gesture can't close the dialog during a new one.
    				touchDownTime = 0;
    				downX = 0;
    				touchUpTime = 0;
    				upX = 0;
    				touchDownTime = System.currentTimeMillis();
    				downX = event.getX();
    				downY = event.getY();
    				break;
    			}
    			case MotionEvent.ACTION_UP: {
    				touchUpTime = System.currentTimeMillis();
    				upX = event.getX();
    				upY = event.getY();
    				break;
    			}
    			default:
    				break;
    			}
    			// Checked after every event, but only a release can pass it, since before then upX
    			// is 0. Returning false leaves scrolling and item clicks to the list.
    			if (touchUpTime - touchDownTime < 300 && upX - downX > 190 && Math.abs(upY - downY) < 100) { // a quick swipe to the right closes the dialog
    				CommentDialog.this.dismiss();
    			}
				return false;
			}
    	});
    	reflashButton = (ImageButton)findViewById(R.id.imb_reflash);
    	reflashButton.setOnClickListener(new View.OnClickListener() {
    	       
			// Ignored while a load or send is running. Otherwise it clears paging, sets loading
			// (which appendHandler clears) and binds an empty adapter, so the scroll listener
			// fetches page one.
			public void onClick(View v) {
				if(!loading){
					rowOffset=0;
			    	pageState = 0;
			    	loading = true;
			    	comments = new ArrayList<Comment>();
					newComments = new ArrayList<Comment>();
					adapter = new CommentAdapter(context, comments, androidId);
					commentList.setAdapter(adapter);
				}
			}
    	});
    	sayButton = (ImageButton)findViewById(R.id.say_comment_btn);
    	sayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// sendComment reads selectedEmoticon before the following lines clear the choice,
				// so this order keeps an emoticon in the sent comment.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				reflashButton.setVisibility(View.VISIBLE);
				sayButton.setVisibility(View.GONE);
				sendComment();
				emoticonPanel.setVisibility(View.GONE);
				highlightIcon(0);
				selectedEmoticon = "";
			}
    	});
    	reflashButton.setVisibility(View.VISIBLE);
    	sayButton.setVisibility(View.GONE);
    	backButton = (ImageButton)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					CommentDialog.this.cancel();
				}catch(Throwable t){t.printStackTrace();}
			}
		});
		settingButton = (ImageButton)findViewById(R.id.btn_comment_setting);
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommentSettingDialog commentSetting = new CommentSettingDialog(context,podcast);
				commentSetting.requestWindowFeature(Window.FEATURE_NO_TITLE);
				commentSetting.show();
			}
		});
		emoticonPanel = (RelativeLayout)findViewById(R.id.rr_emo);
		emoticonPanel.setVisibility(View.GONE);
		emoticonButton = (ImageButton)findViewById(R.id.imb_emo);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hiding the panel also drops the emoticon choice; showing it loads the emoticon
				// data on first use.
				if(emoticonPanel.isShown()){
					emoticonPanel.setVisibility(View.GONE);
					highlightIcon(0);
					selectedEmoticon = "";
				}else{
					loadEmoticons();		
					emoticonPanel.setVisibility(View.VISIBLE);
				}
			}
		});
		iconLayout = (LinearLayout)findViewById(R.id.ll_icon);
    }
	
	/**
	 * Attaches the paging scroll listener and binds an adapter over the current list; with the
	 * list at its top, the listener starts the first page load.
	 */
	@Override
	public void onStart() {
		commentList.setOnScrollListener(new ScrollListener());
		adapter = new CommentAdapter(context, comments, androidId);	
		commentList.setAdapter(adapter);	
	}
	/**
	 * Closes the database and helper opened in onCreate.
	 */
	@Override
	public void onStop(){
		super.onStop();
		
		if(database != null){
			database.close();
		}
		if(dbHelper!= null){
			dbHelper.close();
		}
	}
	/**
	 * Last scroll state, held statically, so every instance shares it and other classes can read
	 * it.
	 */
	public static int scrollState = 0;
	/**
	 * First visible position at the previous scroll-state change; it starts at -1, so the first
	 * comparison sets scrollingUp to false.
	 */
	private int lastFirstVisible = -1;
	public static boolean scrollingUp = false;
	
	private class ScrollListener implements AbsListView.OnScrollListener{
		/**
		 * Loads the previous page whenever the first row is visible and pageState is 0. pageState
		 * grows on every callback at the top, so repeated callbacks while a request is pending
		 * never start another. A non-empty page resets it to 0 and moves the selection off the
		 * top, so the next load needs the user to scroll up again.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if(firstVisibleItem == 0){
				if(pageState == 0){
					settingButton.setBackgroundResource(R.drawable.setting_ani_icon);
				    startAnimation(settingButton);
					loadComments();
				}
				pageState++;
			}
		}
		/**
		 * Compares the first visible position with the previous one to set scrollingUp; a smaller
		 * position means the list moved toward its first row.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			CommentDialog.scrollState = scrollState;
			if (view.getId() == commentList.getId()) {
				final int currentFirstVisibleItem = commentList.getFirstVisiblePosition();	
				if (currentFirstVisibleItem > lastFirstVisible) {
					scrollingUp = false;
				} else if (currentFirstVisibleItem < lastFirstVisible) {
					scrollingUp = true;
				}
				lastFirstVisible = currentFirstVisibleItem;
			}
		}
	};	
}
