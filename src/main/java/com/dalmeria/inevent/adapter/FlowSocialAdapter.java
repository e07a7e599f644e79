/*
 * Shows a feed of social posts as list rows and lets the user reshare a post by tapping its row.
 * getView reuses rows through ViewHolder and picks the source icon and message styling from the
 * item's sn value: "fb", "tw" or anything else. Only the third case loads an attached photo. It
 * then shows the post's age in days, hours or minutes through localized format strings. The click
 * listener reads the item back from the holder tag, so it acts on whatever item the recycled row
 * shows now. The current event is used only to build the Twitter share text.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class FlowSocialAdapter extends FlowBaseAdapter {
    private Activity activity;
    private LayoutInflater layoutInflater;
    private GlobalContents globalContents;

    /**
     * Fetched once in the constructor and reused for every share text built by the click listener.
     */
    private Event currentEvent;

    public FlowSocialAdapter(Activity activity) {
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.currentEvent = globalContents.getCurrentEvent();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are looked up only when a new row is inflated; a recycled row brings its
        // cached holder back through the view tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_flow_social, null);
            viewHolder = new ViewHolder();
            viewHolder.flowMessage = (TextView) convertView.findViewById(R.id.flowMessage);
            viewHolder.fbType = convertView.findViewById(R.id.fbType);
            viewHolder.twType = convertView.findViewById(R.id.twType);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.flowImage = (ImageView) convertView.findViewById(R.id.flowImage);
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        Data socialData = dataSet.get(position);
        // Stored on the holder so the click listener, which gets the holder from the clicked
        // view's tag, finds the item this row shows now rather than the one it was first built
        // for.
        viewHolder.socialData = socialData;

        // Hidden first because only the last branch may show it; without this reset a recycled row
        // could keep a previous post's image.
        viewHolder.flowImage.setVisibility(View.GONE);

        if (socialData.sn.equals("fb")) {
            viewHolder.fbType.setVisibility(View.VISIBLE);
            viewHolder.twType.setVisibility(View.GONE);
            viewHolder.flowMessage.setText(socialData.message);
        } else if (socialData.sn.equals("tw")) {
            viewHolder.fbType.setVisibility(View.GONE);
            viewHolder.twType.setVisibility(View.VISIBLE);
            String username = "@" + socialData.username;
            String s = username + ": " + socialData.message;
            SpannableString ss = new SpannableString(s);
            // The text starts with "@username", so indexOf returns 0 and the span ends at its
            // length; for example "@ana: hi" bolds its first 4 characters.
            ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf(username), username.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.flowMessage.setText(ss);
        } else {
            // Any sn other than "fb" or "tw" gets no source icon, the poster's name in bold, and
            // the photo when one is given.
            viewHolder.fbType.setVisibility(View.GONE);
            viewHolder.twType.setVisibility(View.GONE);
            String username = socialData.personName;
            String s = username + ": " + socialData.message;
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf(username), username.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.flowMessage.setText(ss);

            // The image view and URL are handed to GlobalContents to load; without a photo the
            // view stays hidden from the reset above.
            if (!socialData.photo.equals("")) {
                viewHolder.flowImage.setVisibility(View.VISIBLE);
                globalContents.getImageLoader(socialData.photo, viewHolder.flowImage);
            }
        }

        try {
            //Define a data da publicação
            Calendar datePost = new GregorianCalendar();
            // timestamp holds seconds; the 1000L factor turns it into milliseconds using long
            // arithmetic.
            datePost.setTime(new Timestamp(socialData.timestamp * 1000L));
            datePost.setTimeZone(TimeZone.getDefault());

            //Define a data de hoje
            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getDefault());//Define o timezone do celular(fuso horário)

            //Calcula a diferença de dias, horas e minutos desde a criação
            long diff = dateNow.getTimeInMillis() - datePost.getTimeInMillis();
            long diffMinutes = diff / (1000 * 60);
            long diffHours = diff / (1000 * 60 * 60);
            long diffDays = diff / (1000 * 60 * 60 * 24);

            //Faz a subtração de horas e minutos
            diffMinutes -= (diffHours * 60);
            diffHours -= (diffDays * 24);

            //Arredonda 59 minutos para uma hora e 23 horas para um dia
            if ((diffMinutes + 1) == 60) {
                diffMinutes = 0;
                diffHours++;
            }
            if ((diffHours + 1) >= 24) {
                diffHours = 0;
                diffDays++;
            }

            // Only the largest nonzero unit is shown, with the singular string for exactly 1. A
            // post under a minute old shows 0 with the plural minutes string. A negative
            // difference, a post dated in the future, leaves the text empty.
            if (diffDays > 0) {
                viewHolder.time.setText(String.format(diffDays == 1 ? activity.getString(R.string.formatted_day)
                        : activity.getString(R.string.formatted_days), diffDays));
            } else if (diffHours > 0) {
                viewHolder.time.setText(String.format(diffHours == 1 ? activity.getString(R.string.formatted_hour)
                        : activity.getString(R.string.formatted_hours), diffHours));
            } else if (diffMinutes >= 0) {
                viewHolder.time.setText(String.format(diffMinutes == 1 ? activity.getString(R.string.formatted_minute)
                        : activity.getString(R.string.formatted_minutes), diffMinutes));
            } else {
                viewHolder.time.setText("");
            }
        } catch (Exception e) {
            viewHolder.time.setText("");
        }

        // A new listener is set on every bind and replaces the one left from the row's previous
        // item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                // A tweet opens the retweet URL for its sourceID. If a resolving activity comes
                // from a package starting with com.twitter, the intent is pinned to that package,
                // and the last such match wins. Otherwise any handler may open it.
                if (viewHolder.socialData.sn.equals("tw")) {
                    String baseText = "RT @" + viewHolder.socialData.username + ": " + viewHolder.socialData.message;
                    String url = String.format("https://twitter.com/intent/retweet?tweet_id=%s", urlEncode(viewHolder.socialData.sourceID));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(i, 0);
                    for (ResolveInfo info : matches)
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter"))
                            i.setPackage(info.activityInfo.packageName);
                    activity.startActivity(i);
                } else {
                    // Other posts are shared as plain text. Twitter gets "RT @" plus the event's
                    // handle before the message; Facebook and WhatsApp get the bare message.
                    String shareBodyTwitter = "RT @" + currentEvent.getTwitter() + " " + viewHolder.socialData.message;
                    String shareBodyFacebook = viewHolder.socialData.message;

                    final List<Intent> targetedShareIntents = new ArrayList<>();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
                    if (!resInfo.isEmpty()) {
                        int count = 0;
                        // One explicit ACTION_SEND intent is built for each matching package,
                        // tested in the order shown. Packages of any other app are skipped and not
                        // counted.
                        for (ResolveInfo info : resInfo) {
                            String packageName = info.activityInfo.packageName;
                            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                            targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            targetedShareIntent.setType("text/plain");
                            if (packageName.contains("facebook"))
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyFacebook);
                            else if (packageName.contains("com.twitter.android"))
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyTwitter);
                            else if (packageName.contains("whatsapp"))
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyFacebook);
                            else continue;
                            targetedShareIntent.setPackage(packageName);
                            targetedShareIntents.add(targetedShareIntent);
                            count++;
                        }
                        // If apps answer ACTION_SEND but none of them matched, the user gets a
                        // toast. If no app answers at all, the outer check shows nothing.
                        if (count == 0)
                            ToastHelper.make(R.string.toastNoAppToShare, activity);
                        else {
                            // The first targeted intent becomes the chooser's base and the rest go
                            // in as initial intents, so the chooser offers only the filtered apps.
                            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                                    activity.getString(R.string.action_share));
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                    targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                            activity.startActivity(chooserIntent);
                        }
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Form-encodes s as UTF-8 for use as a query value, so spaces become '+'. UTF-8 is a charset
     * every Java platform must support, so the checked exception is logged and rethrown as an
     * unchecked one.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("a", "UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }

    /**
     * Caches a row's child views and its current item, and is attached to the row through setTag.
     */
    private class ViewHolder {
        public TextView flowMessage;
        public View fbType;
        public View twType;
        public TextView time;
        public ImageView flowImage;
        public Data socialData;
    }
}
