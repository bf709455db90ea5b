/*
 * Shows the current speed in a draggable overlay window that floats over other apps, and keeps it
 * alive as a foreground service. onCreate builds the window from MainActivity's static colour,
 * size, transparency and unit settings, then starts two feeds. Fused location updates write the
 * rounded speed. Satellite status callbacks show "used/seen" counts in green until the first speed
 * arrives. That first speed sets gpsFixed to 1 and unregisters the satellite feed, so afterwards
 * only speeds reach the view. Touch moves the window and saves its position, and a long press
 * without dragging closes it and reopens MainActivity.
 */
package com.gallalix.niksgps2;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class FloatingService extends Service {

    /**
     * Shared across the app: true from onCreate until the window is closed or the service is
     * destroyed.
     */
    public static boolean isRunning = false;
    /**
     * gpsFixed is 0 until the first location with a speed, then 1. speedUnit holds 1 to 4 for MPH,
     * km/h, m/s or knots, and stays 0 if MainActivity.speedUnit matches none of these.
     */
    int gpsFixed, speedUnit;
    GoogleApiClient locationClient;
    LocationRequest locationRequest;
    WindowManager windowManager;
    LinearLayout layout;
    TextView speedView;
    LocationManager locationManager;
    SharedPreferences preferences;
    double speed;
    /**
     * Set by the touch listener and read by closeWindow, so a long press that ended a drag does
     * not close the window.
     */
    boolean dragged;
    LocationListener locationListener;
    GnssStatus.Callback gnssStatusCallback;
    /**
     * Satellite counter for devices below API 24, where GnssStatus is not available. It only draws
     * while gpsFixed is still 0.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if (gpsFixed == 0) {
                if (ContextCompat.checkSelfPermission(FloatingService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                int fixedSatellites = 0;
                int satelliteCount = 0;
                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                for (GpsSatellite satellite : satellites) {
                    if (satellite.usedInFix())
                        fixedSatellites += 1;
                    satelliteCount += 1;
                    speedView.setTextColor(Color.GREEN);
                    // Shows used-in-fix over seen satellites, for example 3/8 when three of eight
                    // satellites are used.
                    speedView.setText(fixedSatellites + "/" + satelliteCount);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // From API 26 startWindowNotification posts id 102 on its own channel; below that an empty
        // Notification with id 2 is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startWindowNotification();
        } else {
            startForeground(2, new Notification());
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layout = new LinearLayout(this);
        // transparency is a percentage turned into the alpha to take away. For example, 40 gives
        // 40*255/100 = 102, so the background alpha is 255-102 = 153. The clamp keeps the value
        // within 1..255, so 0% still gives alpha 254 and 100% gives a fully clear background.
        int deleteOpacity = MainActivity.transparency * 255 / 100;
        if (deleteOpacity < 1) deleteOpacity = 1;
        if (deleteOpacity > 255) deleteOpacity = 255;
        int pureColor = MainActivity.backgroundColor;
        layout.setBackgroundColor(Color.argb(255 - deleteOpacity, Color.red(pureColor), Color.green(pureColor), Color.blue(pureColor)));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.END);

        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The window is 1.2 times MainActivity's window size, so 200 x 100 becomes 240 x 120.
            // FLAG_NOT_FOCUSABLE lets key input reach the app below. TYPE_APPLICATION_OVERLAY is
            // the overlay type from API 26, and TYPE_PHONE the older one.
            params = new WindowManager.LayoutParams(
                    Math.round((float) (MainActivity.windowWidth * 1.2)),
                    Math.round((float) (MainActivity.windowHeight * 1.2)),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    Math.round((float) (MainActivity.windowWidth * 1.2)),
                    Math.round((float) (MainActivity.windowHeight * 1.2)),
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        Typeface digiFont = Typeface.createFromAsset(getAssets(), "fonts/digital_fonts.ttf");
        // The last dragged position is restored from preferences, or 0,0 the first time.
        params.x = preferences.getInt("key_valueOfX", 0);
        params.y = preferences.getInt("key_valueOfY", 0);
        TextView placeHolderTxt = new TextView(this);
        placeHolderTxt.setText("x");
        placeHolderTxt.setTypeface(null, Typeface.BOLD);
        placeHolderTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        placeHolderTxt.setTextColor(Color.RED);
        speedView = new TextView(this);
        speedView.setTypeface(digiFont);
        speedView.setTextSize(800);
        // The text is shown as large as fits the window, 800 sp at most.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(speedView, 1, 800, 1, TypedValue.COMPLEX_UNIT_SP);
        // Before any fix the view shows a red "GPS", or "0" in the user's colour if MainActivity
        // already reports GPS as connected.
        if (MainActivity.isGpsConnected) {
            speedView.setTextColor(MainActivity.textColor);
            speedView.setText("0");
        } else {
            speedView.setTextColor(Color.RED);
            speedView.setText("GPS");

        }
        speedView.setGravity(Gravity.CENTER);
        speedView.setPadding(0, 0, 8, 0);
        ViewGroup.LayoutParams placeHolderParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams speedParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        placeHolderTxt.setLayoutParams(placeHolderParams);
        speedView.setLayoutParams(speedParams);
        layout.addView(speedView);
        windowManager.addView(layout, params);
        // A long press closes the window, but closeWindow does nothing while dragged is set.
        layout.setOnLongClickListener(this::closeWindow);
        layout.setOnTouchListener(new View.OnTouchListener() {
            double startX, startY, touchStartRawX, touchStartRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                params.gravity = Gravity.NO_GRAVITY;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        dragged = false;
                        startX = params.x;
                        startY = params.y;
                        // Raw coordinates are screen-based, so the offset stays correct even as
                        // the window moves under the finger.
                        touchStartRawX = event.getRawX();
                        touchStartRawY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // dragged stays true until the next touch down, or a later move of at
                        // most one pixel, clears it.
                        dragged = true;
                        // The new position is the start position plus the finger's total travel.
                        // Starting at x=50 and moving the finger 30 px right gives x=80.
                        int newX = (int) (startX + (event.getRawX() - touchStartRawX));
                        int newY = (int) (startY + (event.getRawY() - touchStartRawY));
                        // The step is measured from the last applied position, not from the start,
                        // so the check covers only this one move event.
                        int difX = Math.abs(newX - params.x);
                        int difY = Math.abs(newY - params.y);
                        // a move of at most one pixel still counts as a click
                        if ((difX == 0 && difY <= 1) || (difX <= 1 && difY == 0))
                            dragged = false;
                        params.x = newX;
                        params.y = newY;
                        // Each move is saved at once, so onCreate reopens the window where it was
                        // left.
                        preferences
                                .edit()
                                .putInt("key_valueOfX", params.x)
                                .putInt("key_valueOfY", params.y)
                                .apply();
                        windowManager.updateViewLayout(layout, params);
                        break;
                    }
                }
                // Returning false lets the view keep its own touch handling, which is what detects
                // the long press.
                return false;
            }
        });

        // Maps the unit names to the numbers that the location listener switches on.
        switch (MainActivity.speedUnit) {
            case "MPH":
                speedUnit = 1;
                break;
            case "km/h":
                speedUnit = 2;
                break;
            case "m/s":
                speedUnit = 3;
                break;
            case "knots":
                speedUnit = 4;
                break;
        }
        locationClient = new GoogleApiClient.Builder(getBaseContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // The lambda is stored in locationListener as it is registered, which is
                        // the instance that onDestroy later removes.
                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, locationListener = location -> {
                            // Locations without a speed are ignored, so the view keeps its last
                            // value or the satellite count.
                            if (location.hasSpeed()) {
                                // getSpeed is in metres per second. After rounding, 10 m/s shows
                                // as 22 mph (22.4), 36 km/h, 10 m/s or 19 knots (19.4).
                                switch (speedUnit) {
                                    case 1:
                                        speed = location.getSpeed() * 2.24; //mph
                                        break;
                                    case 2:
                                        speed = location.getSpeed() * 3.6; //kmph
                                        break;
                                    case 3:
                                        speed = location.getSpeed();   //m/s
                                        break;
                                    case 4:
                                        speed = location.getSpeed() * 1.94;   //knots
                                        break;
                                }

                                speedView.setTextSize(800);
                                speedView.setText(String.valueOf(Math.round(speed)));
                                // The first location with a speed ends the satellite phase: the
                                // flag flips, the satellite callbacks are removed, and the colour
                                // changes from green to the user's text colour.
                                if (gpsFixed == 0) {
                                    gpsFixed = 1;
                                    removeSatelliteUpdates();
                                    speedView.setTextColor(MainActivity.textColor);
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(FloatingService::ignore)
                .addApi(LocationServices.API)
                .build();
        locationClient.connect();
        locationRequest = new LocationRequest();
        // With high accuracy and a 500 ms interval, the displayed speed can refresh about twice a
        // second.
        locationRequest.setInterval(500L);
        locationRequest.setFastestInterval(499L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        //Callback for satellite count and fix details
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The callback is kept in gnssStatusCallback so removeSatelliteUpdates can
                // unregister it.
                locationManager.registerGnssStatusCallback(gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        if (gpsFixed == 0) {
                            super.onSatelliteStatusChanged(status);
                            int fixedSatellites = 0;
                            // Every satellite the status reports is counted, and those used in the
                            // fix are counted separately, so 4 used of 11 shows as 4/11.
                            int satelliteCount = status.getSatelliteCount();
                            for (int count = 0; count < satelliteCount; count++) {
                                if (status.usedInFix(count)) {
                                    fixedSatellites += 1;
                                }
                            }
                            speedView.setTextColor(Color.GREEN);
                            speedView.setText(fixedSatellites + "/" + satelliteCount);
                        }
                    }
                });
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the satellite display: the GnssStatus callback from API 24, the GpsStatus listener
     * below it.
     */
    private void removeSatelliteUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    /**
     * Connection failure handler that does nothing, so on failure the view keeps its GPS or
     * satellite text.
     */
    private static void ignore(ConnectionResult status) {
    }

    @Override
    public void onDestroy() {
        // Stopped from outside, the window is still shown; closeWindow has already removed it.
        if (isRunning) {
            windowManager.removeView(layout);
        }
        isRunning = false;
        removeSatelliteUpdates();
        // The listener is only made once the client has connected with location permission.
        if (locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationListener);
        }
        locationClient.disconnect();
        stopSelf();
        super.onDestroy();
    }

    /**
     * Same foreground setup as DummyService's notification, but on channel 10003 with id 102 and
     * no tap action. Its text tells the user to long-press the window.
     */
    private void startWindowNotification() {
        String notificationChannelId = "10003";
        int foreGroundId = 102;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = "Background window service";
            String description = "service";
            int importance = NotificationManager.IMPORTANCE_NONE;
            //Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("Speedometer is running in window")
                    .setContentText("Long press window to close.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Long press window to close."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(description);
            Notification notification = notificationBuilder.build();
            startForeground(foreGroundId, notification);
        }
    }

    /**
     * Runs on long press. When no drag happened, it removes the window, stops the service and
     * brings MainActivity to the front. NEW_TASK is needed because the activity is started from
     * the application context, not from an activity. It returns true in both cases, so the long
     * press is consumed.
     */
    private boolean closeWindow(View view) {
        if (!dragged) {
            isRunning = false;
            windowManager.removeView(layout);
            stopSelf();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getApplicationContext().startActivity(intent);
        }
        return true;
    }
}
