/*
 * Checks the floating speed window that FloatingService puts over other apps. openWindow sends the
 * window settings from the Dart side, takes the service intent MainActivity started and creates
 * the service. The tests then feed in simulated GNSS status, locations and touches. The window's
 * text shows GPS until satellites are reported, then used/visible satellites until a speed
 * arrives, and the speed after that. Drags move the window and save its position, and a long press
 * closes the window only when the finger has not dragged.
 */
package com.gallalix.niksgps2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private MainActivity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        // isRunning is static and outlives each test, so it is reset first.
        FloatingService.isRunning = false;
        // The location permission is granted so that the simulated satellite and location updates
        // reach the service.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Opens the window as the app does: Dart asks MainActivity, which starts the service. */
    private ServiceController<FloatingService> openWindow(String speedUnit) {
        new Dart(activity).callWithWindowSettings("showFloatingWindowAndroid", speedUnit);
        Intent intent = shadowOf(activity).getNextStartedService();
        // create() runs only onCreate, not onStartCommand, and the window is already up after it.
        return Robolectric.buildService(FloatingService.class, intent).create();
    }

    private static Location speed(float metersPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(metersPerSecond);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Native graphics mode gives the text real font measurements, which the fit checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void windowShowsSatellitesThenTheSpeed() {
        FloatingService service = openWindow("km/h").get();
        assertTrue(FloatingService.isRunning);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.layout.getLayoutParams();
        // The 200 by 100 and transparency 40 that callWithWindowSettings sends are expected as 240
        // by 120 and a background alpha of 153, which is 255 × 0.6.
        assertEquals(240, params.width);
        assertEquals(120, params.height);
        assertEquals(153, Color.alpha(((ColorDrawable) service.layout.getBackground()).getColor()));
        assertEquals("GPS", service.speedView.getText().toString());
        // Red GPS means no satellite status has arrived yet.
        assertEquals(Color.RED, service.speedView.getCurrentTextColor());
        assertEquals("Long press window to close.", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        locationManager.simulateGnssStatus(MainActivityTest.gnssStatus(5, 3));
        shadowOf(Looper.getMainLooper()).idle();
        // Five visible and three used give used over visible, now shown in green.
        assertEquals("3/5", service.speedView.getText().toString());
        assertEquals(Color.GREEN, service.speedView.getCurrentTextColor());

        locationManager.simulateLocation(speed(10));
        shadowOf(Looper.getMainLooper()).idle();
        // 10 m/s × 3.6 = 36 km/h, drawn in the text colour sent with the settings.
        assertEquals("36", service.speedView.getText().toString());
        assertEquals(0xFF00FFFF, service.speedView.getCurrentTextColor());
        // The speed fits the window whole: one line, no wider and no taller than the view.
        Layout text = service.speedView.getLayout();
        assertEquals(1, text.getLineCount());
        assertTrue(text.getLineWidth(0) <= service.speedView.getWidth());
        assertTrue(text.getHeight() <= service.speedView.getHeight());
        locationManager.simulateGnssStatus(MainActivityTest.gnssStatus(6, 4));
        shadowOf(Looper.getMainLooper()).idle();
        // Once a speed is shown, later satellite updates do not replace it.
        assertEquals("36", service.speedView.getText().toString());

        // A second window in MPH: 10 m/s × 2.23694 ≈ 22.4, shown as 22.
        FloatingService mph = openWindow("MPH").get();
        locationManager.simulateLocation(speed(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22", mph.speedView.getText().toString());
    }

    private static void touch(FloatingService service, int action, float x, float y) {
        // Each event uses the current uptime as both its down time and its event time.
        long now = SystemClock.uptimeMillis();
        service.layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static List<View> windowViews(FloatingService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    @Test
    public void dragMovesTheWindowAndLongPressWithoutDragClosesIt() {
        FloatingService service = openWindow("km/h").get();
        touch(service, MotionEvent.ACTION_DOWN, 300, 300);
        touch(service, MotionEvent.ACTION_MOVE, 350, 320);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.layout.getLayoutParams();
        // The move of 50 and 20 pixels from the down point becomes the window's x and y and is
        // saved in the default preferences.
        assertEquals(50, params.x);
        assertEquals(20, params.y);
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(service).getInt("key_valueOfX", 0));
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(service).getInt("key_valueOfY", 0));

        // A long press right after a 50-pixel drag leaves the window and the service running.
        service.layout.performLongClick();
        assertTrue(windowViews(service).contains(service.layout));
        assertFalse(shadowOf(service).isStoppedBySelf());

        touch(service, MotionEvent.ACTION_DOWN, 350, 320);
        touch(service, MotionEvent.ACTION_MOVE, 351, 320);
        // After a 1-pixel move the same long press removes the window and stops the service. It
        // also clears isRunning and brings the existing MainActivity to the front.
        service.layout.performLongClick();
        assertFalse(windowViews(service).contains(service.layout));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(FloatingService.isRunning);
        Intent main = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void stoppedFromOutsideTheWindowGoesAndNoUpdatesArrive() {
        ServiceController<FloatingService> controller = openWindow("km/h");
        FloatingService service = controller.get();
        // Runs the main-thread work queued while the service was created, so destroy acts on a
        // service that has finished starting.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying through the controller is a stop from outside the window, with no long press.
        controller.destroy();
        assertFalse(FloatingService.isRunning);
        assertFalse(windowViews(service).contains(service.layout));

        locationManager.simulateGnssStatus(MainActivityTest.gnssStatus(5, 3));
        locationManager.simulateLocation(speed(10));
        shadowOf(Looper.getMainLooper()).idle();
        // Updates sent after destroy leave the text at GPS, which shows that destroy removed the
        // listeners.
        assertEquals("GPS", service.speedView.getText().toString());
    }
}
