/*
 * Builds rows for a list of comments. Each call inflates a fresh row: the current user's own
 * comments get comment_my_row and all others get comment_row. The row is then filled with the
 * comment's text, date, nickname and optional image. Nickname color comes from colorIndex, and an
 * icon comes from the stars field. The fling state and direction are read from static fields in
 * CommentDialog to choose a slide animation.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.model.Comment;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A comment list adapter. A list item is inflated using comment_row.xml,
 * or comment_my_row.xml for the current user's comments;
 * row views aren't reused
 */
public class CommentAdapter extends BaseAdapter
{
	/**
	 * Nickname colors: colorIndex 1 to 6 pick teal through red in declaration order, and any other
	 * index gets blue.
	 */
	private int tealColor = Color.rgb(41, 150, 173);
	private int amberColor = Color.rgb(208, 147, 6);
	private int pinkColor = Color.rgb(205, 64, 115);
	private int purpleColor = Color.rgb(133, 68, 214);
	private int greenColor = Color.rgb(79, 173, 45);
	private int redColor = Color.rgb(192, 61, 51);
	private int blueColor = Color.rgb(52, 140, 212);

	private Context context;
	private List<Comment> comments;
	private LayoutInflater inflater;
	private String currentUserId;

	public CommentAdapter(Context context, List<Comment> comments, String userId)
	{
		this.context = context;
		this.comments = comments;
		this.inflater = LayoutInflater.from(context);
		this.currentUserId = userId;
	}

	@Override
	public int getCount()
	{
		// A null list shows as empty. getItem then returns the boxed Integer 0 rather than a
		// Comment.
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int location)
	{
		return comments == null ? 0 : comments.get(location);
	}

	@Override
	public long getItemId(int location)
	{
		return location;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// comment.userId must not be null, because equals is called on it.
		Comment comment = comments.get(position);
		if (comment.userId.equals(currentUserId))
		{
			convertView = inflater.inflate(R.layout.comment_my_row, null);
		}
		else
		{
			convertView = inflater.inflate(R.layout.comment_row, null);
		}
		// A new holder is built for every row. The tag is set but never read back here, because
		// rows are always inflated fresh.
		ViewHolder holder = new ViewHolder();
		holder.rowContainer = (LinearLayout)convertView.findViewById(R.id.ll_row);
		holder.eachRow = (LinearLayout)convertView.findViewById(R.id.eachrow);
		holder.userId = (TextView)convertView.findViewById(R.id.android_id);
		holder.commentText = (TextView)convertView.findViewById(R.id.comment);
		holder.date = (TextView)convertView.findViewById(R.id.auto_date);
		holder.nickName = (TextView)convertView.findViewById(R.id.nickName);
		holder.genderIcon = (TextView)convertView.findViewById(R.id.iv_gender);
		holder.image = (ImageView)convertView.findViewById(R.id.iv_img);
		convertView.setTag(holder);

		holder.userId.setText(comment.userId);
		holder.commentText.setText(comment.text);
		holder.date.setText(comment.date);
		holder.nickName.setText(comment.nickName);
		
		// The image view is shown only for a non-empty link. Picasso scales the image to the
		// view's size and shows a loading placeholder until it arrives.
		if (comment.link != null && !comment.link.equals(""))
		{
			holder.image.setVisibility(View.VISIBLE);
			Picasso.with(context).load(comment.link).fit().placeholder(R.drawable.imgloading).into(holder.image);
		}
		else
		{
			holder.image.setVisibility(View.GONE);
		}

		// Example: colorIndex 3 gives pink, while 0 or 7 gives blue.
		if (comment.colorIndex == 1)
		{
			holder.nickName.setTextColor(tealColor);
		}
		else if (comment.colorIndex == 2)
		{
			holder.nickName.setTextColor(amberColor);
		}
		else if (comment.colorIndex == 3)
		{
			holder.nickName.setTextColor(pinkColor);
		}
		else if (comment.colorIndex == 4)
		{
			holder.nickName.setTextColor(purpleColor);
		}
		else if (comment.colorIndex == 5)
		{
			holder.nickName.setTextColor(greenColor);
		}
		else if (comment.colorIndex == 6)
		{
			holder.nickName.setTextColor(redColor);
		}
		else
		{
			holder.nickName.setTextColor(blueColor);
		}

		// Only during a fling does the row get an animation, sliding up or down according to the
		// scroll direction recorded in CommentDialog.
		if (CommentDialog.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			if (CommentDialog.scrollingUp)
			{
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrollup);
				holder.eachRow.setAnimation(animation);
			}
			else
			{
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrolldown);
				holder.eachRow.setAnimation(animation);
			}
		}
		// A non-null stars (the gender code) must be a decimal integer, or Integer.valueOf throws
		// NumberFormatException. 10 and 11 get their own icons. 100 also swaps the row bubble, and
		// any other number gets the question icon. No other branch has to reset the bubble because
		// rows are never reused.
		if(comment.stars != null)
		{
			int gender = Integer.valueOf(comment.stars);
			if (gender == 10)
			{
				holder.genderIcon.setBackgroundResource(R.drawable.sex_boy_small);
			}
			else if (gender == 11)
			{
				holder.genderIcon.setBackgroundResource(R.drawable.sex_girl_small);
			}
			else if(gender == 100)
			{
				holder.rowContainer.setBackgroundResource(R.drawable.bubble_yellow);
				holder.genderIcon.setBackgroundResource(R.drawable.ic_launcher);
			}
			 
			else
			{
				holder.genderIcon.setBackgroundResource(R.drawable.sex_question_small);
			}
		}
		else
		{
			holder.genderIcon.setBackgroundResource(R.drawable.thumb_transparent);
		}
		return convertView;
	}

	private class ViewHolder
	{
		private LinearLayout rowContainer;
		private LinearLayout eachRow;
		private TextView userId;
		private TextView commentText;
		private TextView date;
		private TextView nickName;
		private TextView genderIcon;
		private ImageView image;
	}
}
