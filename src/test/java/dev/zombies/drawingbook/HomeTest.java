/*
 * Drives the app's navigation from the home screen under Robolectric. Each home button opens
 * ContentMainActivity with a category or saved-work fragment, a category row opens
 * CategoryListActivity, and a grid cell opens FinalActivity, with the row, cell and mode passed
 * along as extras. Online runs check that every move waits until an interstitial has shown and
 * closed, that NON_PERSONALIZED consent adds npa=1 to the ad request, and that a consent or ad
 * failure still lets the move happen. Other tests cover recreation, the drawer's reset, feedback
 * and rating actions, and the back key. setUp resets consent and the shared drawing store, both of
 * which outlive a single test.
 */
package dev.zombies.drawingbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import dev.zombies.drawingbook.activities.CategoryListActivity;
import dev.zombies.drawingbook.activities.ContentMainActivity;
import dev.zombies.drawingbook.activities.FinalActivity;
import dev.zombies.drawingbook.activities.MainActivity;
import dev.zombies.drawingbook.adapter.SubcategoryAdapter;
import dev.zombies.drawingbook.fragments.CategoryFragment;
import dev.zombies.drawingbook.fragments.CategoryListFragment;
import dev.zombies.drawingbook.fragments.SavedWorkFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Tests below change the consent status; resetting it here keeps one test's status from
        // reaching the next through the instance getInstance returns.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
        // A null store keeps a store set by an earlier test class, such as GalleryTest, from being
        // reused here.
        FinalActivity.drawingStore = null;
    }

    private MainActivity home(boolean online) {
        MainActivity home = Screens.start(MainActivity.class, new Intent(context, MainActivity.class), online);
        Screens.idle();
        return home;
    }

    /**
     * Idling first lets a pending fragment transaction commit; otherwise container_frame could
     * still be empty.
     */
    private static Fragment shown(Activity activity) {
        Screens.idle();
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container_frame);
    }

    /** Taps a home button offline and opens the screen it starts. */
    private ContentMainActivity open(MainActivity home, int button) {
        home.findViewById(button).performClick();
        // false starts the screen offline, so no interstitial comes between the tap and the intent
        // that Screens.next reads.
        return Screens.start(ContentMainActivity.class, Screens.next(home), false);
    }

    private static void tap(AdapterView<?> list, int position) {
        // The item view is built fresh from the adapter, and the id passed equals the position, as
        // the adapters' getItemId returns.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void drawAndLearnOpenCategoriesWithTitleAndMode() {
        MainActivity home = home(false);
        int[] buttons = {R.id.btn_main_draw, R.id.btn_main_learn};
        int[] titles = {R.id.txt_main_draw, R.id.txt_main_learn};
        String[] modes = {"drawing", "coloring"};
        // Draw and Learn differ only in mode: the new screen takes its title from the home
        // button's label and hands drawing or coloring to CategoryFragment.
        for (int i = 0; i < 2; i++) {
            ContentMainActivity content = open(home, buttons[i]);
            Fragment fragment = shown(content);
            assertTrue(fragment instanceof CategoryFragment);
            assertEquals(((TextView) home.findViewById(titles[i])).getText().toString(), content.getTitle());
            assertEquals(modes[i], fragment.getArguments().getString("mode"));
        }
    }

    @Test
    public void myWorkShowsSavedWorkWithEmptyView() {
        ContentMainActivity content = open(home(false), R.id.btn_main_work);
        assertTrue(shown(content) instanceof SavedWorkFragment);
        assertEquals(context.getString(R.string.main_work), content.getTitle());
        // No drawing has been saved in this test, so the empty view is expected.
        assertEquals(View.VISIBLE, content.findViewById(R.id.no_saved_work).getVisibility());
    }

    @Test
    public void categoryRowOpensItsGridAndCellOpensDrawing() {
        ContentMainActivity content = open(home(false), R.id.btn_main_learn);
        ListView list = content.findViewById(R.id.list_view);
        // Learn lists five categories, each row with a thumbnail.
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            ImageView thumb = list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_image);
            assertNotNull(thumb.getDrawable());
        }
        // Row 2 in coloring mode passes position 2, an empty positiontext and the mode on to
        // CategoryListActivity.
        tap(list, 2);
        Intent intent = Screens.next(content);
        assertEquals(CategoryListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", -1));
        assertEquals("", intent.getStringExtra("positiontext"));
        assertEquals("coloring", intent.getStringExtra("mode"));

        CategoryListActivity category = Screens.start(CategoryListActivity.class, intent, false);
        assertTrue(shown(category) instanceof CategoryListFragment);
        GridView grid = category.findViewById(R.id.grid_view_list);
        assertTrue(grid.getAdapter() instanceof SubcategoryAdapter);
        // The grid is the adapter built for row 2, so it shows coloringSet2 in order.
        assertEquals(SubcategoryAdapter.coloringSet2.length, grid.getAdapter().getCount());
        assertEquals(SubcategoryAdapter.coloringSet2[3], grid.getAdapter().getItem(3));
        tap(grid, 3);
        intent = Screens.next(category);
        assertEquals(FinalActivity.class.getName(), intent.getComponent().getClassName());
        // The drawing screen receives both the row and the cell position, plus the mode.
        assertEquals(2, intent.getIntExtra("listitemposition", -1));
        assertEquals(3, intent.getIntExtra("griditemposition", -1));
        assertEquals("coloring", intent.getStringExtra("mode"));
    }

    @Test
    public void upFinishesCategoryScreens() {
        ContentMainActivity content = open(home(false), R.id.btn_main_draw);
        tap((ListView) content.findViewById(R.id.list_view), 0);
        CategoryListActivity category = Screens.start(CategoryListActivity.class, Screens.next(content), false);
        // Up finishes the category grid first, then the category list.
        shadowOf(category).clickMenuItem(android.R.id.home);
        assertTrue(category.isFinishing());
        shadowOf(content).clickMenuItem(android.R.id.home);
        assertTrue(content.isFinishing());
    }

    /**
     * Reads the private interstitialAd of an activity or fragment by reflection, idles so the ad
     * can show and close, and returns the npa value from the AdMob network extras of its last
     * request, or null when the request carried no such extras.
     */
    private static String npa(Object owner) {
        InterstitialAd ad = ReflectionHelpers.getField(owner, "interstitialAd");
        Screens.idle();
        assertFalse(ad.isLoaded());
        android.os.Bundle extras = ad.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    /** Online, each move waits for the interstitial to show and close; NON_PERSONALIZED asks npa=1. */
    @Test
    public void onlineInterstitialsCloseBeforeEachMove() {
        // Each round pairs a consent status with the npa it must produce and with a different home
        // button; only NON_PERSONALIZED yields "1".
        ConsentStatus[] consents = {ConsentStatus.NON_PERSONALIZED, ConsentStatus.PERSONALIZED, ConsentStatus.UNKNOWN};
        String[] npas = {"1", null, null};
        int[] buttons = {R.id.btn_main_draw, R.id.btn_main_learn, R.id.btn_main_work};
        Intent draw = null;
        for (int i = 0; i < 3; i++) {
            ConsentInformation.getInstance(context).setConsentStatus(consents[i]);
            MainActivity home = home(true);
            home.findViewById(buttons[i]).performClick();
            // No intent yet, because the move waits for the interstitial. The intent appears only
            // after npa has idled the looper, and it carries the tapped button's id under
            // fragment.
            assertNull(Screens.next(home));
            assertEquals(npas[i], npa(home));
            Intent next = Screens.next(home);
            assertEquals(buttons[i], next.getIntExtra("fragment", -1));
            // Keeps the first round's intent, from the Draw button, for the row and cell steps
            // below.
            draw = draw == null ? next : draw;
        }
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // Consent is set back to NON_PERSONALIZED, so the fragments' requests below must also
        // carry npa=1.
        ContentMainActivity content = Screens.start(ContentMainActivity.class, draw, true);
        Fragment categories = shown(content);
        tap((ListView) content.findViewById(R.id.list_view), 1);
        assertNull(Screens.next(content));
        // On these screens the interstitial belongs to the fragment, so npa reads it there rather
        // than from the activity.
        assertEquals("1", npa(categories));
        Intent row = Screens.next(content);
        assertEquals(1, row.getIntExtra("position", -1));

        CategoryListActivity category = Screens.start(CategoryListActivity.class, row, true);
        Fragment grid = shown(category);
        tap((GridView) category.findViewById(R.id.grid_view_list), 4);
        assertNull(Screens.next(category));
        assertEquals("1", npa(grid));
        Intent cell = Screens.next(category);
        assertEquals(4, cell.getIntExtra("griditemposition", -1));
        // The mode is drawing because the whole chain began at the Draw button.
        assertEquals("drawing", cell.getStringExtra("mode"));
    }

    /** Online, a failed consent update or a failed ad load still makes each move. */
    @Test
    public void onlineMovesGoOnWhenConsentOrTheAdFails() {
        ConsentInformation consent = ConsentInformation.getInstance(context);
        for (int i = 0; i < 2; i++) {
            // Round 0 makes the consent update fail with a message; round 1 lets consent succeed
            // but makes the ad load return no fill.
            consent.setFailure(i == 0 ? "no network" : null);
            InterstitialAd.noFill = i == 1;
            MainActivity home = home(true);
            home.findViewById(R.id.btn_main_draw).performClick();
            Screens.idle();
            ContentMainActivity content = Screens.start(ContentMainActivity.class, Screens.next(home), true);
            shown(content);
            tap((ListView) content.findViewById(R.id.list_view), 1);
            Screens.idle();
            CategoryListActivity category = Screens.start(CategoryListActivity.class, Screens.next(content), true);
            shown(category);
            tap((GridView) category.findViewById(R.id.grid_view_list), 4);
            Screens.idle();
            // Reaching the cell's intent shows that every step went on despite the failure.
            assertEquals(4, Screens.next(category).getIntExtra("griditemposition", -1));
        }
        // noFill is static, so it is cleared before another test loads ads.
        InterstitialAd.noFill = false;
    }

    /** A screen recreated, as after a rotation, keeps one fragment. */
    @Test
    public void recreatedCategoryScreensKeepOneFragment() {
        MainActivity home = home(false);
        home.findViewById(R.id.btn_main_draw).performClick();
        ActivityController<ContentMainActivity> content = Robolectric.buildActivity(ContentMainActivity.class, Screens.next(home));
        // setup runs the full lifecycle, then recreate destroys and rebuilds the activity as a
        // rotation does; a second fragment would mean the screen added one again on restore.
        content.setup().recreate();
        assertEquals(1, content.get().getSupportFragmentManager().getFragments().size());
        // Switched offline so the row tap starts the next screen without an interstitial.
        Screens.network(content.get(), false);
        tap((ListView) content.get().findViewById(R.id.list_view), 0);
        ActivityController<CategoryListActivity> category = Robolectric.buildActivity(CategoryListActivity.class, Screens.next(content.get()));
        category.setup().recreate();
        assertEquals(1, category.get().getSupportFragmentManager().getFragments().size());
    }

    /** Lets 1 s of frames pass, drawing each, as the drawer's slide runs only while drawn. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 20 steps of 50 ms make the one second.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    private static DrawerLayout openDrawer(MainActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open at once; closing is animated and needs frames.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    private static void select(MainActivity home, int item) {
        DrawerLayout drawer = openDrawer(home);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        frames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerResetsAndSendsFeedback() throws Exception {
        MainActivity home = home(false);
        select(home, R.id.nav_reset);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Reseting Colors..", shadowOf(progress).getMessage().toString());
        // Waits 2.2 s on the test thread, then idles, so the dialog's timed close has run.
        Thread.sleep(2200);
        Screens.idle();
        assertFalse(progress.isShowing());

        select(home, R.id.nav_feedback);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail subject includes the app name and version, and the body lists the Android
        // release, brand, model and manufacturer, each after ": ".
        assertTrue(mail.getData().getSchemeSpecificPart().contains("subject=Feedback: (Drawing Book-1.0) "));
        for (String detail : new String[]{Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, Build.MANUFACTURER}) {
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(": " + detail));
        }
    }

    @Test
    public void ratingOpensStoreOrCloses() {
        MainActivity home = home(false);
        select(home, R.id.nav_rating);
        Dialog rating = ShadowDialog.getLatestDialog();
        // With activity checks off, OK starts the market: link for this package.
        rating.findViewById(R.id.btn_ok).performClick();
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(home).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities on, an intent that nothing resolves makes startActivity throw; only
        // the web link resolves, so OK falls back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rating.findViewById(R.id.btn_ok).performClick();
        assertEquals(web, shadowOf(home).getNextStartedActivity().getDataString());

        // Not now just closes the dialog.
        rating.findViewById(R.id.btn_not_now).performClick();
        assertFalse(rating.isShowing());
    }

    @Test
    public void backClosesDrawerThenAsksToLeave() throws Exception {
        MainActivity home = home(false);
        DrawerLayout drawer = openDrawer(home);
        // The first back press only closes the open drawer; no exit dialog appears.
        home.onBackPressed();
        frames(home);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowDialog.getLatestDialog());

        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        View hand = exit.findViewById(R.id.img);
        // The hand image starts invisible and is shown about a second later.
        assertEquals(View.INVISIBLE, hand.getVisibility());
        Thread.sleep(1000);
        Screens.idle();
        assertEquals(View.VISIBLE, hand.getVisibility());
        // No closes the dialog and keeps the home screen; Yes on a fresh dialog finishes it.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(home.isFinishing());
    }
}
