/*
 * Plays the Dart side of MainActivity's method and event channels. Each test calls a method or
 * listens on a stream through Dart, drives the simulated location manager, settings, dialogs or
 * activity results, and checks the answers, events, started intents and static fields. Answers
 * that wait on another activity, such as the location dialog's, land in the list only when the
 * test delivers the result. GeocoderBackend replaces Geocoder's lookup with its static addresses
 * list, and gnssStatus builds the satellite reports that FloatingServiceTest also uses. setUp
 * resets the static flags that the activity and the service keep, since those flags outlive each
 * test's activity.
 */
package com.gallalix.niksgps2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.GeocoderBackend.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private ShadowLocationManager locationManager;
    private Dart dart;

    /** The geocoding backend, another program, answered here by the test. */
    @Implements(Geocoder.class)
    public static class GeocoderBackend {
        /**
         * Static and never reset, so any test that depends on it sets it first.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Before
    public void setUp() {
        FloatingService.isRunning = false;
        // The lifecycle test expects this flag to become true when the app goes to the background,
        // so it starts from false.
        MainActivity.isFloatingWindowShown = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowActivity = shadowOf(activity);
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        dart = new Dart(activity);
    }

    private void grantLocation() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    }

    @Test
    public void checkGpsAnswersWhetherTheGpsProviderIsOn() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The answer follows the provider's state at the time of the call: false, then true.
        assertEquals(List.of(false), dart.call("checkGpsAndroid"));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(List.of(true), dart.call("checkGpsAndroid"));
    }

    @Test
    public void gpsStreamSendsTheProviderGoingOffAndOn() {
        grantLocation();
        List<Object> events = dart.listen("eventChannelGps");
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Each provider change becomes one boolean event, in order; idling delivers the callbacks
        // posted to the main looper.
        assertEquals(List.of(false, true), events);
    }

    @Test
    public void satelliteStreamSendsUsedOverVisible() {
        grantLocation();
        List<Object> events = dart.listen("eventChannelSatellites");
        locationManager.simulateGnssStatus(gnssStatus(5, 3));
        shadowOf(Looper.getMainLooper()).idle();
        // Five visible and three used satellites come out as the string 3/5.
        assertEquals(List.of("3/5"), events);
    }

    static GnssStatus gnssStatus(int satellites, int usedInFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < satellites; i++) {
            // Each satellite gets id i+1 and the same fixed values; only the used-in-fix flag
            // differs, set on the first usedInFix satellites.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < usedInFix, false, 0, false, 0);
        }
        return builder.build();
    }

    @Test
    public void floatingWindowWithOverlayPermissionStartsTheServiceAndGoesHome() {
        ShadowSettings.setCanDrawOverlays(true);
        // The call answers true at once, starts the service, then sends the user home, and the
        // static fields keep the values that were sent.
        assertEquals(List.of(true), dart.callWithWindowSettings("showFloatingWindowAndroid", "km/h"));
        assertEquals(FloatingService.class.getName(), shadowActivity.getNextStartedService().getComponent().getClassName());
        assertTrue(shadowActivity.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("km/h", MainActivity.speedUnit);
        assertEquals(200, MainActivity.windowWidth);
        assertEquals(100, MainActivity.windowHeight);
        assertEquals(40, MainActivity.transparency);
        // The colours sent over the channel as longs are kept as ints with the same bit pattern.
        assertEquals(0xFF00FFFF, MainActivity.textColor);
        assertEquals(0xFF000080, MainActivity.backgroundColor);
    }

    @Test
    public void floatingWindowWithoutOverlayPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        dart.callWithWindowSettings("showFloatingWindowAndroid", "km/h");
        // Without the permission no service starts; a dialog asks first.
        assertNull(shadowActivity.getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The dialog's positive button opens the overlay settings for a result, with request code
        // 123.
        assertEquals(123, settings.requestCode);

        // The result code does not decide the outcome: while overlays are still refused, a
        // cancelled result gives the denial toast and no service.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("!!! Permission denied !!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The same cancelled result starts the service once overlays are allowed, so the check
        // rests on the permission itself.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(FloatingService.class.getName(), shadowActivity.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void exitToastRemindsToTurnOffGps() {
        assertEquals(List.of(true), dart.call("exitToastAndroid"));
        // The toast uses a custom view, so its text is read from text_toast.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast);
        assertEquals("Don't forget to turn off GPS", text.getText().toString());
    }

    @Test
    public void exportedTripsComeBackOnImport() {
        List<Object> args = new ArrayList<>();
        for (String key : new String[]{"lTripName", "lTripStartTime", "lStartingLatLng", "lTripEndTime", "lEndingLatLng", "lEndingAddress", "lTotalTime", "lMovingTime", "lIdleTime", "lDistance", "lDistanceTheoretical", "lAvgSpeed", "lMovingAvgSpeed", "lMaxSpeed", "lMaxSpeedOriginal", "lCategoryName"}) {
            // Each key gets a two-entry list of its own name plus 1 or 2, so every value can be
            // traced back after import.
            args.addAll(List.of(key, new ArrayList<>(List.of(key + " 1", key + " 2"))));
        }
        ArrayList<String> startingAddresses = new ArrayList<>(Arrays.asList("12 Main St", null));
        // A null starting address checks that nulls survive the round trip.
        args.addAll(List.of("lStartingAddress", startingAddresses));
        // Arguments go as key and list pairs, and export answers Success.
        assertEquals(List.of("Success"), dart.call("exportTripsAndroid", args.toArray()));

        @SuppressWarnings("unchecked")
        Map<String, List<String>> trips = (Map<String, List<String>>) dart.call("importTripsAndroid").get(0);
        assertEquals(List.of("lTripName 1", "lTripName 2"), trips.get("lTripName"));
        assertEquals(startingAddresses, trips.get("lStartingAddress"));
        assertEquals(List.of("lAvgSpeed 1", "lAvgSpeed 2"), trips.get("lAvgSpeed"));
        assertEquals(List.of("lMovingAvgSpeed 1", "lMovingAvgSpeed 2"), trips.get("lMovingAvgSpeed"));
        assertEquals(List.of("lMaxSpeedOriginal 1", "lMaxSpeedOriginal 2"), trips.get("lMaxSpeedOriginal"));
        assertTrue(trips.containsKey("lCategoryName"));
        // The category key comes back present with a null value.
        assertNull(trips.get("lCategoryName"));
    }

    @Test
    public void importWithoutFileOrLabelsAnswersAStatus() throws Exception {
        // Before any export the file is missing, and the answer is a status map instead of trip
        // lists.
        assertEquals(Map.of("status", List.of("file_not_found")), dart.call("importTripsAndroid").get(0));
        // Import reads Records.txt in the app's external Speedometer folder. A header and one row
        // without the expected labels are answered as corrupt_data.
        try (FileWriter writer = new FileWriter(new File(activity.getExternalFilesDir("Speedometer"), "Records.txt"))) {
            writer.write("Trip name\nMorning\n");
        }
        assertEquals(Map.of("status", List.of("corrupt_data")), dart.call("importTripsAndroid").get(0));
    }

    @Test
    public void fetchAddressJoinsTheGeocodersAddress() {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "12 Main St,Springfield");
        GeocoderBackend.addresses = List.of(address);
        // In the answer, the comma in the geocoder's line gets a space after it.
        assertEquals(List.of("12 Main St, Springfield"), dart.call("fetchAddressAndroid", "latitude", 1.5, "longitude", 2.5));
        GeocoderBackend.addresses = List.of();
        // With no address found, the answer is Try again later.
        assertEquals(List.of("Try again later"), dart.call("fetchAddressAndroid", "latitude", 1.5, "longitude", 2.5));
    }

    @Test
    public void locationDialogAnswersTheUsersChoice() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(List.of(true), dart.call("showLocationDialog"));
        // With GPS on, the answer is true at once and no settings screen opens.
        assertNull(shadowActivity.getNextStartedActivityForResult());

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        List<Object> accepted = dart.call("showLocationDialog");
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // With GPS off, the answer waits for the settings activity's result. RESULT_OK answers
        // true, and the cancelled result below answers false.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(true), accepted);

        List<Object> cancelled = dart.call("showLocationDialog");
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false), cancelled);
    }

    @Test
    public void leavingTheAppKeepsANotificationUntilComingBack() {
        // Pausing and stopping starts DummyService, whose foreground notification reopens
        // MainActivity, and sets isFloatingWindowShown.
        controller.pause().stop();
        Intent dummy = shadowActivity.getNextStartedService();
        assertEquals(DummyService.class.getName(), dummy.getComponent().getClassName());
        DummyService service = Robolectric.buildService(DummyService.class, dummy).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(MainActivity.isFloatingWindowShown);

        controller.restart().resume();
        // Coming back to the app stops DummyService.
        assertEquals(DummyService.class.getName(), shadowActivity.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownMethodIsNotImplementedAndDestroyEndsTheStreams() {
        // A method the activity does not know answers notImplemented.
        assertEquals(List.of(Dart.NOT_IMPLEMENTED), dart.call("noSuchMethod"));
        List<Object> gps = dart.listen("eventChannelGps");
        List<Object> satellites = dart.listen("eventChannelSatellites");
        // Destroying the activity ends both streams with endOfStream and sends no other events.
        controller.pause().stop().destroy();
        assertEquals(List.of("end"), gps);
        assertEquals(List.of("end"), satellites);
    }
}
