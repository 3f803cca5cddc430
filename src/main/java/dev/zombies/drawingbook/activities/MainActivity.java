/*
 * Runs the home screen: three mode buttons, a navigation drawer with reset, feedback and rating
 * entries, and exit and rating dialogs. Each mode button fills the shared nextIntent for
 * ContentMainActivity and checks connectivity. Offline, it starts that intent at once. Online,
 * showInterstitial loads an ad, and the ad listener starts nextIntent when the ad closes or fails
 * to load, so nextIntent must be set before showInterstitial is called. bindViews must run before
 * setupModeButtons and the drawer setup, because both use the fields it fills. The dialog field
 * holds whichever exit or rating dialog was created last, and onPause dismisses and clears it.
 */
package dev.zombies.drawingbook.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.zombies.drawingbook.DampedInterpolator;
import dev.zombies.drawingbook.R;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Rebound from the freshly inflated rating layout each time showRatingDialog runs.
     */
    private Button okButton,  notNowButton ;
    /**
     * Most recently created exit or rating dialog. The No and Not now handlers dismiss through
     * this field, so they act on whatever it holds when clicked.
     */
    AlertDialog dialog;
    /**
     * Written by each mode button's click and started either directly there or later from the ad
     * listener in showInterstitial.
     */
    Intent nextIntent;

    private Toolbar toolbar;
    private Button drawButton;
    private Button learnButton;
    private Button workButton;
    private TextView drawTitle,  learnTitle,  workTitle ;

    /**
     * Refreshed by updateConnectionState immediately before each mode button chooses between the
     * ad path and a direct start.
     */
    boolean connected = false;

    private Button yesButton,  noButton ;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    NavigationView navigationView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // setContentView. The overlay feature lets the action bar sit over the content.
        this.getWindow().requestFeature( Window.FEATURE_ACTION_BAR_OVERLAY );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: setupModeButtons and the drawer toggle below dereference the views and
        // toolbar assigned here.
        bindViews();
        setupModeButtons();

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            @Override
            public void onDrawerSlide(View drawerView ,float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer opens. slideOffset goes from 0 to 1, so alpha
                // goes from 1 to 0.5. Half open, for example, gives 1 - 0.5 / 2 = 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Posting defers a second syncState until after the current message, once the drawer has
        // laid out and restored its open state. The direct call below syncs the indicator
        // immediately.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        // Stays null below Lollipop. Both blocks test the same version, so setTaskDescription is
        // never reached with null.
        ActivityManager.TaskDescription td = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo);
            // Sets the label, icon and header color used for this task in the recents screen.
            td = new ActivityManager.TaskDescription(getResources().getString(R.string.app_name), bm, getResources().getColor(R.color.colorPrimaryDark));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(td);
        }
    }

    private void setupModeButtons() {

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Extras carry the clicked button's view id, its on-screen title text and a mode
                // string; the other two buttons differ only in these values.
                nextIntent = new Intent(MainActivity.this, ContentMainActivity.class);
                nextIntent.putExtra("fragment", R.id.btn_main_draw);
                nextIntent.putExtra("fragmentitle",drawTitle.getText().toString());
                nextIntent.putExtra("mode","drawing");

                updateConnectionState();

                // Online, the start is deferred to the ad listener, which opens nextIntent after
                // the ad closes or fails to load. Offline, it starts immediately.
                if (connected == true) {
                    showInterstitial();
                }
                else{
                    startActivity(nextIntent);
                }

            }
        });

        learnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                nextIntent = new Intent(MainActivity.this, ContentMainActivity.class);
                nextIntent.putExtra("fragment", R.id.btn_main_learn);
                nextIntent.putExtra("fragmentitle",learnTitle.getText().toString());
                // Same flow as the draw button, with the learn button's id and title and mode
                // "coloring".
                nextIntent.putExtra("mode","coloring");

                updateConnectionState();
                if (connected == true) {
                    showInterstitial();
                }else{
                    startActivity(nextIntent);
                }
            }
        });

        workButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                nextIntent = new Intent(MainActivity.this, ContentMainActivity.class);
                nextIntent.putExtra("fragment", R.id.btn_main_work);
                nextIntent.putExtra("fragmentitle",workTitle.getText().toString());
                // Same flow again, with mode "save".
                nextIntent.putExtra("mode","save");

                updateConnectionState();
                if (connected == true) {
                    showInterstitial();
                }else{
                    startActivity(nextIntent);

                }

            }
        });


    }

    private void bindViews() {

        drawButton = findViewById(R.id.btn_main_draw);
        learnButton = findViewById(R.id.btn_main_learn);
        workButton = findViewById(R.id.btn_main_work);
        drawTitle = findViewById(R.id.txt_main_draw);
        learnTitle = findViewById(R.id.txt_main_learn);
        workTitle = findViewById(R.id.txt_main_work);
        toolbar = findViewById(R.id.toolbar);
        // Makes the toolbar the action bar. The drawer toggle built in onCreate attaches its
        // indicator to this toolbar.
        setSupportActionBar(toolbar);

        // Raises the app bar above the content drawn under it in the overlay layout.
        findViewById(R.id.appBar).bringToFront();
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Created once and reused on every mode click; showInterstitial replaces its listener on
        // each call.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    }

    // Handle navigation view item clicks here.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The return value of true marks the tapped item as selected in the navigation view.
        handleNavigationItem(id);

        return true;
    }

    private void handleNavigationItem(int id) {

        // Looks up the same drawer view that bindViews stored in drawerLayout.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        switch (id) {
            case R.id.nav_reset:
                // Shows a non-cancelable spinner. The thread below sleeps 2000 ms and dismisses it
                // in finally, so it also closes if the sleep is interrupted.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Reseting Colors..");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Thread thread = new Thread(){

                    public void run(){
                        try {
                            sleep(2000);
                        }
                        catch(InterruptedException ex){
                            ex.printStackTrace();
                        }
                        finally{
                            progressDialog.dismiss();
                        }
                    }
                };

                thread.start();
                break;

            case R.id.nav_feedback:
                sendFeedback();
                break;

            case R.id.nav_rating:
                showRatingDialog();
                break;
            // Any other id takes no action, but the drawer still closes below.
            default:
        }
        // Runs for every item, including ids not matched above.
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, startActivity throws
     * ActivityNotFoundException and the web address is opened instead.
     */
    public void openPlayStore() {
        try {
            startActivity(buildStoreIntent("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
        }
    }

    private Intent buildStoreIntent(String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", scheme, getPackageName())));

        // NO_HISTORY keeps the store out of this back stack, and MULTIPLE_TASK with NEW_DOCUMENT
        // opens it as a separate task. Before Lollipop the older CLEAR_WHEN_TASK_RESET flag is
        // used in place of NEW_DOCUMENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
        }
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps a showing dialog from outliving the visible activity. Clearing the
        // field makes later checks skip it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it. Otherwise an exit confirmation dialog is
        // built and shown.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater li = getLayoutInflater();
            View childLayout = li.inflate(R.layout.alert_dialog_exit, null);

            builder.setView(childLayout);
            dialog = builder.create();
            // Transparent window background, so only the inflated layout's own background is
            // drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            yesButton = childLayout.findViewById(R.id.btn_yes);
            noButton = childLayout.findViewById(R.id.btn_no);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the superclass handler directly, bypassing this override, so the
                    // activity finishes instead of reopening the dialog.
                    MainActivity.super.onBackPressed();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            // About 800 ms after the dialog shows, a background thread posts to the UI thread,
            // which reveals the hand image and zooms it with a DampedInterpolator. Views may only
            // be touched on the UI thread.
            final Animation zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoomin);
            final ImageView handOk = childLayout.findViewById(R.id.img);
            // Set before show so the style's window animations apply when the dialog appears and
            // leaves.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;

            new Thread() {

                public void run() {
                    try {
                        sleep(800);
                        runOnUiThread(new Runnable() {

                            public void run() {

                                handOk.setVisibility(View.VISIBLE);
                                DampedInterpolator interpolator = new DampedInterpolator(0.1, 20);
                                zoomAnimation.setInterpolator(interpolator);
                                handOk.startAnimation(zoomAnimation);

                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

            // Shown immediately; the thread's 800 ms delay counts from roughly this moment.
            dialog.show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_language_settings) {
            return true;
        }
        // Items other than the language settings id go to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Built the same way as the exit dialog: transparent window, delayed damped zoom on the image,
     * and the result stored in the shared dialog field.
     */
    private void showRatingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View childLayout = li.inflate(R.layout.alert_dialog_rating, null);

        builder.setView(childLayout);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        okButton = childLayout.findViewById(R.id.btn_ok);
        notNowButton = childLayout.findViewById(R.id.btn_not_now);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the dialog showing. Once the store activity covers this one, onPause
                // dismisses it.
                openPlayStore();
            }
        });

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Animation zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        final ImageView handOk = childLayout.findViewById(R.id.img_rating);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;

        new Thread() {

            public void run() {
                try {
                    sleep(800);
                    runOnUiThread(new Runnable() {

                        public void run() {

                            handOk.setVisibility(View.VISIBLE);
                            DampedInterpolator interpolator = new DampedInterpolator(0.1, 20);
                            zoomAnimation.setInterpolator(interpolator);
                            handOk.startAnimation(zoomAnimation);

                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        dialog.show();

    }

    private void sendFeedback() {

        String email = "abc@example.org";
        // For example, an app name N gives the subject "Feedback: (N-1.0) ", which Uri.encode
        // percent-escapes below along with the spaces and parentheses.
        String subject = "Feedback: (" + getString(R.string.app_name) + "-1.0" + ") ";

        String mailto = "mailto:" + email +
                "?cc=" + "" +
                "&subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode("");

        // ACTION_SENDTO is resolved through the mailto URI set on the intent.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Appends device details after a separator line: OS release, brand, model and
        // manufacturer, plus the literal app version 1.0.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "\n\n----------------------------------\n Device OS: Android " +
                        "\n Device OS version: " + Build.VERSION.RELEASE +
                        "\n App Version: " + 1.0 +
                        "\n Device Brand: " + Build.BRAND +
                        "\n Device Model: " + Build.MODEL +
                        "\n Device Manufacturer: " + Build.MANUFACTURER);

        emailIntent.setType("message/rfc822");
        // Intent.setData clears any type set before it, so only the mailto data remains when the
        // intent is resolved.
        emailIntent.setData(Uri.parse(mailto));

        try {
            // If no app handles the intent, the exception is caught and nothing else happens.
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // no email app installed
        }
    }

    /**
     * Created and given its ad unit id in bindViews, before any mode button can be clicked.
     */
    InterstitialAd interstitialAd;

    /**
     * The listener is attached before any load. Loading starts only after the consent info update
     * returns; if that update fails, a plain request is sent. If the ad fails to load, nextIntent
     * is started as when it closes.
     */
    private void showInterstitial() {

        Log.d("TAG","showAd");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows the ad as soon as it finishes loading, so it appears during the same tap
                // flow.
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                startActivity(nextIntent);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Routing failure through onAdClosed means the user reaches the next screen just
                // as if the ad had been shown and closed.
                onAdClosed();
            }
        });

        // The consent update is asynchronous; the ad is loaded only from inside its callbacks.
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"ca-app-pub-0000000000000000"};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                Log.d("onConsentInfoUpdated","Updated");
                Log.d("consentStatus",String.valueOf(consentStatus));
                String status = String.valueOf(consentStatus);
                boolean inEeaOrUnknown = ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown();

                // Only a request located in the EEA or an unknown location with a NON_PERSONALIZED
                // status adds the AdMob extra npa=1, which asks for non-personalized ads. Every
                // other combination sends a plain request.
                if (inEeaOrUnknown) {

                    if (status.equals("NON_PERSONALIZED")) {

                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        AdRequest request = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();
                        interstitialAd.loadAd(request);

                    } else {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        // isLoaded is read right after loadAd starts, so it logs the state at that
                        // moment.
                        Log.d("hello", String.valueOf(interstitialAd.isLoaded()));
                    }
                }
                else{

                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }


            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {

                Log.d("onConsentInfoUpdated","Error");
                interstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });

    }

    private void updateConnectionState() {

        // Sets connected to true when the mobile or the Wi-Fi network info is non-null and in the
        // CONNECTED state. getNetworkInfo returns null for a type the device lacks, hence the null
        // checks. Other network types leave connected false.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (
                (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                        ||

                        (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)
                ) {
            connected = true;
        } else {
            connected = false;
        }

    }
}
