/*
 * Shows a lecture's comments in a list, each with its author's name, its posting time as hours and
 * minutes, and its text. A remove control appears on comments written by the authenticated user,
 * or on every comment when that user is staff. Tapping it hands the comment back to the owning
 * LectureCommentsFragment's deleteComment. getView reuses rows through a ViewHolder kept in the
 * row tag.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CommentAdapter extends BaseAdapter {
	private Activity activity;
	private static LayoutInflater inflater = null;
    public List<Comment> data;
    private Person user;
    private LectureCommentsFragment fragment;
 
    /**
     * Keeps the given list itself, so the count and rows follow later changes to that list.
     */
    public CommentAdapter(Activity activity, List<Comment> comments, LectureCommentsFragment fragment) {
        this.activity = activity;
        data = comments;
        this.fragment = fragment;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        user = GlobalContents.getGlobalContents(this.activity).getAuthenticatedUser();
    }
 
    /**
     * A null list counts as empty rather than failing.
     */
    public int getCount() {
        return data == null ? 0 : data.size();
    }
 
    public View getItem(int position) {
        return null;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public static class ViewHolder {
    	public Comment comment;
    	public TextView commentMemberName;
    	public TextView commentTime;
    	public TextView commentText;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        // New rows get a fresh holder. Recycled rows bring theirs back from the tag set at the end
        // of the previous getView call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_comment, null);
            
            holder = new ViewHolder();
            holder.commentMemberName = (TextView) convertView.findViewById(R.id.commentMemberName);
        	holder.commentTime = (TextView) convertView.findViewById(R.id.commentTime);
        	holder.commentText = (TextView) convertView.findViewById(R.id.commentText);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Set the comment
        holder.comment = data.get(position);
        
        // Set the comment text and name
        holder.commentText.setText(holder.comment.getText());
        holder.commentMemberName.setText(holder.comment.getMemberName());
        
        // Set the comment time
        Calendar dateToSpecTime = new GregorianCalendar();
        // The comment date is taken as seconds since the epoch.
        dateToSpecTime.setTime(new Timestamp(holder.comment.getDate() * 1000L));
        dateToSpecTime.setTimeZone(TimeZone.getDefault());
        dateToSpecTime.set(Calendar.SECOND, 0);
        
        // Shows only hour and minute in 24-hour form, in the device's default time zone, after the
        // timePre string and a space.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        holder.commentTime.setText(activity.getString(R.string.timePre) + " " + timeFormat.format(dateToSpecTime.getTime()));
        
        // Set the remove button
        if (holder.comment.getMemberID() == user.getMemberID() || user.isStaff(activity)) {
        	convertView.findViewById(R.id.removeLayout).setVisibility(View.VISIBLE);
        	// The comment rides on the remove view's tag, so a click sends the comment the row
        	// currently shows, even after recycling.
        	convertView.findViewById(R.id.remove).setTag(holder.comment);
        	convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.deleteComment((Comment) v.getTag());
				}
			});
        } else {
        	// Hidden explicitly because a recycled row may have shown the control for another
        	// comment.
        	convertView.findViewById(R.id.removeLayout).setVisibility(View.GONE);
        }
        
        // The holder is tagged here for both new and recycled rows.
        convertView.setTag(holder);
        return convertView;
    }
    
}
