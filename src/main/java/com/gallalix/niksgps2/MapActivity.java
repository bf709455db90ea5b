/*
 * Shows a full-screen map help screen whose start button pulses in size and fades between green
 * and white, and returns to the previous screen when tapped. After tutorialDelay ms, if the screen
 * is still resumed, a tutorial layout appears with a black action bar and black system bars.
 * onResume starts the pulse loop and onPause stops it, so the pulse runs only while the screen is
 * in front.
 */
package com.gallalix.niksgps2;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.LinearLayout;

public class MapActivity extends Activity {

    /**
     * resumed guards the delayed tutorial, and pulseUp holds the direction of the last pulse.
     */
    boolean resumed, pulseUp;
    int tutorialDelay;
    Handler handler;
    Runnable pulse;
    ObjectAnimator colorAnim;

    private void showTutorial() {
        LinearLayout linearLayout = findViewById(R.id.linear_layout_map_tutorial);
        // This Handler is separate from the pulse handler, so onPause does not cancel it; the
        // resumed check in showTutorialIfResumed covers that case instead.
        new Handler().postDelayed(() -> showTutorialIfResumed(linearLayout), tutorialDelay);
    }

    private void showTutorialIfResumed(LinearLayout linearLayout) {
        if (resumed) {
            linearLayout.setVisibility(View.VISIBLE);
            if (getActionBar() != null) {
                getActionBar().show();
                getActionBar().setTitle("What is what...");
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The tutorial brings back the status and navigation bars that the immersive flags
                // in onCreate hid.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                getWindow().setStatusBarColor(Color.parseColor("#000000"));
                getWindow().setNavigationBarColor(Color.parseColor("#000000"));
            }
        }
    }

    private void goBack(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        if (getActionBar() != null) {
            getActionBar().hide();
            // The action bar starts hidden. The tutorial shows it, and its up button then leads
            // back through onOptionsItemSelected.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable Fullscreen Mode
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        showTutorial();


        final Button startButton = findViewById(R.id.letsStart);
        colorAnim = ObjectAnimator.ofInt(startButton, "textColor", Color.GREEN, Color.WHITE);
        // ArgbEvaluator blends each colour channel separately. Without it, the int colours would
        // be interpolated as plain numbers and pass through unrelated hues.
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.setDuration(5000);
        colorAnim.start();
        startButton.setOnClickListener(this::goBack);
        handler = new Handler();
        // Every 500 ms the button toggles between 1.1x and 0.9x scale. The 490 ms animation ends
        // before the next toggle starts. onResume starts the loop.
        pulse = new Runnable() {
            @Override
            public void run() {
                // Each run flips the direction, so starting from the initial false, the first
                // pulse grows the button.
                pulseUp = !pulseUp;
                ViewPropertyAnimator animation = startButton.animate().setDuration(490);
                if (pulseUp) {
                    animation.scaleX(1.1F).scaleY(1.1F);
                } else {
                    animation.scaleX(0.9F).scaleY(0.9F);
                }
                handler.postDelayed(this, 500);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Clearing all messages stops the pulse loop. onResume posts it again, so only one loop
        // runs at a time.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        handler.post(pulse);
    }

    @Override
    protected void onDestroy() {
        // The colour animation repeats forever, so it is ended with the screen.
        colorAnim.cancel();
        super.onDestroy();
    }

}
