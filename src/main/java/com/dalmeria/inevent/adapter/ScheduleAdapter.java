/*
 * Binds a mixed list of lectures and meetings to schedule rows, with per-row selection of lectures
 * and a text filter. The constructor reads the signed-in user and the current event once.
 * setDataSet supplies the list, getView renders each row from dataSet, and getFilter swaps dataSet
 * for a filtered subset of dataBackup. Selection is stored in mSelection by row position in
 * whatever dataSet holds at the time, so a filter or a new data set changes which item a stored
 * position points to; getCurrentCheckedPosition turns the flags back into Lecture objects.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class ScheduleAdapter extends BaseAdapter implements Filterable
{
	// Static, so each new adapter replaces the inflater that every instance uses in getView.
	private static LayoutInflater inflater = null;

	// Maps row position to a checked flag; positions with no entry read as false, so only selected
	// rows need an entry.
	private SparseBooleanArray mSelection = new SparseBooleanArray();

	// True only when an authenticated user exists and is staff; it is fixed for the adapter's
	// lifetime.
	private boolean organizer = false;
	// True when the current event's approved value is the string "1".
	private boolean approved = true;

	private Activity activity;

	// Rows currently shown: either the full list or the filter's result.
	protected List<SortableModel> dataSet = new ArrayList<SortableModel>();
	// Unfiltered list that every filter pass starts from; after setDataSet it is the same list
	// object as dataSet.
	public List<SortableModel> dataBackup = new ArrayList<SortableModel>();

	private Person user;
	private Dao<Person, Integer> personDao;

	public ScheduleAdapter(Activity activity)
	{
		this.activity = activity;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		GlobalContents gc = GlobalContents.getGlobalContents(activity);
		user = gc.getAuthenticatedUser();
		organizer = (user != null && user.isStaff(activity));
		approved = gc.getCurrentEvent().getApproved().equals("1");

		try
		{
			// A failed DAO lookup is only logged, and personDao then stays null.
			DatabaseHelper dh = ContentHelper.getDbHelper(activity);
			personDao = dh.getPersonDao();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void setDataSet(List<SortableModel> dataSet)
	{
		// Both fields now point to one list, so later addToDataSet calls grow dataBackup too until
		// a filter replaces dataSet. Invalidation makes the list view rebuild its rows.
		this.dataSet = dataSet;
		this.dataBackup = dataSet;
		notifyDataSetInvalidated();
	}

	public void addToDataSet(SortableModel lecture)
	{
		// Does not notify the view; the caller must call notifyDataSetChanged for the new row to
		// appear.
		this.dataSet.add(lecture);
	}

	public void setNewSelection(int position, boolean value)
	{
		// Meeting rows cannot be selected, and a request for one is ignored without notifying.
		if (getItem(position) instanceof Lecture)
		{
			mSelection.put(position, value);
			notifyDataSetChanged();
		}
	}

	public boolean isPositionChecked(int position) throws ArrayIndexOutOfBoundsException
	{
		// Returns false for any position never selected or since deleted.
		return mSelection.get(position);
	}

	public List<Lecture> getCurrentCheckedPosition()
	{
		// Walks every visible position and keeps, in list order, those that are flagged and hold a
		// Lecture. For example, flags at 0 and 2 over [Lecture, Meeting, Lecture] yield both
		// lectures.
		int size = dataSet.size();

		List<Lecture> ids = new ArrayList<Lecture>();

		for (int i = 0; i < size; i++)
		{
			boolean selected = false;
			try
			{
				selected = mSelection.get(i);
			} catch (NullPointerException e)
			{		
			}
			// Keys are only put for positions that held a Lecture when they were selected; a filter
			// may since have moved a meeting there.
			if (selected && dataSet.get(i) instanceof Lecture)
			{
				ids.add((Lecture) dataSet.get(i));
			}
		}

		return ids;
	}

	public void removeSelection(int position)
	{
		if (getItem(position) instanceof Lecture)
		{
			// Deleting the key rather than storing false keeps the array limited to selected
			// positions.
			mSelection.delete(position);
			notifyDataSetChanged();
		}
	}

	public void clearSelection()
	{
		// A fresh array drops every flag at once, including flags for positions beyond the current
		// list.
		mSelection = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return dataSet.size();
	}

	@Override
	public SortableModel getItem(int position)
	{
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Any item that is not a Lecture is cast to Meeting, so dataSet must hold only these two
		// kinds.
		return (dataSet.get(position) instanceof Lecture) ? ((Lecture) dataSet.get(position)).getActivityID() : ((Meeting) dataSet.get(position)).getMeetingID();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		ViewHolder holder;

		// Rows are recycled: a new row is inflated and its child views are cached in a ViewHolder
		// tag, while a reused row takes the cached holder. Every view state below must therefore
		// be set on each call.
		if (convertView == null)
		{
			// Inflated without a parent, so the inflater applies no layout params from the row's
			// root.
			vi = inflater.inflate(R.layout.adapter_schedule, null);

			holder = new ViewHolder();

			holder.layoutSelector = (View) vi.findViewById(R.id.layoutSelector);
			holder.lectureTitle = (NewTextView) vi.findViewById(R.id.lectureTitle);
			holder.lectureSpeakers = (NewTextView) vi.findViewById(R.id.lectureSpeakers);
			holder.lectureTimeBegin = (NewTextView) vi.findViewById(R.id.lectureTimeBegin);
			holder.lectureTimeEnd = (NewTextView) vi.findViewById(R.id.lectureTimeEnd);
			holder.starLoading = (ProgressBar) vi.findViewById(R.id.starLoading);
			holder.selectionMarker = (TextView) vi.findViewById(R.id.selectionMarker);
			holder.starEnroll = (NewTextView) vi.findViewById(R.id.starEnroll);
			holder.lectureTag1 = (TextView) vi.findViewById(R.id.lectureTag1);
			holder.lectureTag2 = (TextView) vi.findViewById(R.id.lectureTag2);

			vi.setTag(holder);
		} else
		{
			holder = (ViewHolder) vi.getTag();
		}

		if (!organizer && approved)
		{
			holder.starEnroll.setVisibility(View.VISIBLE);
		} else
		{
			holder.starEnroll.setVisibility(View.GONE);
		}

		// Reset first because a recycled row may still show the selected border of the row it last
		// displayed.
		holder.selectionMarker.setBackgroundResource(R.color.backgroundInner);

		if (mSelection.get(position))
		{
			holder.selectionMarker.setBackgroundResource(R.color.selectedBorder);
		}

		SortableModel data = null;

		data = dataSet.get(position);

		if (data instanceof Lecture)
		{
			Lecture lecture = (Lecture) data;

			holder.lectureTitle.setText(lecture.getName());

			holder.lectureSpeakers.setText("");

			List<Tag> tags = lecture.getTags();

			// Shows zero, one or two tag chips; with tags [a, b, c] only a and b appear. Each
			// chip's background drawable is recolored with Color.parseColor, which throws on a
			// color string it cannot parse.
			if (tags.size() > 0)
			{
				holder.lectureTag1.setText(tags.get(0).getName());
				holder.lectureTag1.setVisibility(View.VISIBLE);

				GradientDrawable gd = (GradientDrawable) holder.lectureTag1.getBackground();
				gd.setColor(Color.parseColor(tags.get(0).getColor()));
			} else
			{
				holder.lectureTag1.setVisibility(View.GONE);
			}

			if (tags.size() > 1)
			{
				holder.lectureTag2.setText(tags.get(1).getName());
				holder.lectureTag2.setVisibility(View.VISIBLE);

				GradientDrawable gd = (GradientDrawable) holder.lectureTag2.getBackground();
				gd.setColor(Color.parseColor(tags.get(1).getColor()));
			} else
			{
				holder.lectureTag2.setVisibility(View.GONE);
			}

			Calendar calA = new GregorianCalendar();
			// Lecture dates are strings of seconds since the epoch, parsed and scaled to
			// milliseconds; for example, "3600" becomes 3600000. A non-numeric string throws
			// NumberFormatException.
			calA.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000L));
			calA.setTimeZone(TimeZone.getDefault());

			Calendar calB = new GregorianCalendar();
			calB.setTime(new Timestamp(Long.parseLong(lecture.getDateEnd()) * 1000L));
			calB.setTimeZone(TimeZone.getDefault());

			String speakerNames = "";
			// SimpleDateFormat formats in the device's default time zone, giving 24-hour times
			// such as 09:05.
			SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
			String activityHourA = ft.format(calA.getTime()).toString();
			String activityHourB = ft.format(calB.getTime()).toString();

			List<Speaker> speakers = lecture.getSpeakers();

			// Names are joined with ", ", so speakers A and B give "A, B". With no speakers the
			// string stays empty and the line is hidden below.
			if (speakers != null && speakers.size() > 0)
			{
				speakerNames = speakers.get(0).getName();

				for (int i = 1; i < speakers.size(); i++)
				{
					speakerNames += ", " + speakers.get(i).getName();
				}
			}

			holder.lectureTimeBegin.setText(activityHourA);
			holder.lectureTimeEnd.setText(activityHourB);

			if (speakerNames.equals(""))
			{
				holder.lectureSpeakers.setVisibility(View.GONE);
			} else
			{
				holder.lectureSpeakers.setText(speakerNames);
				holder.lectureSpeakers.setVisibility(View.VISIBLE);
			}

			holder.object = data;
			holder.starEnroll.setVisibility(View.GONE);

			holder.layoutSelector.setBackgroundResource(R.drawable.schedule);
		} else
		{
			// Meeting rows show the spot in the speakers line and no tags. This branch
			// dereferences user, so meeting rows need an authenticated user.
			Meeting meeting = (Meeting) data;

			holder.layoutSelector.setBackgroundResource(R.drawable.schedule_disabled);
			holder.starEnroll.setVisibility(View.GONE);
			holder.object = data;

			holder.lectureSpeakers.setText(meeting.getSpot());

			// When someone else owns the meeting, the title names that person; when the user owns
			// it, the title lists the guests from the JSON array.
			if (user.getMemberID() != meeting.getPerson().getMemberID())
			{
				holder.lectureTitle.setText(activity.getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());
			} else
			{
				JSONArray guests = meeting.getGuests();
				String guestNames = activity.getString(R.string.text_meeting_with) + ": ";

				// Each guest name comes from the entry's personName, with ", " added only if
				// another entry follows, so three guests give the label, a colon, then "A, B, C".
				// An entry that fails to parse is logged and skipped.
				for (int personPos = 0; personPos < guests.length(); personPos++)
				{
					try
					{
						guestNames += guests.getJSONObject(personPos).getString("personName");
						if (personPos + 1 < guests.length())
						{
							guestNames += ", ";
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				// A last entry without personName leaves the separator written after the one before.
				if (guestNames.endsWith(", "))
					guestNames = guestNames.substring(0, guestNames.length() - 2);
				holder.lectureTitle.setText(guestNames);
			}

			holder.lectureTag1.setVisibility(View.GONE);
			holder.lectureTag2.setVisibility(View.GONE);

			// Meeting dates are already numeric seconds, so they are only scaled to milliseconds.
			Calendar calA = new GregorianCalendar();
			calA.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
			calA.setTimeZone(TimeZone.getDefault());

			Calendar calB = new GregorianCalendar();
			calB.setTime(new Timestamp(meeting.getDateEnd() * 1000L));
			calB.setTimeZone(TimeZone.getDefault());

			SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
			String activityHourA = ft.format(calA.getTime()).toString();
			String activityHourB = ft.format(calB.getTime()).toString();

			holder.lectureTimeBegin.setText(activityHourA);
			holder.lectureTimeEnd.setText(activityHourB);
			// Made visible again because a recycled lecture row without speakers may have hidden
			// it.
			holder.lectureSpeakers.setVisibility(View.VISIBLE);
		}

		return vi;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Filter getFilter()
	{
		Filter filter = new Filter()
		{

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread with the list from performFiltering. mSelection is kept as
				// it is, so stored positions now refer to rows of the new list.
				dataSet = (List<SortableModel>) results.values;
				notifyDataSetChanged();
			}

			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{

				// Runs on a worker thread and reads only dataBackup, leaving the list the view
				// shows untouched until publishResults.
				FilterResults results = new FilterResults();

				// An empty query restores the backup list itself, not a copy of it.
				if (constraint.length() == 0)
				{
					results.values = dataBackup;
					results.count = dataBackup.size();
				} else
				{
					List<SortableModel> filteredResult = new ArrayList<SortableModel>();
					// Lowercased once here, and each model's isSimilar receives the lowercased
					// query.
					String constraintS = constraint.toString().toLowerCase();

					// Every item is tested, and any non-Lecture is treated as a Meeting; matches
					// keep the order of dataBackup.
					for (int i = 0; i < dataBackup.size(); i++)
					{
						if (dataBackup.get(i) instanceof Lecture)
						{
							if (((Lecture) dataBackup.get(i)).isSimilar(constraintS))
							{
								filteredResult.add(dataBackup.get(i));
							}
						} else
						{
							if (((Meeting) dataBackup.get(i)).isSimilar(constraintS))
							{
								filteredResult.add(dataBackup.get(i));
							}
						}
					}

					results.values = filteredResult;
					results.count = filteredResult.size();
				}
				return results;
			}
		};
		return filter;
	}

	// Per-row cache of child views, stored as the row's tag so getView avoids repeated
	// findViewById calls; object holds the item last bound to the row.
	public static class ViewHolder
	{
		public SortableModel object;

		public View layoutSelector;
		public NewTextView lectureTitle;
		public NewTextView lectureSpeakers;
		public NewTextView lectureTimeBegin;
		public NewTextView lectureTimeEnd;
		public TextView selectionMarker;
		public NewTextView starEnroll;
		public TextView lectureTag1;
		public TextView lectureTag2;

		public ProgressBar starLoading;
	}
}
