/*
 * Runs the drawing screen: it loads a page image picked by intent extras, or a stored drawing
 * picked by id, into a CanvasView, lets the tool buttons reconfigure the canvas, and writes the
 * rendered canvas to a shared ImageDatabase. Tool state travels in three fields: the
 * toolState/toolVariant pair chooses the configureCanvas branch, and toolKind decides which tool a
 * colour from the picker updates. saveCount and savedImageId decide whether a save creates a new
 * database entry or overwrites the current one, and whether leaving the screen asks first.
 * onCreate must run initViews before setClickListeners and resetToolBackgrounds, since both use
 * the views it looks up. Ads are requested only when a network check at start finds a connection.
 */
package dev.zombies.drawingbook.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.gigamole.library.ShadowLayout;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import dev.zombies.drawingbook.BitmapLoader;
import dev.zombies.drawingbook.CanvasView;
import dev.zombies.drawingbook.ImageDatabase;
import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.adapter.MagicAdapter;
import dev.zombies.drawingbook.adapter.SubcategoryAdapter;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

/**
 * Acts as the single click listener for every tool button and receives colour-picker results in
 * onColorSelected.
 */
public class FinalActivity extends AppCompatActivity implements View.OnClickListener, ColorPickerDialogListener {

    AdView adView;
    TwoWayView magicView;
    ShadowLayout pencilLayout, eraserLayout, colorLayout, switcherLayout,
            markerColorLayout, magicColorLayout, eraserColorLayout, pencilColorLayout, brushColorLayout, colorColorLayout ,paintColorLayout;
    CanvasView canvasView;
    /**
     * Category index from the intent, 0 to 4, choosing which image array loadCurrentBitmap uses.
     */
    int listItemPosition;
    /**
     * Index into the chosen image array, so it must be below that array's length.
     */
    int gridItemPosition;
    /**
     * Read with toolVariant by configureCanvas: 0,0 gives the fine pencil, 1,1 the stamps, and any
     * other pair, such as -1,-1, the wide pencil. Every assignment in this class sets both fields
     * to the same value.
     */
    int toolState = -1;
    int toolVariant = -1;
    Bitmap currentBitmap;
    /**
     * Drawable ids of the current category, assigned only in loadCurrentBitmap.
     */
    private Integer[] currentImages;
    ViewSwitcher viewSwitcher;
    ImageView pencilImage, switcherImage, brushColorImage, markerColorImage, pencilColorImage, paintColorImage;
    /**
     * All five start as colorPrimaryDark in initViews. selectedColor follows every colour pick,
     * while each of the other four changes only when its own tool is picked.
     */
    int selectedColor, brushColor, markerColor, paintColor, pencilColor;
    Drawable brushDrawable;
    ArrayAdapter<Integer> iconAdapter;
    int scratchY = 0;
    int scratchZ = 0;
    Intent intent;
    AlertDialog dialog;
    Button saveButton, notSaveButton;
    Bitmap snapshot;
    /**
     * Number of saves made on this screen. At 0, the next save takes a new id from the database,
     * and back press shows the save dialog.
     */
    public int saveCount;
    /**
     * Static, so one database object serves every instance of this screen once the first one
     * creates it.
     */
    public static ImageDatabase drawingStore;
    /**
     * Decoded stamp bitmaps passed to the canvas. They are cleared and refilled each time a stamp
     * set is chosen.
     */
    public static ArrayList<Bitmap> frameBitmaps = new ArrayList<>();
    /**
     * Database id the drawing is stored under, taken from the "SavedImage" extra or from
     * getImageCount on the first save.
     */
    int savedImageId;
    /**
     * Mode the screen opened with. It is set only on the category-page path of initViews.
     */
    String initialMode;




    /**
     * Set by the stamp list click to one of the id arrays below. The stamp branch of
     * configureCanvas decodes each id in it.
     */
    public Integer[] stampImages;

