/*
 * Static helpers shared across the app. They post notifications on one channel, load and save PNG
 * images in an internal "images" folder, and check Wi-Fi, mobile data and GPS state. They also
 * format times and strings, compute great-circle distance, stamp photos with date and coordinates,
 * and filter package entries against wrapper and account settings read from Data. The only mutable
 * state is the running notification id. On Android 8 and later, initNotificationChannel must run
 * before setNotification, because every notification is posted on the channel it creates.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.CursorWindow;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.filemanagement.FileManager;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Time;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {
    private final static String TAG = "MINIMO_UTIL";
    private static final String CHANNEL_ID = "my_channel_2";
    /**
     * Incremented after each posted notification, so every call gets a new id; it resets when the
     * process restarts.
     */
    private static int notificationId = 0;
    private static final int GPS_NOTIFICATION = 999999;
    /**
     * Equatorial radius in meters, which is why getSphericalDistance returns meters.
     */
    private final static double RADIUS_OF_EARTH = 6378137;

    public static void initNotificationChannel(Context context) {

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance channel; on Android 8 and later the channel importance, not the builder
        // priority, decides how intrusive the notifications are.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Minimo", NotificationManager.IMPORTANCE_LOW);

        // Configure the notification channel.
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    public static void gpsTrackingNotification(Context context) {
    }

    public static void setNotification(Context context, String title, String content) {
        /*Get Intent to start app when clicked on notification*/
        Intent intent = new Intent(context.getApplicationContext(),
                NotificationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all notifications
        // and replaces its contents each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "1")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel( false );
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);  // For Android Versions under 8.X, it takes in consideration the setVibrate and setSound options
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL); //Also do vibration, sound and lights
        // Replaces the channel id given to the builder above, so the notification lands on the
        // channel from initNotificationChannel.
        mBuilder.setChannelId(CHANNEL_ID);
        mBuilder.setSilent(false);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing everything first leaves only the newest notification of this app on screen.
        mNotificationManager.cancelAll(); // cancel all notification

        mNotificationManager.notify(notificationId++, mBuilder.build());
        gpsTrackingNotification(context);
    }


    @Nullable
    public static Bitmap getBmpFromFile(String imageName) {
        if(imageName != null) {
            // A null name or a missing file gives null; decodeFile itself also yields null when
            // the file is not a readable image.
            File file = FileManager.getOutputFileInInternalStorage("images", imageName);
            String filePath = file.getPath();

            if (file.exists()) {
                return BitmapFactory.decodeFile(filePath);
            }
        }
        return null;
    }

    public static void saveBmpToFile(Bitmap bmp, String imageName) throws IOException {
        if (bmp == null) {
            return;
        }
        String filePath = FileManager.getPathOnInternalStorage("images", imageName);
        FileOutputStream fout = new FileOutputStream(filePath);
        // PNG is lossless, so the quality value 100 has no effect; an existing file with the same
        // name is overwritten.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
        fout.close();
    }

    /**
     * Wi-Fi always permits sending. Mobile data counts only when account settings are loaded and
     * getImageOnlyWifi is false, so unloaded settings mean Wi-Fi only. Relies on the shared
     * Common.cm being set before the call.
     */
    public static boolean allowToSendImage() {
        boolean isWifiConnected;
        boolean isMobileDataConnected;

        NetworkInfo activeWifiNetworkInfo = Common.cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        isWifiConnected = activeWifiNetworkInfo != null &&
                activeWifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED;

        //mobile data may be used only if the account settings are known and allow uploading
        // images not only on wifi
        if(Data.getAccountSettings() != null && !Data.getAccountSettings().getImageOnlyWifi()) {
            NetworkInfo activeMobileNetworkInfo = Common.cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            isMobileDataConnected = activeMobileNetworkInfo != null &&
                    activeMobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            return isWifiConnected || isMobileDataConnected;
        }

        return isWifiConnected;
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isWIFIEnabled(Context context) {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    public static boolean isMobileDataConnectionEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when the currently active network is mobile; while Wi-Fi is active this
        // returns false even if mobile data is switched on.
        return networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static String formatMinutes(int t) {
        // Pads to two digits: 5 gives "05" and 12 stays "12".
        return t < 10 ? "0" + t : String.valueOf(t);
    }

    public static String formatTime(Time t) {
        if(t == null) {
            return "";
        }
        // A time of 9 hours 5 minutes becomes "09:05"; a null time gives an empty string.
        return String.valueOf(formatMinutes(t.getHour())) + ":" + String.valueOf(formatMinutes(t.getMinute()));
    }

    public static String shortify(String value, int maxLength) {
        // Cuts to at most maxLength characters: ("abcdef", 3) gives "abc", and shorter strings
        // come back whole; value must not be null.
        return value.substring(0, Math.min(maxLength, value.length()));
    }

    /**
     * Calculates the distance from two points in meter
     * */
    public static double getSphericalDistance(double lat1, double lon1, double lat2, double lon2) {
        double latDiff = Math.toRadians(lat2-lat1)/2.0;
        double lonDiff = Math.toRadians(lon2-lon1)/2.0;

        // Haversine formula: a is the squared half chord between the points and c the central
        // angle in radians. Two points one degree of latitude apart give c of about 0.01745, which
        // is about 111319 meters.
        double a = Math.sin(latDiff) * Math.sin(latDiff) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))  *
                        Math.sin(lonDiff) * Math.sin(lonDiff);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return RADIUS_OF_EARTH * c;
    }

    @Nullable
    public static String loadAsStringFromAsset(AssetManager assetManager, String filePath) {
        String ret;
        try {
            InputStream inputStream = assetManager.open(filePath);

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // The bytes are decoded as UTF-8; any IOException, such as a missing asset, returns
            // null.
            ret = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return ret;
    }

    public static void drawTimestampAndCoordinatesToBitmap(Bitmap bitmap, Location location) {
        // The Canvas draws straight onto the given bitmap, so the bitmap must be mutable.
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setTextSize(64);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        int padding = 40;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDate = dateFormat.format(Calendar.getInstance().getTime());
        // The date goes top left, at x 40 with its baseline at 88, roughly one text height below
        // the top padding.
        canvas.drawText(currentDate, 40, padding + 48, paint);

        // Coordinates go bottom left and are skipped when there is no location or either
        // coordinate is exactly zero.
        if(location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            String locationStr = location.getLatitude() + ", " + location.getLongitude();
            canvas.drawText(locationStr, padding, canvas.getHeight() - padding, paint);
        }
    }

    public static boolean contains(@Nullable String origin, @Nullable String key) {
        // Case-insensitive substring test in the root locale; a null on either side gives false,
        // and an empty key matches any non-null origin.
        return origin != null && key != null && origin.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
    }

    public static boolean hasAnyPackage(List<PackageWrapperEntry> packages) {
        // Returns false for a null or empty list, or when no entry has a positive quantity.
        if (packages != null) {
            for (PackageWrapperEntry pw : packages) {
                if (pw.getQuantity() > 0.0d) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<PackageWrapperEntry> getAccountedWrappers(List<PackageWrapperEntry> wrappers) {
        List<PackageWrapperEntry> ret = new ArrayList<>();
        // Keeps input order; entries whose type matches no known wrapper are dropped, and a null
        // list throws.
        for (PackageWrapperEntry entry : wrappers) {
            Wrapper wrapperInfo = Data.getWrapperByName(entry.getType());
            if (wrapperInfo != null && wrapperInfo.isToBeAccounted()) {
                ret.add(entry);
            }
        }

        return ret;
    }

    /**
     * Compares the lists as multisets: each element of b must remove one equal element from a copy
     * of a, and nothing may be left over. [x, x, y] equals [y, x, x], while [x, x] against [x]
     * fails because one x remains.
     */
    public static boolean equals(List<?> a, List<?> b) {
        List<Object> temp = new ArrayList<>(a);

        for (Object value : b) {
            if (!temp.remove(value)) {
                return false;
            }
        }

        return temp.isEmpty();
    }

    public static boolean shouldShowWrapperSizeChooserDialog(Shipment s, String wrapperName) {
        // && binds tighter than ||, so either cbm setting alone shows the dialog. Otherwise it
        // needs a wrapper that requires height, weight accounting and a missing or zero cbm.
        // Account settings must be loaded, and the wrapper must be known when the cbm settings are
        // off, or this throws.
        return Data.getAccountSettings().isSettingCbm() || Data.getAccountSettings().isMandatoryCbm()
                //If cbm is required but the user chooses a wrapper without size
                || Data.getWrapperByName(wrapperName).isMandatoryHeightIfVolumeIsMissing() && s.isAccountingByWeight() &&
                (s.getCargo().getCbm() == null || s.getCargo().getCbm() == 0);
    }


    public static boolean canHaveCod(String packageFlow) {
        // Only these two flows allow cash on delivery; null gives false.
        return "TO_CUSTOMER".equals(packageFlow) || "FROM_SENDER_TO_CUSTOMER".equals(packageFlow);
    }

    public static String getStringResourceByName(Context ctx, String aString) {
        try {
            String packageName = ctx.getPackageName();
            // getIdentifier returns 0 for an unknown name, so getString throws and the name itself
            // is returned as the fallback.
            int resId = ctx.getResources().getIdentifier(aString, "string", packageName);
            return ctx.getString(resId);
        } catch (Exception e) {
            Log.w(TAG, " Localization is not found: " + aString);
            return aString;
        }
    }

    public static String firstUpperCase(String data){
        // Needs at least one character; "hELLO" becomes "Hello". Both case changes use the default
        // locale.
        String capital = data.substring(0, 1).toUpperCase();
        String others = data.toLowerCase().substring(1);
        return capital + others;
    }

    public static byte[] readFully(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Copies in 8 KB chunks until read returns -1; the stream is left open for the caller to
        // close.
        for (int bytesRead; (bytesRead = input.read(buffer)) != -1;) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }
    public static byte[] loadFile(String fileName) throws IOException {
        // try-with-resources closes the file even when reading fails.
        try (InputStream inputStream = new FileInputStream(fileName)) {
            return readFully(inputStream);
        }
    }

    public static void increaseSQLiteLimits() {
        //We need bigger cursor size to get all the records
        try {
            // Reflection on the private static window size of CursorWindow; if the field is
            // missing or inaccessible, the stack trace is printed and the default size stays.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            // 128 * 1024 * 1024 is 134217728 bytes.
            field.set(null, 128 * 1024 * 1024); //the 128MB is the new size
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and it is only logged.
            e.printStackTrace();
        }
    }

    public static int getColorByAdr(int adr) {
        int red;
        int green;
        if (adr > 999) {
            red = 255;
            green = 0;
        } else {
            red = 255;
            green = 255;
        }
        // Packs an opaque ARGB color: adr of 1000 or more gives red 0xFFFF0000, and 999 or less
        // gives yellow 0xFFFFFF00. & binds before |, so each channel is masked before the parts
        // are combined.
        return 0xFF000000 | (red << 16)  & 0x00FF0000 | (green << 8) & 0x0000FF00;
    }
}
