/*
 * Checks, under Robolectric, how the launch screen reaches MainActivity: offline it shows styled,
 * animated text, asks for storage permission and opens home only after 5 seconds of main-looper
 * time; online with consent UNKNOWN it waits on a dialog whose buttons store a consent choice.
 * Each test builds SplashActivity from the manifest's launch intent, sets the network with
 * Screens.network before onCreate, and reads started activities through Screens.next. Consent
 * lives in one process-wide ConsentInformation instance, so its status is reset before each test.
 */
package dev.zombies.drawingbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import dev.zombies.drawingbook.activities.MainActivity;
import dev.zombies.drawingbook.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Application context, used both to build the launch intent and as the argument to
     * ConsentInformation.getInstance.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The instance outlives each test, so a status stored by an earlier test would skip the
        // dialog; setFailure is not reset here, so the test that sets it clears it itself.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    /**
     * Stops after onCreate so a test can inspect views before onStart; the network is set on the
     * uncreated instance so it is already in place when onCreate runs.
     */
    private ActivityController<SplashActivity> create(boolean online) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the MAIN/LAUNCHER entry is not the splash, so these tests follow the real
        // launch path.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch);
        Screens.network(controller.get(), online);
        return controller.create();
    }

    private SplashActivity launch(boolean online) {
        return create(online).start().resume().visible().get();
    }

    @Test
    public void launchOfflineShowsSplashThenOpensHome() throws Exception {
        ActivityController<SplashActivity> controller = create(false);
        SplashActivity splash = controller.get();
        TextView name = splash.findViewById(R.id.app_name);
        TextView design = splash.findViewById(R.id.design);
        assertEquals(context.getString(R.string.app_name), name.getText().toString());
        // The name must use a custom typeface, different from both the default face and the design
        // label's face.
        assertNotSame(Typeface.DEFAULT, name.getTypeface());
        assertNotSame(name.getTypeface(), design.getTypeface());
        assertNotNull(((TextView) splash.findViewById(R.id.tagline)).getTypeface());
        assertNotNull(name.getAnimation());
        controller.start().resume().visible();
        // Only checks that the storage permission is among those requested during start and
        // resume, not their order.
        assertTrue(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // A plain idle runs only messages already due, so the delayed hand-off has not run yet;
        // advancing the clock 5 s lets it run.
        Screens.idle();
        assertNull(Screens.next(splash));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), Screens.next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Advances 5 s so delayed work that shows the dialog runs, then returns the newest dialog, or
     * null if none was shown.
     */
    private Dialog consentDialog(SplashActivity splash) {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void consentButtonsStoreTheChoiceThenOpenHome() throws Exception {
        // Parallel arrays: clicking buttons[i] should store stored[i], e.g. i = 0 clicks
        // btn_one_alert and expects PERSONALIZED.
        int[] buttons = {R.id.btn_one_alert, R.id.btn_two_alert};
        ConsentStatus[] stored = {ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED};
        for (int i = 0; i < 2; i++) {
            // The first pass stores a status, so it is set back to UNKNOWN or the second launch
            // would skip the dialog.
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
            SplashActivity splash = launch(true);
            Dialog dialog = consentDialog(splash);
            assertTrue(dialog.isShowing());
            assertNull(Screens.next(splash));

            dialog.findViewById(buttons[i]).performClick();
            Screens.idle();
            assertEquals(stored[i], status());
            assertEquals(MainActivity.class.getName(), Screens.next(splash).getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void storedConsentOrAFailedUpdateGoesStraightToHome() throws Exception {
        ConsentInformation consent = ConsentInformation.getInstance(context);
        String[] failures = {null, "no network"};
        for (String failure : failures) {
            // A null failure with NON_PERSONALIZED stands for consent already stored; "no network"
            // with UNKNOWN makes the update fail; both must skip the dialog.
            consent.setConsentStatus(failure == null ? ConsentStatus.NON_PERSONALIZED : ConsentStatus.UNKNOWN);
            consent.setFailure(failure);
            SplashActivity splash = launch(true);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(MainActivity.class.getName(), Screens.next(splash).getComponent().getClassName());
        }
        // Clears the failure so later tests in the same process get successful updates.
        consent.setFailure(null);
    }

    @Test
    public void pausedSplashWaitsThenOpensHomeOnResume() throws Exception {
        // Paused before any clock advance, so the 5 s delay elapses while the activity is not in
        // the foreground.
        ActivityController<SplashActivity> controller = create(false).start().resume().pause();
        SplashActivity splash = controller.get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(Screens.next(splash));
        assertFalse(splash.isFinishing());
        // On resume the pending hand-off runs with a plain idle and no further delay.
        controller.resume();
        Screens.idle();
        assertEquals(MainActivity.class.getName(), Screens.next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * The ConsentInformation shown calls the listener before requestConsentInfoUpdate returns, so
     * seen[0] is set by then; a failure leaves it null. The one-element array lets the anonymous
     * listener write to it.
     */
    private ConsentStatus status() throws Exception {
        ConsentStatus[] seen = new ConsentStatus[1];
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(new String[0],
                new com.google.ads.consent.ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        seen[0] = consentStatus;
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String reason) {
                    }
                });
        return seen[0];
    }
}