    /**
     * Five drawable ids per stamp set. Stamp list positions 0 to 6 map, in order, to bubble, star,
     * music, heart, paw, crown and butterfly.
     */
    public Integer[]
            bubbleImages = {
            R.drawable.ic_bubble_draw_1,
            R.drawable.ic_bubble_draw_2,
            R.drawable.ic_bubble_draw_3,
            R.drawable.ic_bubble_draw_4,
            R.drawable.ic_bubble_draw_5
    },
            starImages = {
            R.drawable.ic_star_draw_1,
            R.drawable.ic_star_draw_2,
            R.drawable.ic_star_draw_3,
            R.drawable.ic_star_draw_4,
            R.drawable.ic_star_draw_5
    },
            musicImages = {
            R.drawable.ic_music_draw_1,
            R.drawable.ic_music_draw_2,
            R.drawable.ic_music_draw_3,
            R.drawable.ic_music_draw_4,
            R.drawable.ic_music_draw_5
    },
            heartImages = {
            R.drawable.ic_heart_draw_1,
            R.drawable.ic_heart_draw_2,
            R.drawable.ic_heart_draw_3,
            R.drawable.ic_heart_draw_4,
            R.drawable.ic_heart_draw_5
    },
            pawImages = {
            R.drawable.ic_paw_draw_1,
            R.drawable.ic_paw_draw_2,
            R.drawable.ic_paw_draw_3,
            R.drawable.ic_paw_draw_4,
            R.drawable.ic_paw_draw_5
    },
            crownImages = {
            R.drawable.ic_crown_draw_1,
            R.drawable.ic_crown_draw_2,

            R.drawable.ic_crown_draw_3,
            R.drawable.ic_crown_draw_4,
            R.drawable.ic_crown_draw_5
    },
    butterflyImages = {
            R.drawable.ic_butterfly_draw_1,
            R.drawable.ic_butterfly_draw_2,
            R.drawable.ic_butterfly_draw_3,
            R.drawable.ic_butterfly_draw_4,
            R.drawable.ic_butterfly_draw_5
    } ;


    // Selected tool: 1 marker, 2 pencil colour, -1 pencil, 3 paint, 4 brush, 5 eraser, 6 magic stamps
    int toolKind = 2;
    /**
     * Holds "drawing", "coloring" or "SavedImageDrawing"; loadCurrentBitmap uses it to pick the
     * image arrays.
     */
    String mode = "drawing";
    /**
     * Tracks which side the switcher shows. The switcher click flips it between "drawing" and
     * "coloring", and loadCurrentBitmap resets it to mode.
     */
    String switchMode = mode;

