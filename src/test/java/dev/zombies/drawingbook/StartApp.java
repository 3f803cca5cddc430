package dev.zombies.drawingbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command, not a test: runs the app in Robolectric, its host. It starts the
 * manifest's MAIN/LAUNCHER activity, lets the splash's 5 s pass, then starts each activity that the
 * app starts until it waits for the user, saving a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int screen = 1; intent != null; screen++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric reports mobile data as CONNECTED; this machine has no network, so say so.
            Activity activity = Screens.start(type, intent, false);
            ShadowLooper.idleMainLooper();
            save(activity, "target/screen-" + screen + "-" + type.getSimpleName() + ".png");
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            intent = Screens.next(activity);
        }
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
