/*
 * Shows the splash screen: it applies asset fonts and a fade to the title, requests permissions,
 * and after 5 seconds decides where to go. The pauseState flag and pendingLaunch tie the delayed
 * runnable to the lifecycle. When the runnable fires while the screen is paused, it parks itself
 * in pendingLaunch for onResume to repost. Online, requestConsent fetches the ad consent status. A
 * two-button dialog is shown only for an UNKNOWN status in the EEA or an unknown location; a
 * choice there stores that status and waits for a second successful update before moving on.
 */
package dev.zombies.drawingbook.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import dev.zombies.drawingbook.R;

/**
 * Splash screen shown for 5 seconds. Then, once in the foreground, it checks the network and,
 * when online, gathers ad consent. Every path ends by starting MainActivity and finishing this
 * activity.
 */
public class SplashActivity extends AppCompatActivity {

    TextView appNameText,taglineText,designText,appNameText2;
    Typeface lobsterTypeface,ptTypeface;
    /**
     * Static; assigned only on the personalized-consent path.
     */
    static Intent nextIntent;
    /**
     * 0 while in the foreground, 1 after onPause or a back press, and reset to 0 in onResume. Read
     * by the delayed runnable.
     */
    int pauseState = 0;
    /**
     * The delayed launch when it fired while paused; onResume runs it then.
     */
    Runnable pendingLaunch;
    /**
     * Assigned when the consent dialog is shown. The button callbacks dismiss it once a consent
     * update succeeds.
     */
    AlertDialog consentDialog;

    /**
     * Refreshed by updateConnectionState right before the delayed runnable branches on it.
     */
    boolean networkAvailable = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for this window.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the screen paused so a delayed runnable firing afterwards parks instead of
        // launching.
        pauseState = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate and precede setContentView, which locks the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        // Called directly so the pixel format is applied now rather than only when the system
        // attaches the window.
        onAttachedToWindow();
        lobsterTypeface = Typeface.createFromAsset(getAssets(),"font/Lobster_1.3.otf");
        ptTypeface = Typeface.createFromAsset(getAssets(),"font/PTC55F.ttf");
        appNameText = findViewById(R.id.app_name);
        appNameText2 = findViewById(R.id.app_name_02);
        taglineText = findViewById(R.id.tagline);
        designText = findViewById(R.id.design);
        taglineText.setTypeface(lobsterTypeface);
        appNameText2.setTypeface(lobsterTypeface);
        designText.setTypeface(ptTypeface);
        appNameText.setTypeface(lobsterTypeface);

        Animation alphaAnimation  = AnimationUtils.loadAnimation(this, R.anim.alpha);
        appNameText.startAnimation(alphaAnimation);

        // Not awaited: the delayed hand-off below is posted whether or not permissions are
        // granted.
        requestPermissions();

