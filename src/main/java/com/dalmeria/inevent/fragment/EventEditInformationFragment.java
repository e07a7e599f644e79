/*
 * Displays the current event's details in editable fields and writes the user's edits back to that
 * event. Start and end moments live in two calendars, and each is changed through a date dialog
 * followed by a time dialog. The save menu action finds which fields differ from the event, copies
 * every field into the event, stores it locally and globally, and then sends the changed field
 * names to the server. onCreateView must run before the focus listeners or the menu handlers fire,
 * because it sets the activity, the views, the calendars and the saved inflater and container.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * The layout is built in onCreateView, the date dialogs are set up in setDates, and saving or
 * cancelling is handled by the options menu.
 */
public class EventEditInformationFragment extends Fragment {
    private View rootView = null;
    private EventActivity mainActivity = null;
    private EditText eventName, eventDateBegin, eventDateEnd, eventOrganizer, eventURL, eventEmail;
    private EditText eventDescription, eventWIFI, eventAddress, eventCity, eventState;
    /**
     * These calendars hold the real begin and end moments; the two date text boxes only display
     * them, and saving reads the calendars rather than that text.
     */
    private Calendar dateBegin, dateEnd;
    /**
     * The inflater and container are kept from onCreateView so that the focus listeners can
     * inflate the dialog layouts later.
     */
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    /**
     * The date fields share this formatter, and the time handlers replace its calendar, so a
     * replacement affects how both fields are formatted afterwards.
     */
    private final DateFormat formater = DateFormat.getDateTimeInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, Android would not call the fragment's onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be an EventActivity; any other host throws
        // ClassCastException.
        mainActivity = (EventActivity) getActivity();
        this.inflater = inflater;
        this.container = container;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_event_info_edit, container, false);
        eventName = (EditText) rootView.findViewById(R.id.editTextName);
        eventDateBegin = (EditText) rootView.findViewById(R.id.editTextDateBegin);
        eventDateEnd = (EditText) rootView.findViewById(R.id.editTextDateEnd);
        eventOrganizer = (EditText) rootView.findViewById(R.id.editTextOrganizer);
        eventURL = (EditText) rootView.findViewById(R.id.editTextURL);
        eventEmail = (EditText) rootView.findViewById(R.id.editTextEmail);
        eventDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
        eventWIFI = (EditText) rootView.findViewById(R.id.editTextWIFI);
        eventAddress = (EditText) rootView.findViewById(R.id.editTextAddress);
        eventCity = (EditText) rootView.findViewById(R.id.editTextCity);
        eventState = (EditText) rootView.findViewById(R.id.editTextState);

        // If the activity has no event yet, the global current event is used; every line below
        // assumes this leaves a non-null event.
        if (mainActivity.currentEvent == null) {
            mainActivity.currentEvent = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
        }

        // This must run after currentEvent is resolved, because it parses the event's dates.
        setDates();

        eventName.setText(mainActivity.currentEvent.getName());
        eventOrganizer.setText(mainActivity.currentEvent.getFugleman());
        eventURL.setText(mainActivity.currentEvent.getTicketURL());
        eventEmail.setText(mainActivity.currentEvent.getEmail());
        eventDescription.setText(mainActivity.currentEvent.getDescription());
        eventWIFI.setText(mainActivity.currentEvent.getWireless());
        eventAddress.setText(mainActivity.currentEvent.getAddress());
        eventCity.setText(mainActivity.currentEvent.getCity());
        eventState.setText(mainActivity.currentEvent.getState());

        return rootView;
    }

    /**
     * Event dates are strings holding seconds since the epoch and are multiplied by 1000 to get
     * milliseconds, so "1500000000" becomes 1500000000000 ms; a string that is not numeric throws
     * NumberFormatException here.
     */
    private void setDates() {
        dateBegin = new GregorianCalendar();
        dateEnd = new GregorianCalendar();

        dateBegin.setTime(new Timestamp(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000));
        // Changing the zone after setTime keeps the same instant and only changes which local
        // fields get() returns.
        dateBegin.setTimeZone(TimeZone.getDefault());
        dateEnd.setTime(new Timestamp(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000));
        dateEnd.setTimeZone(TimeZone.getDefault());

        eventDateBegin.setText(formater.format(dateBegin.getTime()));
        eventDateEnd.setText(formater.format(dateEnd.getTime()));

        // The listener ignores the gained or lost flag b, so it runs on any focus change, and it
        // shows dialogs instead of letting the field be typed in.
        eventDateBegin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private DatePicker datePicker;
            private TimePicker timePicker;
            // Keeps clearFocus() below from re-entering this listener
            private boolean lock = false;

            @Override
            public void onFocusChange(View view, boolean b) {
                if (!lock) {
                    lock = true;
                    eventDateBegin.clearFocus();
                    // The guard is reset at once so that the next real focus change opens the
                    // dialog again.
                    lock = false;

                    // A fresh dialog view is inflated on each opening, so a picker is never reused
                    // across dialogs.
                    View dateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker) dateDialogView.findViewById(R.id.date);
                    // Calendar and DatePicker both count months from zero, so the month is passed
                    // through unchanged.
                    datePicker.updateDate(dateBegin.get(Calendar.YEAR), dateBegin.get(Calendar.MONTH), dateBegin.get(Calendar.DAY_OF_MONTH));
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.pickADate)
                            .setView(dateDialogView)
                            .setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the date fields change here, and the hour and minute
                                    // stay as they were. If the time dialog is then cancelled, the
                                    // event keeps the new date with its old time.
                                    dateBegin.set(Calendar.YEAR, datePicker.getYear());
                                    dateBegin.set(Calendar.MONTH, datePicker.getMonth());
                                    dateBegin.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    eventDateBegin.setText(formater.format(dateBegin.getTime()));

                                    // The time dialog opens only after a date is accepted, because
                                    // it is built inside the date dialog's positive button.
                                    View dateDialogView = inflater.inflate(R.layout.dialog_time, container, false);
                                    timePicker = (TimePicker) dateDialogView.findViewById(R.id.time);
                                    timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));
                                    new AlertDialog.Builder(mainActivity)
                                            .setTitle(R.string.pickATime)
                                            .setView(dateDialogView)
                                            .setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Clearing focus commits any value still being typed
                                                    // into the picker before the hour and minute are
                                                    // read.
                                                    timePicker.clearFocus();
                                                    // getCurrentHour gives 0 to 23, which matches
                                                    // HOUR_OF_DAY; seconds and milliseconds keep their
                                                    // previous values.
                                                    dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                                    // A clone is passed because formatting sets the
                                                    // formatter's calendar time; handing over dateBegin
                                                    // itself would let each later format overwrite it.
                                                    formater.setCalendar((Calendar) dateBegin.clone());
                                                    eventDateBegin.setText(formater.format(dateBegin.getTime()));
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null)
                                            .create().show();
                                }
                            })
                            .setNegativeButton(R.string.buttonCancel, null)
                            .create().show();
                }
            }
        });

        // This listener mirrors the begin-date one and changes dateEnd and eventDateEnd instead.
        eventDateEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private DatePicker datePicker;
            private TimePicker timePicker;
            // This flag stops the clearFocus call below from re-entering this listener.
            private boolean lock = false;

            @Override
            public void onFocusChange(View view, boolean b) {
                if (!lock) {
                    lock = true;
                    eventDateEnd.clearFocus();
                    lock = false;

                    View dateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker) dateDialogView.findViewById(R.id.date);
                    datePicker.updateDate(dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.pickADate)
                            .setView(dateDialogView)
                            .setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dateEnd.set(Calendar.YEAR, datePicker.getYear());
                                    dateEnd.set(Calendar.MONTH, datePicker.getMonth());
                                    dateEnd.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                    eventDateEnd.setText(formater.format(dateEnd.getTime()));

                                    View dateDialogView = inflater.inflate(R.layout.dialog_time, container, false);
                                    timePicker = (TimePicker) dateDialogView.findViewById(R.id.time);
                                    timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));
                                    new AlertDialog.Builder(mainActivity)
                                            .setTitle(R.string.pickATime)
                                            .setView(dateDialogView)
                                            .setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    timePicker.clearFocus();
                                                    dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                                    // The formatter gets a copy of dateEnd, so
                                                    // formatting cannot change the calendar that save
                                                    // reads.
                                                    formater.setCalendar((Calendar) dateEnd.clone());
                                                    eventDateEnd.setText(formater.format(dateEnd.getTime()));
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null)
                                            .create().show();
                                }
                            })
                            .setNegativeButton(R.string.buttonCancel, null)
                            .create().show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first removes items added by the activity, so only the edit menu's
        // actions remain.
        menu.clear();
        inflater.inflate(R.menu.edit_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the superclass call at the end.
        switch (item.getItemId()) {
            case R.id.action_save:
                GlobalContents.dismissKeyboard(mainActivity);

                // Creating the object does all the work: it finds the changed fields, updates and
                // stores the event, and starts the request, and requestResults receives the
                // callbacks.
                class SaveEvent extends Delegate {
                    /**
                     * This counts requestResults calls, so feedback is shown only once the count
                     * reaches the number of changed fields.
                     */
                    private int counter = 0;
                    /**
                     * This holds the server names of the fields whose values differ from the
                     * stored event.
                     */
                    private List<String> fieldList = new ArrayList<>();

                    public SaveEvent() {
                        Event toEdit = mainActivity.currentEvent;

                        // The comparisons must come before the setters below, because those
                        // setters overwrite the values being compared against.
                        if (!toEdit.getName().equals(eventName.getText().toString())) fieldList.add("name");
                        if (!toEdit.getDescription().equals(eventDescription.getText().toString())) fieldList.add("description");
                        if (!toEdit.getFugleman().equals(eventOrganizer.getText().toString())) fieldList.add("fugleman");
                        if (!toEdit.getTicketURL().equals(eventURL.getText().toString())) fieldList.add("ticketURL");
                        if (!toEdit.getEmail().equals(eventEmail.getText().toString())) fieldList.add("email");
                        if (!toEdit.getWireless().equals(eventWIFI.getText().toString())) fieldList.add("wireless");
                        // Dates are compared in whole seconds; for example 1500000000999 ms / 1000
                        // = 1500000000, so differences of less than a second do not count as a
                        // change.
                        if (Long.parseLong(toEdit.getDateBegin()) != (dateBegin.getTimeInMillis() / 1000)) fieldList.add("dateBegin");
                        if (Long.parseLong(toEdit.getDateEnd()) != (dateEnd.getTimeInMillis() / 1000)) fieldList.add("dateEnd");
                        if (!toEdit.getAddress().equals(eventAddress.getText().toString())) fieldList.add("address");
                        if (!toEdit.getCity().equals(eventCity.getText().toString())) fieldList.add("city");
                        if (!toEdit.getState().equals(eventState.getText().toString())) fieldList.add("state");

                        // Every field is written back, changed or not; fieldList alone records
                        // what differs.
                        toEdit.setName(eventName.getText().toString());
                        toEdit.setDescription(eventDescription.getText().toString());
                        toEdit.setFugleman(eventOrganizer.getText().toString());
                        toEdit.setTicketURL(eventURL.getText().toString());
                        toEdit.setEmail(eventEmail.getText().toString());
                        toEdit.setWireless(eventWIFI.getText().toString());
                        toEdit.setDateBegin(String.valueOf(dateBegin.getTimeInMillis() / 1000));
                        toEdit.setDateEnd(String.valueOf(dateEnd.getTimeInMillis() / 1000));
                        toEdit.setAddress(eventAddress.getText().toString());
                        toEdit.setCity(eventCity.getText().toString());
                        toEdit.setState(eventState.getText().toString());

                        // The API is given this delegate, so its responses arrive at
                        // requestResults.
                        DefAPI api = new DefAPI(this);

                        // The event is saved locally and set as the global current event before
                        // the network call, so local state shows the edit even if the request
                        // fails.
                        toEdit.saveToBD(mainActivity);
                        mainActivity.currentEvent = toEdit;
                        GlobalContents.getGlobalContents(mainActivity).setCurrentEvent(toEdit);
                        GlobalContents.getGlobalContents(mainActivity).storeCurrentEventForSession();

                        try {
                            // Only the names in fieldList are sent, along with the signed-in
                            // user's token. Any of the three caught exceptions is printed and
                            // swallowed, so the user sees no message in that case.
                            toEdit.edit(GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
                                    fieldList.toArray(new String[fieldList.size()]), api);
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                        // Feedback is shown only on the call where counter equals
                        // fieldList.size(), judged by that call's response alone. When fieldList
                        // is empty, counter is already 1 on the first call, so no message appears.
                        counter++;
                        if (counter == fieldList.size()) {
                            if (hasInternet) {
                                // The response is read only when hasInternet is true.
                                switch (response.getStatusLine().getStatusCode()) {
                                    case 200:
                                        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                                        break;
                                    case 401:
                                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_sign_in);
                                        // A 401 means the token was rejected, so the user is
                                        // signed out after being asked to sign in.
                                        GlobalContents.signOut(mainActivity);
                                        break;
                                    default:
                                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        }
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                }

                // The constructor starts everything, so the new object is not kept here.
                new SaveEvent();
                // The info fragment is shown at once, without waiting for the server; the
                // callbacks use the activity's layout, so their snackbars still appear.
                mainActivity.loadFragment(EventActivityDrawerFragment.FRAGMENT_EVENT_INFO, false);
                break;

            case R.id.action_cancel:
                GlobalContents.dismissKeyboard(mainActivity);
                // Cancel reads nothing from the fields, so the event keeps its stored values and
                // only this fragment's calendars and text are dropped.
                mainActivity.loadFragment(EventActivityDrawerFragment.FRAGMENT_EVENT_INFO, false);
                break;
        }

        // Both handled actions still return the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