    // Scales the red, green and blue channels to 80%, keeping alpha.
    public static int darken(final int color) {
        // Each channel is masked to 8 bits, so the sign extension from the shift does not leak
        // through, and the float product is truncated. For example, 0xFF6432C8 becomes 0xFF5028A0:
        // 0x64 (100) gives 80 (0x50), 0x32 (50) gives 40 (0x28), 0xC8 (200) gives 160 (0xA0), and
        // alpha 0xFF is kept.
        return ((int) ((color & 0xFF) * 0.80f))
                | ((int) (((color >> 8) & 0xFF) * 0.80f) << 8)
                | ((int) (((color >> 16) & 0xFF) * 0.80f) << 16)
                | (((color >> 24) & 0xFF) << 24);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on order: the views must be looked up before listeners are
        // attached or backgrounds are tinted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_nav_bar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);

        initViews();
        setClickListeners();




        // With no mobile or Wi-Fi connection the banner is hidden and no consent or ad request is
        // made.
        checkNetwork();
        if (connected) {
            loadConsentAds();
        } else {
            adView.setVisibility(View.GONE);
        }

        // Every button is first reset to colorPrimaryDark, and then both pencil buttons are
        // highlighted as the starting selection.
        resetToolBackgrounds();
        pencilLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
        pencilColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);

        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.ic_paw_draw);
        icons.add(R.drawable.ic_star_draw);
        icons.add(R.drawable.ic_music_draw);
        icons.add(R.drawable.ic_bubble_draw);
        icons.add(R.drawable.ic_heart_draw);

        iconAdapter = new ArrayAdapter<>(this,
                R.layout.glow_view_item, icons);
    }

   /**
    * Written by checkNetwork and read once in onCreate.
    */
   boolean connected = false;

    /**
     * Only TYPE_MOBILE and TYPE_WIFI are read; any other transport counts as offline. The check
     * runs once from onCreate, so an offline start hides the banner for the life of the screen.
     */
    private void checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo, returned for a transport the device lacks, counts as not connected.
        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {


            connected = true;
        } else {

            connected = false;
        }

    }

    /**
     * Drawing-mode pages for category 0. The five dottedSet arrays hold 9, 9, 8, 8 and 8 ids,
     * which bounds gridItemPosition for each category.
     */
    private Integer[] dottedSet0 = {
            R.drawable.img_dotted_35,
            R.drawable.img_dotted_36,
            R.drawable.img_dotted_37,
            R.drawable.img_dotted_39,
            R.drawable.img_dotted_40,
            R.drawable.img_dotted_41,
            R.drawable.img_dotted_42,
            R.drawable.img_dotted_43,
            R.drawable.img_dotted_44
    };

    private Integer[] dottedSet1 = {
            R.drawable.img_dotted_26,
            R.drawable.img_dotted_27,
            R.drawable.img_dotted_28,
            R.drawable.img_dotted_29,
            R.drawable.img_dotted_30,
            R.drawable.img_dotted_32,
            R.drawable.img_dotted_33,
            R.drawable.img_dotted_34,
            R.drawable.img_dotted_45
    };

    private Integer[] dottedSet2 = {
            R.drawable.img_dotted_18,
            R.drawable.img_dotted_19,
            R.drawable.img_dotted_20,
            R.drawable.img_dotted_21,
            R.drawable.img_dotted_22,
            R.drawable.img_dotted_23,
            R.drawable.img_dotted_24,
            R.drawable.img_dotted_25
            };

    private Integer[] dottedSet3 = {
            R.drawable.img_dotted_9,
            R.drawable.img_dotted_10,
            R.drawable.img_dotted_11,
            R.drawable.img_dotted_12,
            R.drawable.img_dotted_13,
            R.drawable.img_dotted_14,
            R.drawable.img_dotted_15,
            R.drawable.img_dotted_17
    };

    private static Integer[] dottedSet4 = {
            R.drawable.img_dotted_1,
            R.drawable.img_dotted_2,
            R.drawable.img_dotted_3,
            R.drawable.img_dotted_4,
            R.drawable.img_dotted_5,
            R.drawable.img_dotted_6,
            R.drawable.img_dotted_7,
            R.drawable.img_dotted_8,
    };



    /**
     * Picks the image array from mode and listItemPosition, then decodes one image. A
     * listItemPosition outside 0 to 4, or a mode other than the two names, leaves currentImages at
     * its previous value.
     */
    private void loadCurrentBitmap(){

        // Keeps the switcher's state in step with the mode being loaded.
        switchMode = mode;

        if (mode.equals("drawing")) {

            // The switcher icon shows the current mode: img_draw for drawing, img_color for
            // colouring.
            switcherImage.setImageResource(R.drawable.img_draw);

            if (listItemPosition == 0){
                    currentImages = dottedSet0;
            } else if (listItemPosition == 1){
                currentImages = dottedSet1;
            } else if (listItemPosition == 2){
                currentImages = dottedSet2;
            } else if (listItemPosition == 3){
                currentImages = dottedSet3;
            } else if (listItemPosition == 4){
                currentImages = dottedSet4;
            }
        } else if (mode.equals("coloring")){
            switcherImage.setImageResource(R.drawable.img_color);

            if (listItemPosition == 0){
                // Colouring pages come from SubcategoryAdapter's static arrays, indexed by the
                // same category number.
                currentImages = SubcategoryAdapter.coloringSet0;
            } else if (listItemPosition == 1){
                currentImages = SubcategoryAdapter.coloringSet1;
            } else if (listItemPosition == 2){
                currentImages = SubcategoryAdapter.coloringSet2;
            } else if (listItemPosition == 3){
                currentImages = SubcategoryAdapter.coloringSet3;
            } else if (listItemPosition == 4){
                currentImages = SubcategoryAdapter.coloringSet4;
            }
        }

        // For example, drawing mode with listItemPosition 2 and gridItemPosition 3 decodes
        // dottedSet2[3], which is img_dotted_21.
        currentBitmap = BitmapFactory.decodeResource(getResources(), currentImages[gridItemPosition]);

    }

    /**
     * Looks up the views and sets the starting colours, then opens the shared database and reads
     * the intent to load the image. It ends with configureCanvas, which depends on the toolState
     * chosen from the intent.
     */
    private void initViews() {

        adView = findViewById(R.id.adView);
        magicView = findViewById(R.id.magic_view);

        markerColorImage = findViewById(R.id.img_marker_color);
        brushColorImage = findViewById(R.id.img_brush_color);

        eraserColorLayout = findViewById(R.id.rl_eraser_color);
        colorColorLayout = findViewById(R.id.rl_color_color);
        magicColorLayout = findViewById(R.id.rl_magic_color);
        pencilColorLayout = findViewById(R.id.rl_pencil_color);
        markerColorLayout = findViewById(R.id.rl_marker_color);
        brushColorLayout = findViewById(R.id.rl_brush_color);
        paintColorLayout = findViewById(R.id.rl_paint_color);

        pencilColorImage = findViewById(R.id.img_pencil_color);
        paintColorImage = findViewById(R.id.img_paint_color);

        pencilColorImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);

        canvasView = findViewById(R.id.canvas);
        eraserLayout = findViewById(R.id.rl_eraser);
        pencilLayout = findViewById(R.id.rl_pencil);
        colorLayout = findViewById(R.id.rl_color);
        switcherLayout = findViewById(R.id.rl_switcher);

        // All tool colours start as colorPrimaryDark; the icon tints below use these values, so
        // they must be set first.
        selectedColor = getResources().getColor(R.color.colorPrimaryDark);
        brushColor = getResources().getColor(R.color.colorPrimaryDark);
        markerColor = getResources().getColor(R.color.colorPrimaryDark);
        paintColor = getResources().getColor(R.color.colorPrimaryDark);
        pencilColor = getResources().getColor(R.color.colorPrimaryDark);

        brushDrawable = getResources().getDrawable(R.drawable.brush_pencil);
        brushDrawable.setColorFilter(new PorterDuffColorFilter(brushColor, PorterDuff.Mode.MULTIPLY));

        pencilImage = findViewById(R.id.img_pencil);
        switcherImage = findViewById(R.id.img_switcher);
        viewSwitcher = findViewById(R.id.view_switcher);

        markerColorImage.setColorFilter(markerColor, PorterDuff.Mode.SRC_ATOP);
        brushColorImage.setColorFilter(brushColor, PorterDuff.Mode.SRC_ATOP);
        paintColorImage.setColorFilter(paintColor, PorterDuff.Mode.SRC_ATOP);
        pencilColorImage.setColorFilter(pencilColor, PorterDuff.Mode.SRC_ATOP);

        // A newly created screen counts as unsaved, so back press asks whether to save.
        saveCount = 0;

        // The database is created only when the static field is still null, and it is given the
        // application context because the field outlives this activity.
        if (drawingStore == null){
            drawingStore = new ImageDatabase(getApplicationContext());
        }

        intent = getIntent();

        // The screen opens in one of two ways: a category page (both position extras plus "mode")
        // or a stored drawing ("SavedImage"). If neither extra is present, currentBitmap stays
        // null when it reaches setBitmap.
        if (intent.hasExtra("griditemposition") && intent.hasExtra("listitemposition")){
            listItemPosition = intent.getIntExtra("listitemposition", -1);
            gridItemPosition = intent.getIntExtra("griditemposition", -1);
            mode = intent.getStringExtra("mode");
            initialMode = mode;
            // Drawing mode starts with the wide pencil (-1,-1) and hides the switcher. Colouring
            // flips the ViewSwitcher to its next child and starts with the fine pencil (0,0).
            if (mode.equals("drawing")){
                toolState = -1;
                toolVariant = -1;
                switcherLayout.setVisibility(View.INVISIBLE);
            } else {
                viewSwitcher.showNext();
                toolState = 0;
                toolVariant = 0;
            }

            loadCurrentBitmap();

        } else if (intent.hasExtra("SavedImage")){
            // The stored bytes are turned back into a bitmap. "SavedImageDrawing" matches neither
            // name the switcher toggles, so a switcher click on this path only flips the views.
            savedImageId = intent.getIntExtra("SavedImage", -1);
            currentBitmap = BitmapLoader.toBitmap(drawingStore.loadImage(savedImageId));
            switchMode = "SavedImageDrawing";
            mode = "SavedImageDrawing";
        }

        configureCanvas();

        // Empties the canvas's stamp bitmap and angle lists before the page is set.
        if (canvasView.stampBitmaps.size() > 0)
            canvasView.stampBitmaps.clear();
        if (canvasView.stampAngles.size() > 0)
            canvasView.stampAngles.clear();


        // Runs after configureCanvas, so the canvas starts with tool 0,0 whichever branch ran. The
        // width and colour set there are kept.
        canvasView.setTool(0, 0);
        canvasView.setBitmap(currentBitmap);
    }

    /**
     * Routes all eleven tool buttons to onClick.
     */
    private void setClickListeners() {

        eraserLayout.setOnClickListener(this);
        eraserColorLayout.setOnClickListener(this);
        pencilLayout.setOnClickListener(this);
        pencilColorLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        colorColorLayout.setOnClickListener(this);
        magicColorLayout.setOnClickListener(this);
        markerColorLayout.setOnClickListener(this);
        brushColorLayout.setOnClickListener(this);
        paintColorLayout.setOnClickListener(this);
        switcherLayout.setOnClickListener(this);
    }

    /**
     * Applies the toolState/toolVariant pair to the canvas. 0,0 gives width 6 in pencilColor, and
     * the fallback gives width 12 in selectedColor with tool -1,-1. The stamp branch returns
     * early, so only the two pencil branches reach setBlur(60).
     */
    private void configureCanvas() {

        if (toolState == 0 && toolVariant == 0) {
            canvasView.setMode(CanvasView.DrawMode.DRAW);
            canvasView.setBaseColor(getResources().getColor(R.color.colorBlack));
            canvasView.setPaintStyle(Paint.Style.STROKE);
            canvasView.setPaintStrokeWidth(6);
            canvasView.setPaintStrokeColor(pencilColor);
            canvasView.setBlurColor(pencilColor);
            canvasView.setTool(0, 0);

        } else if (toolState == 1 && toolVariant == 1) {

            paintColorImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);

            canvasView.setMode(CanvasView.DrawMode.NONE);
            canvasView.setTool(1, 1);

            // Clearing first makes a new stamp set replace the old one instead of adding to it.
            // Each shown set adds five bitmaps.
            if (frameBitmaps.size() > 0)
                frameBitmaps.clear();

            for (int i = 0; i < stampImages.length; i++){
                Bitmap b = BitmapFactory.decodeResource(getResources(), stampImages[i]);
                frameBitmaps.add(b);
            }

            canvasView.setBrushImages(frameBitmaps);
            return;

        } else {


            // Both pencil icons take selectedColor, since that is what the wide pencil draws with.
            pencilImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
            pencilColorImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);

            canvasView.setMode(CanvasView.DrawMode.DRAW);
            canvasView.setBaseColor(getResources().getColor(R.color.colorBlack));
            canvasView.setPaintStyle(Paint.Style.STROKE);
            canvasView.setPaintStrokeWidth(12);
            canvasView.setPaintStrokeColor(selectedColor);
            canvasView.setBlurColor(selectedColor);
            canvasView.setTool(-1, -1);
        }

        canvasView.setBlur(60);
    }

    /**
     * Requests consent status for the app's publisher id. Inside the EEA or an unknown region,
     * NON_PERSONALIZED consent sends an ad request with the "npa"="1" extra. Every other status,
     * any location outside it, or a failed update loads a plain request.
     */
    private void loadConsentAds() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(FinalActivity.this);
        String[] publisherIds = {getString(R.string.publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("onConsentInfoUpdated", "Updated");
                Log.d("consentStatus", String.valueOf(consentStatus));
                String consentStatusStr = String.valueOf(consentStatus);
                boolean inEeaOrUnknown = ConsentInformation.getInstance(FinalActivity.this).isRequestLocationInEeaOrUnknown();
                if (inEeaOrUnknown) {
                    // Compares the status by its enum name string.
                    if (consentStatusStr.equals("NON_PERSONALIZED")) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        AdRequest adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();
                        loadAd(adRequest);
                    } else {
                        loadDefaultAd();
                    }
                    Log.d("instance", String.valueOf(inEeaOrUnknown));
                } else {
                    loadDefaultAd();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {

                loadDefaultAd();

            }
        });
    }



    @Override
    public void onClick(View v) {

        // Zoom is turned off for every click, even ids that fall to default. Cases that return
        // skip the trailing configureCanvas; only pencil, pencil colour and switcher break out to
        // it.
        canvasView.setZoom(false);

        switch (v.getId()) {

            case R.id.rl_magic_color:
                toolKind = 6;
                resetToolBackgrounds();
                magicColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                // Each click sets a new adapter and item listener. The stamp tool is applied only
                // once an item is chosen.
                magicView.setAdapter(new MagicAdapter(this));
                // slideUp also makes the view visible. The check stops an already visible list
                // from animating again.
                if (magicView.getVisibility() == View.GONE){
                    slideUp(magicView);
                    magicView.setVisibility(View.VISIBLE);
                }

                magicView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // A position outside 0 to 6 leaves stampImages unchanged.
                        if (position == 0){
                            stampImages = bubbleImages;
                        } else if (position == 1){
                            stampImages = starImages;
                        } else if (position == 2){
                            stampImages = musicImages;
                        } else if (position == 3){
                            stampImages = heartImages;
                        }  else if (position == 4){
                            stampImages = pawImages;
                        } else if (position == 5){
                            stampImages = crownImages;
                        } else if (position == 6){
                            stampImages = butterflyImages;
                        }

                        slideDown(magicView);
                        magicView.setVisibility(View.GONE);
                        // Setting 1,1 before configureCanvas selects the stamp branch, which
                        // decodes the chosen set into frameBitmaps.
                        toolState = 1;
                        toolVariant = 1;
                        configureCanvas();
                    }
                });

                return;

            case R.id.rl_eraser_color:
            case R.id.rl_eraser:
                toolKind = 5;
                resetToolBackgrounds();
                eraserLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                eraserColorLayout.getBackground().setColorFilter(
                        getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                // toolState becomes 0,0 first, so configureCanvas sets up drawing even after the
                // stamp tool, and the next configureCanvas call (for example from a colour pick)
                // switches to the fine pencil. The eraser values below must come after it or they
                // would be overwritten.
                toolState = 0;
                toolVariant = 0;
                configureCanvas();
                // The black stroke of width 40 with blur 200 replaces the width 6 and pencil
                // colour that configureCanvas has just set.
                magicView.setVisibility(View.GONE);
                canvasView.setPaintStrokeWidth(40);
                canvasView.setBlur(200);
                canvasView.setPaintStrokeColor(getResources().getColor(R.color.colorBlack));
                canvasView.setBlurColor(getResources().getColor(R.color.colorBlack));
                return;

            case R.id.rl_color_color:
            case R.id.rl_color:
                // The 0,0 pair is stored without touching the canvas, and whichever
                // configureCanvas call comes next reads it.
                toolState = 0;
                toolVariant = 0;
                magicView.setVisibility(View.GONE);
                // Only the picker opens here. The colour is applied later in onColorSelected, routed
                // by toolKind, which is left unchanged so the pick goes to the current tool.
                ColorPickerDialog.newBuilder().setColor(selectedColor).setShowAlphaSlider(true).setAllowPresets(true).show(this);
                return;

            // The marker is set on the canvas directly: markerColor, width 12, tool 7,7. toolState
            // is not changed. toolKind 1 sends later colour picks to the marker.
            case R.id.rl_marker_color:
                resetToolBackgrounds();
                markerColorLayout.getBackground().setColorFilter(getResources()
                        .getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                magicView.setVisibility(View.GONE);
                canvasView.setMode(CanvasView.DrawMode.DRAW);
                canvasView.setPaintStrokeWidth(12);
                canvasView.setPaintStrokeColor(markerColor);
                canvasView.setBlurColor(markerColor);
                canvasView.setTool(7, 7);
                toolKind = 1;
                return;


            // The paint tool uses tool 2,2 in DrawMode NONE, with paintColor as its stroke colour.
            case R.id.rl_paint_color:
                paintColorImage.setColorFilter(paintColor, PorterDuff.Mode.SRC_ATOP);
                resetToolBackgrounds();
                canvasView.setPaintStrokeColor(paintColor);
                canvasView.setTool(2, 2);
                canvasView.setMode(CanvasView.DrawMode.NONE);
                toolKind = 3;
                paintColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight),
                        PorterDuff.Mode.SRC_ATOP);
                return;


            // The brush draws a white stroke of width 8 with blur 60 in brushColor, so the colour
            // shows as the blur around the line.
            case R.id.rl_brush_color:
                toolKind = 4;
                resetToolBackgrounds();
                canvasView.setPaintStrokeColor(Color.WHITE);
                canvasView.setBlurColor(brushColor);
                canvasView.setMode(CanvasView.DrawMode.DRAW);
                canvasView.setBaseColor(getResources().getColor(R.color.colorBlack));
                canvasView.setPaintStyle(Paint.Style.STROKE);
                canvasView.setPaintStrokeWidth(8);
                canvasView.setTool(0, 0);
                canvasView.setBlur(60);
                brushColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                canvasView.setTool(0, 0);
                return;

            // With toolKind 2 and the pair 0,0, the configureCanvas call at the end gives the fine
            // pencil: width 6 in pencilColor.
            case R.id.rl_pencil_color:
                resetToolBackgrounds();
                pencilLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                pencilColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                magicView.setVisibility(View.GONE);
                toolKind = 2;
                toolState = 0;
                toolVariant = 0;
                break;

            // With -1,-1, configureCanvas falls to its wide-pencil branch: width 12 in
            // selectedColor.
            case R.id.rl_pencil:
                resetToolBackgrounds();
                pencilLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                pencilColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_ATOP);
                magicView.setVisibility(View.GONE);
                toolState = -1;
                toolVariant = -1;
                toolKind = -1;
                break;

            case R.id.rl_switcher:

                magicView.setVisibility(View.GONE);
                viewSwitcher.showNext();

                if (mode.equals("drawing") && initialMode.equals("drawing")){
                    canvasView.setTool(0, 0);

                }

                // From "drawing", the pair becomes 0,0 and switchMode "coloring", so the fine
                // pencil follows. From "coloring", the pair and toolKind become -1 and the wide
                // pencil follows. The icon always changes to the side not yet shown.
                if (switchMode.equals("drawing")){
                    switcherImage.setImageResource(R.drawable.img_color);
                    toolState = 0;
                    toolVariant = 0;
                    switchMode = "coloring";
                    canvasView.setTool(0, 0);
                } else if (switchMode.equals("coloring")){
                    toolState = -1;
                    toolVariant = -1;
                    toolKind = -1;
                    switcherImage.setImageResource(R.drawable.img_draw);
                    switchMode = "drawing";
                }
                break;

            default:
                return;
        }

        // Shared tail for the pencil, pencil-colour and switcher cases. It applies whatever pair
        // those cases set.
        configureCanvas();
    }

    /**
     * Tints all ten tool button backgrounds colorPrimaryDark, leaving out the switcher. Callers
     * then highlight their own button with colorPrimaryLight.
     */
    public void resetToolBackgrounds() {
        brushColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        paintColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        magicColorLayout.getBackground().setColorFilter( getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        markerColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        eraserColorLayout.getBackground().setColorFilter( getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        eraserLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        colorColorLayout.getBackground().setColorFilter( getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        colorLayout.getBackground().setColorFilter( getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        pencilColorLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_ATOP);
        pencilLayout.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_final_activity, menu);
        return true;
    }

    /**
     * Save renders the canvas to the database, undo and redo pass through to the canvas, and the
     * toolbar arrow takes the same path as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.item_save:
                // The spinner is closed by a background thread after a fixed two seconds, whatever
                // time the save takes. The save itself runs on this thread right after the thread
                // starts.
                final ProgressDialog ringProgressDialog = new ProgressDialog(this);
                ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ringProgressDialog.setMessage("Saving your great work..");
                ringProgressDialog.setIndeterminate(true);
                ringProgressDialog.setCancelable(false);
                ringProgressDialog.show();

                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        try {
                            sleep(2000);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }finally {
                            ringProgressDialog.dismiss();
                        }
                    }
                };
                thread.start();

                // The switcher becomes visible after a save, including in drawing mode where it
                // starts hidden.
                switcherLayout.setVisibility(View.VISIBLE);
                // Renders the view into a full-size ARGB_8888 bitmap, 4 bytes per pixel, so a
                // 1080×1920 canvas takes 8,294,400 bytes.
                Bitmap bitmap = Bitmap.createBitmap(
                        canvasView.getWidth(),canvasView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvasView.draw(canvas);

                // A stored drawing is overwritten under its own id by deleting and re-saving.
                // saveCount is not increased on this path, so back press still shows the dialog.
                if (intent.hasExtra("SavedImage")){
                    drawingStore.deleteImage(savedImageId);
                    drawingStore.saveImage(savedImageId, BitmapLoader.toBytes(bitmap));
                    return true;
                }

                // The first save uses the database's image count as the new id; with three images
                // stored, the id is 3. Later saves delete and rewrite that id, so a session keeps
                // a single entry.
                if (saveCount == 0){
                    savedImageId = drawingStore.getImageCount();
                } else {
                    drawingStore.deleteImage(savedImageId);
                }
                drawingStore.saveImage(savedImageId, BitmapLoader.toBytes(bitmap));
                saveCount++;

                return true;
            case R.id.item_undo:
                canvasView.undo();
                return true;
            case R.id.item_redo:
                canvasView.redo();
                return true;

            // Sending the toolbar arrow to onBackPressed applies the unsaved-work dialog to it as
            // well.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown every time.
        return true;
    }

    @Override
    protected void onResume() {
        // The banner is resumed, paused and destroyed together with this screen's lifecycle.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Asks whether to save only while saveCount is 0; after any save here, back leaves at
        // once.
        if (saveCount == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(FinalActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_save, null);
            builder.setView(dialogView);
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            saveButton = dialogView.findViewById(R.id.btn_save);
            notSaveButton = dialogView.findViewById(R.id.btn_not_save);
            dialog.show();

            // The snapshot is taken when the dialog opens, so Save stores the canvas exactly as it
            // was at the back press.
            snapshot = Bitmap.createBitmap(
                    canvasView.getWidth(), canvasView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            canvasView.draw(canvas);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen starts finishing before the dialog closes and before the snapshot
                    // is written. The write still runs afterwards in this listener.
                    FinalActivity.super.onBackPressed();
                    dialog.dismiss();

                    switcherLayout.setVisibility(View.VISIBLE);


                    // Uses the same overwrite-or-new-id logic as the menu save, applied to the
                    // snapshot.
                    if (intent.hasExtra("SavedImage")){
                        drawingStore.deleteImage(savedImageId);
                        drawingStore.saveImage(savedImageId, BitmapLoader.toBytes(snapshot));
                        return;
                    }

                    if (saveCount == 0){
                        savedImageId = drawingStore.getImageCount();
                    } else {
                        drawingStore.deleteImage(savedImageId);
                    }
                    drawingStore.saveImage(savedImageId, BitmapLoader.toBytes(snapshot));
                    saveCount++;

                }
            });

            // Leaving without saving discards the drawing.
            notSaveButton.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    FinalActivity.super.onBackPressed();
                }
            }));

        } else {
            super.onBackPressed();
        }
    }

    public void slideDown(View v){
        // Slides the view from its place down by its own height over 500 ms. It does not change
        // visibility.
        TranslateAnimation animate = new TranslateAnimation(0,0,0,v.getHeight());
        animate.setDuration(500);
        v.startAnimation(animate);
    }

    public void slideUp(View v){
        // Visibility is set first, and the view then slides up from one height below its place.
        v.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0,0,v.getHeight(),0);
        animate.setDuration(500);
        v.startAnimation(animate);
    }

    /**
     * Sends a request with no extras. The listener shows the banner once an ad loads and hides it
     * after a failure or when the ad is closed.
     */
    public void loadDefaultAd(){

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {

            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Same listener as loadDefaultAd, but it loads the request the caller built, such as the
     * non-personalised one.
     */
    public void loadAd(AdRequest adRequest){

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {

            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Every pick updates selectedColor, then toolKind decides which tool gets it. Eraser (5) and
     * stamps (6) change nothing else.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {

        selectedColor = color;

        if (toolKind == 1) {
            markerColorImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            markerColor = color;
            canvasView.setMode(CanvasView.DrawMode.DRAW);
            canvasView.setPaintStrokeWidth(12);
            canvasView.setPaintStrokeColor(markerColor);
           // The blur is 20% darker than the stroke; for example, 0xFFFF0000 gives a blur of
           // 0xFFCC0000.
           canvasView.setBlurColor(darken(markerColor));
        } else if (toolKind == 2) {
            pencilColorImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            pencilColor = color;
            // The pencil-colour tool reapplies the fine pencil with the new pencilColor.
            toolState = 0;
            toolVariant = 0;
            configureCanvas();
        }
        else if (toolKind ==  -1){
            // The wide pencil draws in selectedColor, which was just set, so configureCanvas
            // applies the new colour. pencilColor is updated as well.
            pencilImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            pencilColor = color;
            toolState = -1;
            toolVariant = -1;
            configureCanvas();
        } else if (toolKind == 3) {
            paintColorImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            paintColor = color;
            canvasView.setPaintStrokeColor(paintColor);
            canvasView.setMode(CanvasView.DrawMode.NONE);
        } else if (toolKind == 4){
            // The brush stroke stays white, and only the blur takes the new colour.
            canvasView.setPaintStrokeColor(Color.WHITE);
            brushColor = color;
            canvasView.setBlurColor(brushColor);
            canvasView.setPaintStrokeWidth(8);
            brushColorImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (toolKind == 5) {
        }
    }

}