        // Created on the UI thread, so the runnable runs there 5000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // When the activity is paused at the 5 second mark, this runnable waits for
                // onResume.
                if(pauseState==0){
                    ShimmerFrameLayout container = findViewById(R.id.shimmer_view_container);
                    // The shimmer starts only at the 5 second mark, while the connectivity check
                    // and any consent request run.
                    container.startShimmer();
                    updateConnectionState();

                    if(networkAvailable){
                        requestConsent();
                    }
                    else{
                        // Offline, the consent request is skipped and MainActivity opens directly.
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    // Stores this same runnable. On resume it is reposted and runs the same check
                    // again with pauseState back at 0.
                    pendingLaunch = this;
                }
            }
        }, 5000);

    }

    private void requestConsent() {

        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);

        // Sets the consent SDK's debug geography to the EEA, which affects
        // isRequestLocationInEeaOrUnknown below when the SDK applies debug settings.
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

        final String[] publisherIds = {"ca-app-pub-0000000000000000"};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                Log.d("onConsentInfoUpdated","Updated");
                Log.d("consentStatus",String.valueOf(consentStatus));
                String status = String.valueOf(consentStatus);

                // Only an UNKNOWN status can show the dialog. Any stored status goes straight on
                // to MainActivity.
                if (status.equals("UNKNOWN")) {
                    boolean inEeaOrUnknown = ConsentInformation.getInstance(SplashActivity.this).isRequestLocationInEeaOrUnknown();
                    if (inEeaOrUnknown) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        View view = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
                        builder.setView(view);
                        // Not cancelable, so back or an outside tap cannot close it; the user has
                        // to choose a button.
                        builder.setCancelable(false);

                        final Button oneButton = view.findViewById(R.id.btn_one_alert);
                        final Button twoButton = view.findViewById(R.id.btn_two_alert);

                        oneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Both buttons are disabled while the asynchronous update runs, so
                                // a choice is sent only once. On failure they are re-enabled so
                                // the user can try again.
                                oneButton.setEnabled(false);
                                twoButton.setEnabled(false);
                                // Stores personalized consent, then asks for a fresh update. Only
                                // its success opens MainActivity, dismisses the dialog and
                                // finishes.
                                ConsentInformation.getInstance(SplashActivity.this)
                                        .setConsentStatus(ConsentStatus.PERSONALIZED);

                                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                                    @Override
                                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                                        // User's consent status successfully updated.
                                        Log.d("consent", String.valueOf(consentStatus));
                                        nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                                        startActivity(nextIntent);
                                        // consentDialog is already assigned here, since a button
                                        // can only be clicked after the dialog has been shown.
                                        consentDialog.dismiss();
                                        finish();
                                    }

                                    @Override
                                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                                        oneButton.setEnabled(true);
                                        twoButton.setEnabled(true);
                                    }
                                });
                            }
                        });

                        twoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                oneButton.setEnabled(false);
                                twoButton.setEnabled(false);
                                // Same flow as the first button, but stores non-personalized
                                // consent.
                                ConsentInformation.getInstance(SplashActivity.this)
                                        .setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                                    @Override
                                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                                        // User's consent status successfully updated.
                                        Log.d("consent", String.valueOf(consentStatus));

                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                        startActivity(intent);
                                        consentDialog.dismiss();
                                        finish();
                                    }

                                    @Override
                                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                                        oneButton.setEnabled(true);
                                        twoButton.setEnabled(true);
                                    }
                                });

                            }
                        });
                        // builder.show() both creates and shows the dialog and returns it, so the
                        // button callbacks can dismiss it.
                        consentDialog = builder.show();
                    } else {

                        // UNKNOWN status outside the EEA shows no dialog and moves straight on.
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(intent);
                        finish();

                    }

                    Log.d("instance", String.valueOf(inEeaOrUnknown));


                } else {

                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {

                Log.d("onConsentInfoUpdated","Error");
                // A failed consent update still moves on to MainActivity.
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }

        });

    }


    private void updateConnectionState() {

        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (
                (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                        ||

                        (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)
                ) {
            // True when mobile or Wi-Fi network info exists and is CONNECTED. Null info for a
            // missing network type counts as offline.
            networkAvailable = true;
        } else {
            networkAvailable = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume. A delayed launch that already fired while paused runs now.
        pauseState = 0;
        if (pendingLaunch != null) {
            // Posted instead of run inline, so the launch happens after onResume returns.
            new Handler().post(pendingLaunch);
            pendingLaunch = null;
        }
        // Locks the requested orientation to the current one, so rotating the device does not
        // recreate the splash while it waits. Orientations other than landscape or portrait fall
        // back to NOSENSOR.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseState = 1;

    }

    private void requestPermissions() {

        // Returns early below Lollipop without requesting anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // If any one of the three is missing, all three are requested together with request code
        // 101. INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install, so the
        // prompt is in practice for storage.
        if ( !hasInternetPermission() || !hasStoragePermission() || !hasNetworkStatePermission()) {

            ActivityCompat.requestPermissions( this, new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,

            }, 101);
        }

    }

    /**
     * Each of the three helpers returns true only when the check yields PERMISSION_GRANTED.
     */
    private boolean hasInternetPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.INTERNET);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    private boolean hasNetworkStatePermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.ACCESS_NETWORK_STATE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    private boolean hasStoragePermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }



}
