/*
 * Drives the destination dialog that MainActivity shows when Dart calls driveWithMapAndroid. Each
 * test opens the dialog through the method channel, fills in or clicks its views, and checks the
 * intents started, the toasts and the saved places. Saved places live in the "lang" preferences
 * under key_savedPlaces as a list separated by carets. setUp seeds three saved places and grants
 * the overlay permission, so openDialog can take the latest alert dialog as the drive dialog.
 * click idles the main looper after each click, so work the click posted has run before the
 * asserts.
 */
package com.gallalix.niksgps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveDialogTest {
    private MainActivity activity;
    private SharedPreferences prefs;
    private AlertDialog dialog;

    @Before
    public void setUp() {
        // isRunning is static, so it is cleared before each test; otherwise one test's window
        // could change the path the next test takes.
        FloatingService.isRunning = false;
        // With the overlay permission granted, driveWithMapAndroid shows the drive dialog instead
        // of the permission prompt, and openDialog relies on that.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("lang", Context.MODE_PRIVATE);
        // Seeds three saved places; the tests read this key back to see which places were added or
        // deleted.
        prefs.edit().putString("key_savedPlaces", "Home^Work^Door").apply();
    }

    private void openDialog() {
        new Dart(activity).callWithWindowSettings("driveWithMapAndroid", "km/h");
        // The drive dialog is the latest alert dialog only because no other dialog opens between
        // the call and this line.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private <T extends View> T view(int id) {
        return dialog.findViewById(id);
    }

    private void installMaps() {
        // Without this package and its https VIEW filter no activity resolves the maps intent, and
        // Lets go shows the not-installed toast instead.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.apps.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    private void click(int id) {
        view(id).performClick();
        // 200 ms of main-looper time lets delayed or posted work from the click run before the
        // test checks its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void letsGoOpensMapsWithTheStopsAndSavesTheNewPlaces() {
        installMaps();
        openDialog();
        ((TextView) view(R.id.editTextWhereToGo)).setText("San Francisco");
        ((TextView) view(R.id.editTextStop)).setText("Work");
        // Adds a second stop field, which the next line finds by view id 2.
        click(R.id.addStops);
        ((TextView) dialog.findViewById(2)).setText("Daly City");
        ((RadioButton) view(R.id.rbWalk)).setChecked(true);
        click(R.id.letsGo);

        assertEquals(FloatingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // Spaces are percent-encoded, and the waypoints field holds nine slots joined by |: here
        // the first stop and the added one, then seven empty slots. Checking the walk button gives
        // travelmode=walking.
        assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=walking&dir_action=navigate&waypoints=Work|Daly%20City|||||||&destination=San%20Francisco", maps.getDataString());
        // The starts come in this order: the floating service, then maps, then the home screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // New places are appended in the order they were entered; Work was already saved, so it is
        // not added again.
        assertEquals("Home^Work^Door^San Francisco^Daly City", prefs.getString("key_savedPlaces", ""));
    }

    @Test
    public void letsGoRefusesAnEmptyDestinationAndAMissingMapsApp() {
        openDialog();
        click(R.id.letsGo);
        assertEquals("Please enter a valid destination", ShadowToast.getTextOfLatestToast());
        ((TextView) view(R.id.editTextWhereToGo)).setText("San Francisco");
        click(R.id.letsGo);
        assertEquals("Google Maps is not installed in your phone", ShadowToast.getTextOfLatestToast());
        // Neither refusal saves San Francisco.
        assertEquals("Home^Work^Door", prefs.getString("key_savedPlaces", ""));
    }

    @Test
    public void stopsGoUpToNineAndBackToOne() {
        openDialog();
        TextView firstStop = view(R.id.editTextStop);
        LinearLayout stops = view(R.id.linear_layout_stops);
        for (int stop = 2; stop <= 9; stop++) {
            assertEquals(View.VISIBLE, view(R.id.addStops).getVisibility());
            click(R.id.addStops);
        }
        assertEquals(View.GONE, view(R.id.addStops).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.deleteStops).getVisibility());
        // Eight clicks add eight fields to the two children the layout starts with; at nine stops
        // the add button hides.
        assertEquals(10, stops.getChildCount());
        // While more than one stop exists, the first stop's hint is numbered.
        assertEquals("Add stop-1 Ex. Mountain View, California", firstStop.getHint().toString());

        for (int stop = 9; stop >= 2; stop--) {
            assertEquals(View.VISIBLE, view(R.id.deleteStops).getVisibility());
            click(R.id.deleteStops);
        }
        assertEquals(View.GONE, view(R.id.deleteStops).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addStops).getVisibility());
        assertEquals(2, stops.getChildCount());
        assertEquals("Add stop Ex. Mountain View, California", firstStop.getHint().toString());
    }

    @Test
    public void savedPlacesAreSuggestedFilteredDeletedAndCanBeTurnedOff() throws Exception {
        openDialog();
        SavedPlacesAdapter adapter = (SavedPlacesAdapter) ((CustomAutoCompleteTextView) view(R.id.editTextWhereToGo)).getAdapter();
        // Suggestions list the saved places newest first, the reverse of the stored order.
        assertEquals(List.of("Door", "Work", "Home"), items(adapter));

        filter(adapter, "OR");
        // The filter ignores case: OR matches Door and Work but not Home.
        assertEquals(List.of("Door", "Work"), items(adapter));

        View row = adapter.getView(1, null, new FrameLayout(activity));
        // Row 1 is Work; its delete button removes it from the stored list at once, leaving
        // Home^Door.
        row.findViewById(R.id.auto_delete).performClick();
        assertEquals("Home^Door", prefs.getString("key_savedPlaces", ""));
        filter(adapter, "");
        assertEquals(List.of("Door", "Home"), items(adapter));

        ((CheckBox) view(R.id.checkbox_suggestion)).setChecked(false);
        // The default true passed to getBoolean makes this assert fail unless false was actually
        // written.
        assertFalse(prefs.getBoolean("key_checkboxSuggestion", true));
    }

    /** Filters as typing does, and waits for the filter's worker thread to publish. */
    private static void filter(SavedPlacesAdapter adapter, String text) throws InterruptedException {
        boolean[] published = {false};
        // Filtering runs on a worker thread and publishes on the main looper, so the listener sets
        // the flag only after the adapter holds its new items.
        adapter.getFilter().filter(text, count -> published[0] = true);
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each time so
        // the publish can run. If nothing is published, the item asserts fail rather than the test
        // hanging.
        for (int wait = 0; wait < 250 && !published[0]; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> items(SavedPlacesAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void howItWorksShowsTheTutorialUntilItsStartButton() {
        openDialog();
        click(R.id.howItWorks);
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), tutorial.getComponent().getClassName());
        // The start button's colour animation never ends: frames run only when the clock moves.
        ShadowChoreographer.setPaused(true);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, tutorial).setup().get();
        // Advances the clock by a fixed 100 ms, so only that much of the animation runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, map.findViewById(R.id.linear_layout_map_tutorial).getVisibility());
        assertEquals("What is what...", map.getActionBar().getTitle().toString());
        map.findViewById(R.id.letsStart).performClick();
        // The start button finishes the tutorial activity.
        assertTrue(map.isFinishing());
    }
}
