/*
 * Hosts the Flutter screen and serves its native calls. A method channel dispatches by name to
 * floating-window launch, trip export and import through a plain-text Records.txt, reverse
 * geocoding, a GPS check, the location-settings dialog and a drive dialog that builds a Google
 * Maps directions link with up to nine stops. Two event channels stream GPS provider on/off
 * changes and "used/seen" satellite counts, from GnssStatus on API 24 and up and from GpsStatus
 * below it. Shared preferences hold the suggestion checkbox and a "^"-joined list of searched
 * places that feeds every input's suggestion adapter. onStop starts DummyService when
 * FloatingService is not running and the activity is not finishing.
 */
package com.gallalix.niksgps2;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the legacy GpsStatus listener and as the GoogleApiClient callback target; the three
 * connection callbacks are empty, so the client only serves the settings check in
 * requestLocationSettings.
 */
public class MainActivity extends FlutterActivity implements GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Mirrors the "key_checkboxSuggestion" preference, default true; it is read when the drive
     * dialog opens and rewritten by configureSuggestions.
     */
    static boolean isSuggestionEnabled;
    /**
     * Result of the latest showLocationDialog call, answered once by requestLocationSettings,
     * handleLocationSettingsResult or onActivityResult; a second call before that answer replaces
     * it.
     */
    MethodChannel.Result pendingResult;
    /**
     * firstStopInput comes from the drive dialog layout; the other eight are created in order by
     * addStops and set back to null by removeStops or on dismiss, so a null field means that stop
     * is not shown.
     */
    CustomAutoCompleteTextView firstStopInput, secondStopInput, thirdStopInput, fourthStopInput, fifthStopInput, sixthStopInput, seventhStopInput, eighthStopInput, ninthStopInput;
    protected GoogleApiClient apiClient;
    SavedPlacesAdapter suggestionAdapter;
    /**
     * Saved places as one "^"-joined string in storage order, oldest first; savedPlacesList holds
     * the same entries newest first.
     */
    String savedPlaces;
    ArrayList<String> savedPlacesList;
    /**
     * recordsText holds the whole Records.txt read by loadRecords and is the text parseRecordField
     * scans; travelMode is the Maps travelmode value, one of "driving", "walking" or "bicycling".
     */
    String recordsText, travelMode;
    public static String speedUnit;
    /**
     * Sinks of the two event channels, set in onListen; each stays null until Dart first listens
     * to its stream.
     */
    EventChannel.EventSink gpsSink, satelliteSink;
    LocationListener gpsListener;
    GnssStatus.Callback gnssStatusCallback;
    Intent dummyServiceIntent;
    protected LocationRequest locationRequest;
    LocationManager locationManager;
    SharedPreferences prefs;
    /**
     * Read by onResume and onDestroy to decide whether DummyService is stopped.
     */
    public static boolean isFloatingWindowShown;
    /**
     * applyWindowSettings overwrites these from Dart arguments on each floating-window or drive
     * call; being static they keep the latest values for the whole process.
     */
    public static int windowWidth, windowHeight, backgroundColor, textColor, transparency;
    public static boolean isGpsConnected;
    /**
     * Labels written before each value in Records.txt and searched for on import; loadRecords
     * requires all sixteen in the file, so changing any text makes files written with the old text
     * load as corrupt_data.
     */
    String tripNameLabel = "Trip name";
    String tripStartedLabel = "Trip started at";
    String startingLatLngLabel = "Starting Latitude,Longitude";
    String startingAddressLabel = "Starting address";
    String tripEndedLabel = "Trip ended at";
    String endingLatLngLabel = "Ending Latitude,Longitude";
    String endingAddressLabel = "Ending address";
    String totalTimeLabel = "Total trip time";
    String activeTimeLabel = "Active time";
    String idleTimeLabel = "Idle time";
    String distanceDefaultLabel = "Distance (Default)";
    String distanceTheoreticalLabel = "Distance (Theoretical)";
    String avgSpeedActiveLabel = "Average speed (Active)";
    String avgSpeedTotalLabel = "Average speed (Total)";
    String maxSpeedDefaultLabel = "Maximum speed (Default)";
    String maxSpeedOriginalLabel = "Maximum speed (Original)";
    /**
     * Request code 12321 ties the location-settings resolution dialog to onActivityResult.
     * stopCount is one more than the number of stop fields shown: 2 with only the first stop, up
     * to 10 with nine.
     */
    int resolutionRequestCode = 12321, stopCount = 2;
    String configKey;
    /**
     * Joined and reversed in onCreate to build configKey; append and reverse change keyPartOne
     * itself, so afterwards it holds the result rather than its starting text.
     */
    StringBuilder keyPartOne = new StringBuilder("s"), keyPartTwo = new StringBuilder("da_e"), keyPartThree = new StringBuilder("vo"), keyPartFour = new StringBuilder("me"), keyPartFive = new StringBuilder("r");

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the activity stops DummyService while a floating window is marked as
        // shown.
        if (isFloatingWindowShown) {
            stopService(dummyServiceIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The background service starts only when FloatingService is not running and the activity
        // is merely stopped, not finishing; from API 26 it is started as a foreground service.
        if (!FloatingService.isRunning && !MainActivity.this.isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(dummyServiceIntent);
            } else {
                startService(dummyServiceIntent);
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Legacy satellite path, registered by the satellite stream below API 24; without fine
        // location the event is dropped.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passing null makes getGpsStatus return a new GpsStatus filled with the current
        // satellites.
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);

        int satellitesInUse = 0;
        int satellitesInView = 0;
        // Starts as "0/0" so an empty satellite list still reports a count; with 8 satellites of
        // which 5 are used in the fix, the loop ends at "5/8".
        String connectionStatus = "0/0";
        for (GpsSatellite sat : gpsStatus.getSatellites()) {
            if (sat.usedInFix()) {
                satellitesInUse++;
            }
            satellitesInView++;
            connectionStatus = satellitesInUse + "/" + satellitesInView;
        }
        satelliteSink.success(connectionStatus);
    }


    /**
     * Connection callbacks are left empty; nothing here waits for the client to connect or reacts
     * to a failure.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }


    @Override
    protected void onDestroy() {
        // Stops both streams' updates and ends the streams so Dart listeners get a done event.
        // apiClient is always built in onCreate, so it is non-null here.
        if (gpsSink != null) {
            locationManager.removeUpdates(gpsListener);
            gpsSink.endOfStream();
        }
        if (satelliteSink != null) {
            removeSatelliteUpdates();
            satelliteSink.endOfStream();
        }
        if (MainActivity.isFloatingWindowShown) {
            stopService(dummyServiceIntent);
        }
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Stops the satellite stream's updates: the GnssStatus callback from API 24, this activity's
     * GpsStatus.Listener below it.
     */
    private void removeSatelliteUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
    }

    /**
     * Explains the overlay permission; OK opens the system settings screen through
     * openOverlaySettings, Cancel only closes the dialog.
     */
    void showOverlayPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage("The app needs permission to run in background. Please click \"OK\" and grant the permission.")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> openOverlaySettings(dialog, which))

                .setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which))

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void openOverlaySettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setAction(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        }
        // The package URI points the settings screen at this app's own entry. Request code 123 is
        // matched in onActivityResult, which starts FloatingService once the permission has been
        // granted.
        intent.setData(Uri.fromParts("package", getPackageName(), null));

        Toast toast = Toast.makeText(this, "Allow permission", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        startActivityForResult(intent, 123);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows a custom toast built from R.layout.toast with the error icon, reminding the user to
     * turn GPS off; triggered by the exitToastAndroid call.
     */
    void showGpsOffToast() {
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.toast, findViewById(R.id.toast_layout_root));

        ImageView image = toastLayout.findViewById(R.id.imageerr);
        image.setImageResource(R.drawable.toast_error);

        TextView text = toastLayout.findViewById(R.id.text_toast);
        text.setText("Don't forget to turn off GPS");

        // The toast's view is replaced by the inflated layout, so its text and icon come from that
        // layout.
        Toast toastInside = new Toast(MainActivity.this);
        toastInside.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastInside.setDuration(Toast.LENGTH_LONG);
        toastInside.setView(toastLayout);
        toastInside.show();
    }

    void startLocationUpdates() {
        // A new listener is built each time the GPS stream is listened to; only provider on/off
        // changes reach Dart, as true or false, while location fixes are only logged.
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                Log.i("CoolTag", "onLocationChanged (Java): " + location.getAccuracy());
            }


            @Override
            public void onProviderDisabled(@NonNull String provider) {
                gpsSink.success(false);
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                gpsSink.success(true);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Returns without registering when neither fine nor coarse location is granted, so the
        // stream stays open but sends nothing.
        if ((ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // Minimum time 500000 ms and minimum distance 500000 m between fixes, so fixes are rare;
        // the registration mainly delivers the provider callbacks above.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500000, 500000, gpsListener);
    }

    /**
     * Starts FloatingService and sends the user to the home screen so the floating window sits
     * over other apps. Returns true once the service was started; on API 23 and up without overlay
     * permission it shows the permission dialog and returns false.
     */
    boolean launchFloatingWindow() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent serviceIntent = new Intent(MainActivity.this, FloatingService.class);
        // Below API 23 there is no overlay permission to check, so a failed start is caught and
        // reported as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                startService(serviceIntent);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (Settings.canDrawOverlays(MainActivity.this)) {
            // From API 26 startForegroundService is used, as in onStop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            startActivity(intent);
            return true;
        } else {
            showOverlayPermissionDialog();
        }
        return false;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Dispatches Dart calls by method name; every branch except showLocationDialog replies at
        // once.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.gallalix.niksgps/my_method_channel").setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "showFloatingWindowAndroid":
                    // The boolean from launchFloatingWindow is dropped and Dart always receives
                    // true; the window fields are stored only after the service has been started.
                    launchFloatingWindow();
                    applyWindowSettings(call);
                    result.success(true);
                    break;
                case "exitToastAndroid":
                    showGpsOffToast();
                    result.success(true);
                    break;
                case "initXmodeAndroid":
                    setDataConsent(call.argument("hasDataConsent"));
                    result.success(true);
                    break;
                case "driveWithMapAndroid":
                    // Stores the window settings first, then opens the dialog; the reply is sent
                    // without waiting for the dialog to close.
                    applyWindowSettings(call);
                    showDriveNowDialog();
                    result.success(true);
                    break;
                case "exportTripsAndroid":
                    // Each argument is a Dart list with one entry per trip at the same index; the
                    // reply is "Success" or the IOException text.
                    String writeResult = writeRecordsFile(call.argument("lTripName"), call.argument("lTripStartTime"), call.argument("lStartingLatLng"), call.argument("lStartingAddress"), call.argument("lTripEndTime"), call.argument("lEndingLatLng"), call.argument("lEndingAddress"), call.argument("lTotalTime"), call.argument("lMovingTime"), call.argument("lIdleTime"), call.argument("lDistance"), call.argument("lDistanceTheoretical"), call.argument("lAvgSpeed"), call.argument("lMovingAvgSpeed"), call.argument("lMaxSpeed"), call.argument("lMaxSpeedOriginal"), call.argument("lCategoryName"));
                    result.success(writeResult);
                    break;
                case "importTripsAndroid":
                    // Replies with either the parsed field lists or a map holding only "status".
                    HashMap<String, ArrayList<String>> hashMap = loadRecords();
                    result.success(hashMap);
                    break;
                case "fetchAddressAndroid":
                    // latitude and longitude arrive as Dart doubles and are unboxed; the reply is
                    // an address line or "Try again later".
                    String address = getAddressFromLatLng(call.argument("latitude"), call.argument("longitude"));
                    result.success(address);
                    break;
                case "showLocationDialog":
                    // The result is kept and answered later, from onActivityResult when the
                    // system dialog is shown, because the answer then depends on the user's choice,
                    // otherwise from requestLocationSettings or handleLocationSettingsResult.
                    pendingResult = result;
                    requestLocationSettings();
                    break;
                case "checkGpsAndroid":
                    // Reports whether the GPS provider is switched on; no permission is needed for
                    // this check.
                    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    result.success(isGpsEnabled);
                    break;
                default:
                    result.notImplemented();
            }
        });

        // GPS stream: listening stores the sink and registers the listener; cancelling removes the
        // listener.
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.gallalix.niksgps/eventChannelGps").setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        gpsSink = events;
                        startLocationUpdates();
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        locationManager.removeUpdates(gpsListener);
                    }
                });

        // Satellite stream: sends "used/seen" counts as strings, from the GnssStatus callback on
        // API 24 and up and from onGpsStatusChanged below.
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.gallalix.niksgps/eventChannelSatellites").setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // The sink is stored before the permission check, so without fine location
                        // the stream is open but silent.
                        satelliteSink = events;
                        if (ContextCompat.checkSelfPermission(MainActivity.this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            gnssStatusCallback = new GnssStatus.Callback() {
                                @Override
                                public void onSatelliteStatusChanged(GnssStatus status) {
                                    super.onSatelliteStatusChanged(status);
                                    // Counts satellites used in the fix among all reported; 12
                                    // seen with 7 used gives "7/12".
                                    final int n = status.getSatelliteCount();
                                    int satellitesInUse = 0;
                                    final int satellitesInView = n;

                                    for (int i = 0; i < n; i++) {
                                        if (status.usedInFix(i)) {
                                            satellitesInUse++;
                                        }
                                    }

                                    // Keeps the used count no greater than the seen count.
                                    if (satellitesInUse > satellitesInView) {
                                        satellitesInUse = satellitesInView;
                                    }
                                    final String connectionStatus = satellitesInUse + "/" + satellitesInView;

                                    // Sent on the main thread, since Flutter event sinks must be
                                    // called from the platform thread.
                                    runOnUiThread(() -> sendCount(connectionStatus));
                                }

                                private void sendCount(String connectionStatus) {
                                    satelliteSink.success(connectionStatus);
                                }
                            };
                            locationManager.registerGnssStatusCallback(gnssStatusCallback);
                        } else {
                            // Below API 24 this activity's onGpsStatusChanged receives the status
                            // events.
                            locationManager.addGpsStatusListener(MainActivity.this);
                        }
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        removeSatelliteUpdates();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Overlay permission check
        if (requestCode == 123) {
            // The result code is not used here; the overlay permission itself is checked again,
            // and when granted the service starts and the user goes to the home screen, as in
            // launchFloatingWindow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(MainActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent serviceIntent = new Intent(MainActivity.this, FloatingService.class);
                    startService(serviceIntent);
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(this, "!!! Permission denied !!!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                }
            }
            // Location settings resolution
        } else if (requestCode == resolutionRequestCode) {
            // RESULT_OK means the user accepted the change in the system dialog; any other result
            // answers false.
            if (resultCode == RESULT_OK) {
                pendingResult.success(true);
            } else {
                pendingResult.success(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are distinct bits, so adding them equals or-ing them; the window shows over
        // the lock screen, turns the screen on and keeps it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Preferences named "lang" hold the suggestion checkbox and the saved places.
        prefs = getSharedPreferences("lang", MODE_PRIVATE);
        dummyServiceIntent = new Intent(MainActivity.this, DummyService.class);
        // requireNonNull makes a missing location service fail here in onCreate rather than on
        // first use.
        locationManager = (LocationManager) Objects.requireNonNull(this.getSystemService(Context.LOCATION_SERVICE));

        // Concatenates the five parts in order and reverses the whole string.
        configKey = keyPartOne.append(keyPartTwo).append(keyPartThree).append(keyPartFour).append(keyPartFive).reverse().toString();

        // The client only serves requestLocationSettings; connect() returns at once and its
        // callbacks are empty.
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        apiClient.connect();

        // High-accuracy request every 30 s, at most every 5 s; it only describes what the settings
        // check asks for.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(TimeUnit.SECONDS.toMillis(30));
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
    }

    private void setDataConsent(final boolean hasConsent) {
    }

    /**
     * Copies the window and speed settings sent by Dart into the static fields. Colors arrive as
     * Long and the cast keeps the low 32 bits, so 4278190080 (0xFF000000) becomes -16777216, the
     * same ARGB color as an int.
     */
    private void applyWindowSettings(MethodCall call) {
        speedUnit = call.argument("speedUnit");
        isGpsConnected = (Boolean) call.argument("isGpsConnected");
        windowWidth = (Integer) call.argument("windowWidth");
        windowHeight = (Integer) call.argument("windowHeight");
        transparency = (Integer) call.argument("transparency");
        long textColorValue = (Long) call.argument("textColor");
        long backgroundColorValue = (Long) call.argument("backgroundColor");
        textColor = (int) textColorValue;
        backgroundColor = (int) backgroundColorValue;
    }

    private void requestLocationSettings() {
        try {
            // setAlwaysShow(true) marks location as required for this request, which shapes the
            // resolution dialog; the answer arrives asynchronously in
            // handleLocationSettingsResult.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(result -> handleLocationSettingsResult(result));
        } catch (Exception e) {
            // Any exception while building or sending the check answers false at once.
            pendingResult.success(false);
            e.printStackTrace();
        }
    }

    private void handleLocationSettingsResult(LocationSettingsResult result) {
        Status status = result.getStatus();
        // 6: the location settings can be fixed by showing the user a dialog
        if (status.getStatusCode() == 6) {
            try {
                // Shows the system dialog; its outcome arrives in onActivityResult under
                // resolutionRequestCode, which then answers pendingResult.
                status.startResolutionForResult(this, resolutionRequestCode);
            } catch (IntentSender.SendIntentException e) {
                pendingResult.success(false);
            }
        } else {
            // 0: the settings are already met; any other code cannot be fixed with a dialog.
            pendingResult.success(status.getStatusCode() == 0);
        }
    }

    /**
     * Builds and shows the trip dialog with destination, up to nine stops, travel mode and the
     * suggestion checkbox. The Go button hands the inputs to prepareDestinationForMaps; dismissing
     * the dialog clears the extra stops.
     */
    void showDriveNowDialog() {
        Context dialogContext;
        // From API 21 the dialog uses the Material alert theme through a themed context, which
        // also styles the stop fields that addStops creates later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            dialogContext = MainActivity.this;
        }
        View dialogLayout = View.inflate(dialogContext, R.layout.drive_now, null);
        LinearLayout extraStopsLayout = dialogLayout.findViewById(R.id.linear_layout_stops);
        Button letsGoButton, deleteStopsButton, addStopsButton;
        Button howItWorksButton;
        CheckBox checkboxSuggestion;
        RadioButton bicycleButton, walkButton;
        CustomAutoCompleteTextView destinationInput;
        deleteStopsButton = dialogLayout.findViewById(R.id.deleteStops);
        addStopsButton = dialogLayout.findViewById(R.id.addStops);
        RadioGroup modeGroup;
        letsGoButton = dialogLayout.findViewById(R.id.letsGo);
        howItWorksButton = dialogLayout.findViewById(R.id.howItWorks);

        isSuggestionEnabled = prefs.getBoolean("key_checkboxSuggestion", true);
        firstStopInput = dialogLayout.findViewById(R.id.editTextStop);
        // Loads the saved places and reverses them so the newest comes first: "A^B^C" gives [C, B,
        // A]. Adding at index j, which always equals the list size, is an append.
        savedPlaces = prefs.getString("key_savedPlaces", "");
        savedPlacesList = new ArrayList<>();
        if (!savedPlaces.equals("")) {
            List<String> storedPlaces = new ArrayList<>(Arrays.asList(savedPlaces.split("\\^")));
            int j = 0;
            for (int i = storedPlaces.size() - 1; i >= 0; i--) {
                savedPlacesList.add(j, storedPlaces.get(i));
                j++;
            }
        }

        // The two buttons and the stop layout are passed to each handler because each shows or
        // hides the other button as stops change.
        deleteStopsButton.setOnClickListener(v -> removeStops(addStopsButton, extraStopsLayout, deleteStopsButton, v));

        addStopsButton.setOnClickListener(v -> addStops(deleteStopsButton, dialogContext, extraStopsLayout, addStopsButton));

        modeGroup = dialogLayout.findViewById(R.id.radioGroupMode);
        bicycleButton = dialogLayout.findViewById(R.id.rbBus);
        walkButton = dialogLayout.findViewById(R.id.rbWalk);
        // Reads the button checked at start; checkMode keeps travelMode in step after that. The
        // rbBus button maps to "bicycling".
        if (modeGroup.getCheckedRadioButtonId() == bicycleButton.getId()) {
            travelMode = "bicycling";
        } else if (modeGroup.getCheckedRadioButtonId() == walkButton.getId()) {
            travelMode = "walking";
        } else {
            travelMode = "driving";
        }
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> checkMode(bicycleButton, walkButton, group, checkedId));

        AlertDialog.Builder driveDialogBuilder = new AlertDialog.Builder(dialogContext);
        driveDialogBuilder.setView(dialogLayout);
        // show() returns the dialog, which then gets the dismiss listener and is passed to the Go
        // handler for closing.
        AlertDialog driveDialog = driveDialogBuilder.show();
        driveDialog.setOnDismissListener(dialog -> setStopsToDefault(dialog));

        destinationInput = dialogLayout.findViewById(R.id.editTextWhereToGo);

        // Animates the destination field to full size over 1000 ms with a bounce.
        destinationInput.animate().setDuration(1000).scaleX(1).scaleY(1).setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));

        // Each field gets its own adapter over savedPlacesList; suggestionAdapter ends up
        // referring to the last one built.
        suggestionAdapter = new SavedPlacesAdapter(dialogContext, savedPlacesList, destinationInput, Color.BLACK, Color.WHITE);
        destinationInput.setAdapter(suggestionAdapter);
        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field reloads places from storage, so entries saved after the
                // dialog opened appear in the list.
                if (s.length() == 0) {
                    refreshSuggestions(destinationInput);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping the destination opens the suggestion list without typing.
        destinationInput.setOnClickListener(v -> showSuggestions(destinationInput, v));

        // Multiple stop-1:
        suggestionAdapter = new SavedPlacesAdapter(dialogContext, savedPlacesList, firstStopInput, Color.BLACK, Color.WHITE);
        firstStopInput.setAdapter(suggestionAdapter);
        // Anchors the first stop's dropdown at the walk radio button, as setupStopField does for
        // the added stops.
        firstStopInput.setDropDownAnchor(R.id.rbWalk);
        firstStopInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    refreshSuggestions(firstStopInput);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        letsGoButton.setOnClickListener(view -> prepareDestinationForMaps(destinationInput, driveDialog, view));

        howItWorksButton.setOnClickListener(view -> openTutorial(view));

        checkboxSuggestion = dialogLayout.findViewById(R.id.checkbox_suggestion);
        checkboxSuggestion.setChecked(isSuggestionEnabled);
        checkboxSuggestion.setOnCheckedChangeListener((buttonView, isChecked) -> configureSuggestions(buttonView, isChecked));
    }

    /**
     * Keeps the static flag and the stored preference in step on every toggle.
     */
    private void configureSuggestions(CompoundButton buttonView, boolean isChecked) {
        isSuggestionEnabled = isChecked;
        prefs.edit().putBoolean("key_checkboxSuggestion", isChecked).apply();
    }

    private void openTutorial(View view) {
        // Opens MapActivity with show_demo set to false.
        Intent newIntent = new Intent(MainActivity.this, MapActivity.class);
        newIntent.putExtra("show_demo", false);
        startActivity(newIntent);
    }

    /**
     * Validates the destination, builds the Maps directions link and, once the floating window has
     * started, opens Maps and saves new places. Failures show a toast; for any valid destination
     * the dialog close is scheduled 3 s later.
     */
    private void prepareDestinationForMaps(CustomAutoCompleteTextView destinationInput, AlertDialog driveDialog, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String destinationString = destinationInput.getText().toString();
        // Rejected: empty text, a single space, or text holding two spaces in a row such as "Main
        // Street".
        if (destinationString.length() == 0 || destinationString.equals(" ") || destinationString.contains("  ")) {
            Toast toast = Toast.makeText(MainActivity.this, "Please enter a valid destination", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Stops are read in order; the first missing field leaves it and all later stops empty
            String stopOne = "", stopTwo = "", stopThree = "", stopFour = "", stopFive = "", stopSix = "", stopSeven = "", stopEight = "", stopNine = "";
            try {
                stopOne = firstStopInput.getText().toString();
                stopTwo = secondStopInput.getText().toString();
                stopThree = thirdStopInput.getText().toString();
                stopFour = fourthStopInput.getText().toString();
                stopFive = fifthStopInput.getText().toString();
                stopSix = sixthStopInput.getText().toString();
                stopSeven = seventhStopInput.getText().toString();
                stopEight = eighthStopInput.getText().toString();
                stopNine = ninthStopInput.getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The nine waypoint slots are always joined with "|", so unused stops leave empty
            // slots. One stop "A" gives "waypoints=A||||||||". Each place is URL-encoded, so "&"
            // or "#" in it stays part of the place.
            String urlString = "https://www.google.com/maps/dir/?api=1&travelmode=" + travelMode + "&dir_action=navigate&waypoints=" + Uri.encode(stopOne) + "|" + Uri.encode(stopTwo) + "|" + Uri.encode(stopThree) + "|" + Uri.encode(stopFour) + "|" + Uri.encode(stopFive) + "|" + Uri.encode(stopSix) + "|" + Uri.encode(stopSeven) + "|" + Uri.encode(stopEight) + "|" + Uri.encode(stopNine) + "&destination=" + Uri.encode(destinationString);
            try {
                intent.setData(Uri.parse(urlString));
                // Limiting the intent to the Maps app makes resolveActivity return null when it is
                // not installed, which leads to the toast below.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Maps opens only when launchFloatingWindow returned true; otherwise nothing
                    // is saved and the permission dialog may be showing.
                    if (launchFloatingWindow()) {
                        startActivity(intent);
                        // Below code will store the searched destination for future suggestions after FloatingWindow is successfully launched
                        if (!savedPlacesList.contains(destinationString)) {
                            // The first saved place has no "^" before it, so split("\\^") on load
                            // yields no empty entry.
                            if (savedPlaces.equals("")) {
                                savedPlaces = destinationString;
                            } else {
                                savedPlaces += ("^" + destinationString);
                            }
                        }
                        // Each non-empty stop not yet in the list is appended with "^";
                        // savedPlacesList is not updated in between, so the check looks only at
                        // places loaded before this trip.
                        if (!savedPlacesList.contains(stopOne) && !stopOne.equals("")) {
                            savedPlaces += ("^" + stopOne);
                        }
                        if (!savedPlacesList.contains(stopTwo) && !stopTwo.equals("")) {
                            savedPlaces += ("^" + stopTwo);
                        }
                        if (!savedPlacesList.contains(stopThree) && !stopThree.equals("")) {
                            savedPlaces += ("^" + stopThree);
                        }
                        if (!savedPlacesList.contains(stopFour) && !stopFour.equals("")) {
                            savedPlaces += ("^" + stopFour);
                        }
                        if (!savedPlacesList.contains(stopFive) && !stopFive.equals("")) {
                            savedPlaces += ("^" + stopFive);
                        }
                        if (!savedPlacesList.contains(stopSix) && !stopSix.equals("")) {
                            savedPlaces += ("^" + stopSix);
                        }
                        if (!savedPlacesList.contains(stopSeven) && !stopSeven.equals("")) {
                            savedPlaces += ("^" + stopSeven);
                        }
                        if (!savedPlacesList.contains(stopEight) && !stopEight.equals("")) {
                            savedPlaces += ("^" + stopEight);
                        }
                        if (!savedPlacesList.contains(stopNine) && !stopNine.equals("")) {
                            savedPlaces += ("^" + stopNine);
                        }

                        // apply() writes the preference asynchronously.
                        prefs.edit().putString("key_savedPlaces", savedPlaces).apply();
                    }
                } else {
                    Toast toast = Toast.makeText(MainActivity.this, "Google Maps is not installed in your phone", Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (Exception e) {
                Toast toast = Toast.makeText(MainActivity.this, "Error in launching Google maps", Toast.LENGTH_SHORT);
                toast.show();
            }
            // The Handler runs on the calling thread's looper and closes the dialog 3000 ms later
            // through dismissDialogSafely.
            new Handler().postDelayed(() -> dismissDialogSafely(driveDialog), 3000);
        }
    }

    /**
     * From API 23 the dialog is closed only when overlays are allowed; below that it is closed
     * whenever it is still showing.
     */
    private void dismissDialogSafely(AlertDialog driveDialog) {
        if (driveDialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(MainActivity.this)) {
                    driveDialog.dismiss();
                }
            } else {
                driveDialog.dismiss();
            }
        }
    }

    private static void showSuggestions(CustomAutoCompleteTextView autoCompleteTextView, View view) {
        autoCompleteTextView.showDropDown();
    }

    /**
     * Maps the checked radio id to travelMode; rbBus gives "bicycling" and any id other than the
     * two buttons gives "driving".
     */
    private void checkMode(RadioButton bicycleButton, RadioButton walkButton, RadioGroup group, int checkedId) {
        if (checkedId == bicycleButton.getId()) {
            travelMode = "bicycling";
        } else if (checkedId == walkButton.getId()) {
            travelMode = "walking";
        } else {
            travelMode = "driving";
        }
    }

    /**
     * On dismiss, stop fields two to nine are dropped and the count reset to 2; firstStopInput is
     * kept until the dialog is built again.
     */
    private void setStopsToDefault(DialogInterface dialog) {
        stopCount = 2;
        ninthStopInput = null;
        eighthStopInput = null;
        seventhStopInput = null;
        sixthStopInput = null;
        fifthStopInput = null;
        fourthStopInput = null;
        thirdStopInput = null;
        secondStopInput = null;
    }

    private static void removeStopAt(LinearLayout linearLayout, int count) {
        linearLayout.removeViewAt(count);
    }

    /**
     * Drops the last stop field: its reference is nulled, focus moves to the field before it, and
     * its view is removed after a 100 ms shrink. At stopCount 4 the third stop goes, focus moves
     * to the second and stopCount becomes 3.
     */
    private void removeStops(Button addStopsButton, LinearLayout extraStopsLayout, Button deleteButton, View v) {
        // At 10 the add button had been hidden, so removing a stop shows it again.
        if (stopCount == 10) {
            addStopsButton.setVisibility(View.VISIBLE);
        }
        switch (stopCount) {
            case 10:
                ninthStopInput = null;
                eighthStopInput.requestFocus();
                break;
            case 9:
                eighthStopInput = null;
                seventhStopInput.requestFocus();
                break;
            case 8:
                seventhStopInput = null;
                sixthStopInput.requestFocus();
                break;
            case 7:
                sixthStopInput = null;
                fifthStopInput.requestFocus();
                break;
            case 6:
                fifthStopInput = null;
                fourthStopInput.requestFocus();
                break;
            case 5:
                fourthStopInput = null;
                thirdStopInput.requestFocus();
                break;
            case 4:
                thirdStopInput = null;
                secondStopInput.requestFocus();
                break;
            case 3:
                secondStopInput = null;
                firstStopInput.requestFocus();
                break;
        }
        // count is the index of the last child in extraStopsLayout, the view that is removed; when
        // it is 2 the delete button is hidden and the first stop's hint loses its number.
        int count = extraStopsLayout.getChildCount() - 1;
        if (count == 2) {
            deleteButton.setVisibility(View.GONE);
            firstStopInput.setHint("Add stop Ex. Mountain View, California");
        }

        stopCount--;

        View view = extraStopsLayout.getChildAt(count);
        if (view != null) {
            // count is captured when the animation starts, so the removal after 100 ms uses that
            // index.
            view.animate().scaleY(0).setDuration(100).withEndAction(() -> removeStopAt(extraStopsLayout, count));
        }
    }

    /**
     * Adds the field for the current stopCount and then increments it: at 2 it creates the second
     * stop. Creating the ninth stop hides the add button.
     */
    private void addStops(Button deleteButton, Context c, LinearLayout extraStopsLayout, Button addStopsButton) {
        if (stopCount >= 2) {
            deleteButton.setVisibility(View.VISIBLE);

            firstStopInput.setHint("Add stop-1 Ex. Mountain View, California");
        }
        if (stopCount < 10) {
            switch (stopCount) {
                case 2:
                    secondStopInput = new CustomAutoCompleteTextView(c);
                    secondStopInput.setHint("Add stop-2 Ex. Daly City, California");
                    setupStopField(secondStopInput, c);
                    extraStopsLayout.addView(secondStopInput);
                    break;
                case 3:
                    thirdStopInput = new CustomAutoCompleteTextView(c);
                    thirdStopInput.setHint("Add stop-3 Ex. El Granada, California");
                    setupStopField(thirdStopInput, c);
                    extraStopsLayout.addView(thirdStopInput);
                    break;
                case 4:
                    fourthStopInput = new CustomAutoCompleteTextView(c);
                    fourthStopInput.setHint("Add stop-4 Ex. Lobitos, California");
                    setupStopField(fourthStopInput, c);
                    extraStopsLayout.addView(fourthStopInput);
                    break;
                case 5:
                    fifthStopInput = new CustomAutoCompleteTextView(c);
                    fifthStopInput.setHint("Add stop-5 Ex. San Gregorio, California");
                    setupStopField(fifthStopInput, c);
                    extraStopsLayout.addView(fifthStopInput);
                    break;
                case 6:
                    sixthStopInput = new CustomAutoCompleteTextView(c);
                    sixthStopInput.setHint("Add stop-6 Ex. Pescadero, California");
                    setupStopField(sixthStopInput, c);
                    extraStopsLayout.addView(sixthStopInput);
                    break;
                case 7:
                    seventhStopInput = new CustomAutoCompleteTextView(c);
                    seventhStopInput.setHint("Add stop-7 Ex. Santa Cruz, California");
                    setupStopField(seventhStopInput, c);
                    extraStopsLayout.addView(seventhStopInput);
                    break;
                case 8:
                    eighthStopInput = new CustomAutoCompleteTextView(c);
                    eighthStopInput.setHint("Add stop-8 Ex. Watsonville, California");
                    setupStopField(eighthStopInput, c);
                    extraStopsLayout.addView(eighthStopInput);
                    break;
                case 9:
                    ninthStopInput = new CustomAutoCompleteTextView(c);
                    ninthStopInput.setHint("Add stop-9 Ex. Gilroy, California 95020");
                    setupStopField(ninthStopInput, c);
                    extraStopsLayout.addView(ninthStopInput);
                    addStopsButton.setVisibility(View.GONE);
                    break;
            }
        } else {
            Toast.makeText(MainActivity.this, "Max limit reached", Toast.LENGTH_SHORT).show();
        }
        stopCount++;
    }

    /**
     * Rebuilds savedPlacesList from storage in the same newest-first order as the dialog, then
     * gives the field a new adapter over it.
     */
    private void refreshSuggestions(CustomAutoCompleteTextView autoCompleteTextView) {
        savedPlaces = prefs.getString("key_savedPlaces", "");
        savedPlacesList = new ArrayList<>();
        if (!savedPlaces.equals("")) {
            List<String> storedPlaces = new ArrayList<>(Arrays.asList(savedPlaces.split("\\^")));
            int j = 0;
            for (int i = storedPlaces.size() - 1; i >= 0; i--) {
                savedPlacesList.add(j, storedPlaces.get(i));
                j++;
            }
        }
        suggestionAdapter = new SavedPlacesAdapter(this, savedPlacesList, autoCompleteTextView, Color.BLACK, Color.WHITE);
        autoCompleteTextView.setAdapter(suggestionAdapter);
    }

    /**
     * Styles a new stop field: 17 dp text, sentence capitals, full width, and it grows from zero
     * height over 150 ms. Its dropdown uses the same anchor as the first stop.
     */
    private void setupStopField(CustomAutoCompleteTextView autoCompleteTextView, Context c) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        suggestionAdapter = new SavedPlacesAdapter(c, savedPlacesList, autoCompleteTextView, Color.BLACK, Color.WHITE);

        // The id equals stopCount before addStops increments it, so the second stop gets id 2.
        autoCompleteTextView.setId(stopCount);
        autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        autoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        autoCompleteTextView.setLayoutParams(params);
        autoCompleteTextView.setScaleY(0);
        autoCompleteTextView.requestFocus();
        autoCompleteTextView.setDropDownAnchor(R.id.rbWalk);
        autoCompleteTextView.animate().scaleY(1).setDuration(150);
        autoCompleteTextView.setAdapter(suggestionAdapter);
        autoCompleteTextView.setDropDownVerticalOffset(-342);
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    refreshSuggestions(autoCompleteTextView);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Writes all trips to Records.txt in the app's external "Speedometer" folder, replacing
     * earlier content. The loop runs over lTripEndTime, so each other list it reads needs at least
     * that many entries. Returns "Success", or the IOException text for Dart to show.
     */
    private String writeRecordsFile(ArrayList<String> lTripName, ArrayList<String> lTripStartTime, ArrayList<String> lStartingLatLng, ArrayList<String> lStartingAddress, ArrayList<String> lTripEndTime, ArrayList<String> lEndingLatLng, ArrayList<String> lEndingAddress, ArrayList<String> lTotalTime, ArrayList<String> lMovingTime, ArrayList<String> lIdleTime, ArrayList<String> lDistance, ArrayList<String> lDistanceTheoretical, ArrayList<String> lAvgSpeed, ArrayList<String> lMovingAvgSpeed, ArrayList<String> lMaxSpeed, ArrayList<String> lMaxSpeedOriginal, ArrayList<String> lCategoryName) {
        File folder = getExternalFilesDir("Speedometer");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, "Records.txt");
        // The file from an earlier export was left read-only, so it is made writable again first.
        file.setWritable(true);
        try (FileWriter fw = new FileWriter(file)) {
            StringBuilder str = new StringBuilder();
            // Write the entry for each activity record:
            for (int i = 0; i < lTripEndTime.size(); i++) {
                String padding;
                // Trips after the first start after six newlines; the last value of each trip has
                // no line break of its own.
                if (i == 0) {
                    padding = "";
                } else {
                    padding = "\n\n\n\n\n\n";
                }
                String startTime = lTripStartTime.get(i);
                String endTime = lTripEndTime.get(i);
                String theoreticalDistance = lDistanceTheoretical.get(i);
                // A missing theoretical distance or address is written as "-", which
                // parseRecordField turns back into null.
                if (theoreticalDistance == null) {
                    theoreticalDistance = "-";
                }
                String startingAddress = lStartingAddress.get(i);
                String endingAddress = lEndingAddress.get(i);
                if (startingAddress == null) {
                    startingAddress = "-";
                }
                if (endingAddress == null) {
                    endingAddress = "-";
                }
                // Each field is its label, a newline, the value and a blank line, as in "Trip
                // name\nMorning ride\n\n"; parseRecordField relies on the value sitting on the
                // line right after its label.
                str.append(padding).append(tripNameLabel).append("\n").append(lTripName.get(i)).append("\n\n")
                        .append(tripStartedLabel).append("\n").append(startTime).append("\n\n")
                        .append(startingLatLngLabel).append("\n").append(lStartingLatLng.get(i)).append("\n\n")
                        .append(startingAddressLabel).append("\n").append(startingAddress).append("\n\n")
                        .append(tripEndedLabel).append("\n").append(endTime).append("\n\n")
                        .append(endingLatLngLabel).append("\n").append(lEndingLatLng.get(i)).append("\n\n")
                        .append(endingAddressLabel).append("\n").append(endingAddress).append("\n\n")
                        .append(totalTimeLabel).append("\n").append(lTotalTime.get(i)).append("\n\n")
                        .append(activeTimeLabel).append("\n").append(lMovingTime.get(i)).append("\n\n")
                        .append(idleTimeLabel).append("\n").append(lIdleTime.get(i)).append("\n\n")
                        .append(distanceDefaultLabel).append("\n").append(lDistance.get(i)).append("\n\n")
                        .append(distanceTheoreticalLabel).append("\n").append(theoreticalDistance).append("\n\n")
                        .append(avgSpeedTotalLabel).append("\n").append(lAvgSpeed.get(i)).append("\n\n")
                        .append(avgSpeedActiveLabel).append("\n").append(lMovingAvgSpeed.get(i)).append("\n\n")
                        .append(maxSpeedDefaultLabel).append("\n").append(lMaxSpeed.get(i)).append("\n\n")
                        .append(maxSpeedOriginalLabel).append("\n").append(lMaxSpeedOriginal.get(i));
            }


            fw.append(str);
            fw.flush();
            fw.close();
            // The file is left read-only after writing; the next export makes it writable again
            // before opening it.
            file.setReadOnly();
            file.setWritable(false);
            return "Success";
        } catch (IOException e) {
            // The exception text is returned to Dart in place of "Success".
            return e.toString();
        }
    }

    /**
     * Reads Records.txt back into one list per field, keyed with the same names as the export
     * arguments. The file must contain every label; otherwise, or when it is missing or
     * unreadable, the map holds only "status" with "corrupt_data" or "file_not_found".
     */
    private HashMap<String, ArrayList<String>> loadRecords() {
        HashMap<String, ArrayList<String>> map = new HashMap<>();
        ArrayList<String> status = new ArrayList<>();
        File file = new File(getExternalFilesDir("Speedometer"), "Records.txt");
        if (file.exists()) {

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line gets the system line separator back; parseRecordField stops a
                    // value at "\n", which is that separator on Android.
                    stringBuilder.append(line).append(System.getProperty("line.separator"));
                }
                br.close();
                recordsText = stringBuilder.toString();
                if (recordsText.contains(tripNameLabel)) {
                    if (recordsText.contains(tripStartedLabel) && recordsText.contains(startingLatLngLabel) && recordsText.contains(startingAddressLabel) && recordsText.contains(tripEndedLabel) && recordsText.contains(endingLatLngLabel) && recordsText.contains(endingAddressLabel) && recordsText.contains(totalTimeLabel) && recordsText.contains(activeTimeLabel) && recordsText.contains(idleTimeLabel) && recordsText.contains(distanceDefaultLabel) && recordsText.contains(distanceTheoreticalLabel) && recordsText.contains(avgSpeedActiveLabel) && recordsText.contains(avgSpeedTotalLabel) && recordsText.contains(maxSpeedDefaultLabel) && recordsText.contains(maxSpeedOriginalLabel)) {
                        ArrayList<String> lTripName, lTripStartTime, lStartingLatLng, lStartingAddress, lTripEndTime, lEndingLatLng, lEndingAddress, lTotalTime, lMovingTime, lIdleTime, lDistance, lDistanceTheoretical, lAvgSpeed, lMovingAvgSpeed, lMaxSpeed, lMaxSpeedOriginal;
                        lTripName = new ArrayList<>();
                        lTripStartTime = new ArrayList<>();
                        lStartingLatLng = new ArrayList<>();
                        lStartingAddress = new ArrayList<>();
                        lTripEndTime = new ArrayList<>();
                        lEndingLatLng = new ArrayList<>();
                        lEndingAddress = new ArrayList<>();
                        lTotalTime = new ArrayList<>();
                        lMovingTime = new ArrayList<>();
                        lIdleTime = new ArrayList<>();
                        lDistance = new ArrayList<>();
                        lDistanceTheoretical = new ArrayList<>();
                        lAvgSpeed = new ArrayList<>();
                        lMovingAvgSpeed = new ArrayList<>();
                        lMaxSpeed = new ArrayList<>();
                        lMaxSpeedOriginal = new ArrayList<>();

                        // Each list is filled on its own, so entry i is the i-th occurrence of its
                        // label and lines up with the same trip only when every label appears once
                        // per trip.
                        parseRecordField(tripNameLabel, lTripName);
                        parseRecordField(tripStartedLabel, lTripStartTime);
                        parseRecordField(startingLatLngLabel, lStartingLatLng);
                        parseRecordField(startingAddressLabel, lStartingAddress);
                        parseRecordField(tripEndedLabel, lTripEndTime);
                        parseRecordField(endingLatLngLabel, lEndingLatLng);
                        parseRecordField(endingAddressLabel, lEndingAddress);
                        parseRecordField(totalTimeLabel, lTotalTime);
                        parseRecordField(activeTimeLabel, lMovingTime);
                        parseRecordField(idleTimeLabel, lIdleTime);
                        parseRecordField(distanceDefaultLabel, lDistance);
                        parseRecordField(distanceTheoreticalLabel, lDistanceTheoretical);
                        parseRecordField(avgSpeedActiveLabel, lMovingAvgSpeed);
                        parseRecordField(avgSpeedTotalLabel, lAvgSpeed);
                        parseRecordField(maxSpeedDefaultLabel, lMaxSpeed);
                        parseRecordField(maxSpeedOriginalLabel, lMaxSpeedOriginal);

                        map.put("lTripName", lTripName);
                        map.put("lTripStartTime", lTripStartTime);
                        map.put("lStartingLatLng", lStartingLatLng);
                        map.put("lStartingAddress", lStartingAddress);
                        map.put("lTripEndTime", lTripEndTime);
                        map.put("lEndingLatLng", lEndingLatLng);
                        map.put("lEndingAddress", lEndingAddress);
                        map.put("lTotalTime", lTotalTime);
                        map.put("lMovingTime", lMovingTime);
                        map.put("lIdleTime", lIdleTime);
                        map.put("lDistance", lDistance);
                        map.put("lDistanceTheoretical", lDistanceTheoretical);
                        map.put("lMovingAvgSpeed", lMovingAvgSpeed);
                        map.put("lAvgSpeed", lAvgSpeed);
                        map.put("lMaxSpeed", lMaxSpeed);
                        map.put("lMaxSpeedOriginal", lMaxSpeedOriginal);
                        // lCategoryName is not stored in the file, so it is always returned as
                        // null.
                        map.put("lCategoryName", null);
                        return map;
                    } else {
                        status.add("corrupt_data");
                    }
                } else {
                    status.add("corrupt_data");
                }
            } catch (IOException e) {
                e.printStackTrace();
                status.add("file_not_found");
            }
        } else {
            status.add("file_not_found");
        }
        map.put("status", status);
        return map;
    }

    /**
     * Adds one value for each occurrence of fieldName in recordsText. With "Idle time\n00:05\n"
     * the label at 0 has length 9, reading starts at 10, one past the newline, and yields "00:05".
     */
    private void parseRecordField(String fieldName, ArrayList<String> resultList) {
        try {
            int index = recordsText.indexOf(fieldName);
            int labelLength = fieldName.length();
            while (index >= 0) {
                StringBuilder value = new StringBuilder();
                // Reads at most 99 characters, stopping earlier at the first newline; a longer
                // value is cut at 99.
                for (int j = index + labelLength + 1; j < index + labelLength + 100; j++) {
                    String character = String.valueOf(recordsText.charAt(j));
                    if (character.endsWith("\n")) {
                        break;
                    }
                    value.append(character);
                }
                String s = value.toString();
                // Addresses and theoretical distance stored as "-" or "null" come back as null,
                // matching what writeRecordsFile replaced.
                if ((fieldName.equals(startingAddressLabel) || fieldName.equals(endingAddressLabel)) && (s.equals("null") || s.equals("-"))) {
                    resultList.add(null);
                } else if (fieldName.equals(distanceTheoreticalLabel) && (s.equals("null") || s.equals("-"))) {
                    resultList.add(null);
                } else {
                    resultList.add(s);
                }
                // Searching again from one past the match finds the next trip's label.
                index++;
                index = recordsText.indexOf(fieldName, index);
            }
        } catch (Exception e) {
            // Reading past the end of the text throws; the list keeps the values read so far and a
            // toast reports the corrupt file.
            Toast.makeText(this, "Error occurred. It is a corrupt file.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes one point with the device locale and formats its first result, or returns
     * "Try again later" when the lookup throws, finds nothing or gives a null address.
     */
    String getAddressFromLatLng(double lat, double lng) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addressList = null;
        String stringAddress;
        try {
            // An IOException leaves addressList null, which falls through to "Try again later".
            addressList = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addressList != null && addressList.size() > 0) {
            Address address = addressList.get(0);
            if (address == null) {
                stringAddress = "Try again later";
            } else {
                StringBuilder sb = new StringBuilder();
                // Address lines are joined with no separator, since append("") adds nothing.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    sb.append(address.getAddressLine(i)).append("");
                }
                // Splitting on "," and rejoining with ", " puts a space after each comma: "12 Main
                // St,Springfield" becomes "12 Main St, Springfield".
                String[] addressSplitArray = sb.toString().split(",");
                sb = new StringBuilder();
                for (int i = 0; i < addressSplitArray.length; i++) {
                    sb.append(addressSplitArray[i]);

                    if (i + 1 != addressSplitArray.length) {
                        sb.append(", ");
                    }
                }
                stringAddress = sb.toString();
            }
        } else {
            stringAddress = "Try again later";
        }
        return stringAddress;
    }
}
