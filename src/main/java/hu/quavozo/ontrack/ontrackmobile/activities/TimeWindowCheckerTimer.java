/*
 * Periodic task for a java.util.Timer that warns when customer deliveries of the chosen vehicle
 * shipment reach the last hour of their time window. Each run stops early unless account settings
 * enable the checker and a vehicle shipment is chosen. It then collects every TO_CUSTOMER shipment
 * not in an end state whose window end is at most 60 minutes after the current Budapest clock
 * time. If any match, it opens SimpleNotificationActivity with the list and posts a system
 * notification naming the earliest end.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.content.Context;
import android.content.Intent;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.Time;
import hu.quavozo.ontrack.ontrackmobile.models.TimeWindow;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public class TimeWindowCheckerTimer extends TimerTask
{
    private final Context context;

    public TimeWindowCheckerTimer(Context c)
    {
        this.context = c;
    }

    @Override
    public void run()
    {
        if(Data.getAccountSettings() == null || !Data.getAccountSettings().isEnableTimeWindowChecker())
            return;

        VehicleShipment vs = Data.getChosenVehicleShipment();

        if(vs == null)
            return;

        List<String> names = new ArrayList<>();
        // 99 is above any valid hour and minute, so the first match always replaces it, and the
        // pair ends as the earliest end time found.
        int lastHour = 99, lastMinute = 99;

        for(Shipment s : vs.getShipments())
        {
            ShipmentTask st = s.getExternalShipmentTask();

            // Skips tasks of other types, and tasks whose latest status, taken as the last entry
            // of the list, is an end state.
            if(!"TO_CUSTOMER".equals(st.getType()) || STStatus.isEndState(st.getStatuses().get(st.getStatuses().size() - 1)))
                continue;

            TimeWindow tw = s.getActualTimeWindow();

            if(tw == null)
                continue;

            Time end = tw.getEnd();

            if(end == null)
                continue;

            // The try wraps one shipment at a time, so an exception is printed and the loop
            // continues with the next shipment.
            try
            {
                DateTimeZone zone = DateTimeZone.forID("Europe/Budapest");
                DateTime dateTime = new DateTime(zone);
                // The clock time is reduced to minutes since midnight; for example, 14:35 gives
                // 875.
                int currentTime = dateTime.get(DateTimeFieldType.hourOfDay()) * 60 + dateTime.get(DateTimeFieldType.minuteOfHour());

                int hour = end.getHour();
                int minute = end.getMinute();
                // Window end on the same scale: 15:20 gives 920, and 920 - 60 = 860 <= 875, so
                // that shipment is reported.
                int timeWindow = hour * 60 + minute;

                // Window ends within the next hour (or has already ended)
                if((timeWindow - 60) <= currentTime)
                {
                    Customer client = s.getClient();
                    // The minute is zero-padded, so a 9:05 end prints as "9:05" rather than "9:5".
                    names.add(client.getName() + " (" + client.getZip() + " " + client.getCity() + ", " + client.getAddress() + ")" + hour + ":" + ((minute < 10) ? "0" : "") + minute);

                    if((hour < lastHour) || (hour == lastHour && minute < lastMinute))
                    {
                        lastHour = hour;
                        lastMinute = minute;
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        if(!names.isEmpty())
        {
            // The heading is inserted at index 0 only after the matches are collected, so it stays
            // on top.
            names.add(0, context.getString(R.string.analytics_log_changes_timeWindow_end) + ":");
            // Messages are handed over through a static setter before the activity starts.
            // FLAG_ACTIVITY_NEW_TASK is needed because the context given to the timer need not be
            // an activity.
            SimpleNotificationActivity.setMessages(names);
            context.startActivity(new Intent(context.getApplicationContext(), SimpleNotificationActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // The notification names only the earliest end found, e.g. "...: 9:05".
            String notificationString = context.getString(R.string.analytics_log_changes_timeWindow_end) + ": " +
                    lastHour + ":" + ((lastMinute < 10) ? "0" : "") + lastMinute;

            Utils.setNotification(context, context.getString(R.string.analytics_log_changes_timeWindow_end), notificationString);
        }
    }
}
