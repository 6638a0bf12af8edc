/*
 * Walks through a first launch under Robolectric with native graphics. start idles the looper
 * after each launch and follows MainActivity's next started Intent into IntroActivity when there
 * is one. It then clicks Skip and builds a new MainActivity from the Intent the intro starts. show
 * measures and lays out the window's decor view at the display size, draws it into an ARGB bitmap
 * saved as PNG, and printTexts walks the visible view tree. With w360dp-h640dp-mdpi the density is
 * 1, so each image is 360 by 640 pixels.
 */
package brinomex.audiocutter.ringtonecutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.intro.IntroActivity;

/**
 * Starts the app as a phone would on its first launch: the host grants storage and registers the
 * media store, the launcher starts MainActivity, which opens the intro; Skip on the intro leads to
 * the home grid. Each screen is saved as a PNG under target/ and its texts are printed.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.host();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during launch, so any Activity started by it is queued before the
        // next started Intent is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Without an intro start, the first MainActivity is already the home screen and is shown
        // as it is.
        if (next != null && next.getComponent().getClassName().equals(IntroActivity.class.getName())) {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
            show(intro, "start-1-intro");
            intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
            ShadowLooper.idleMainLooper();
            // Skip's effect shows only as the Intent the intro starts; a new MainActivity built
            // from it gives the screen that follows the intro.
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
        }
        show(main, "start-2-home");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " -> " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with its whole subtree, so texts of views not on screen
        // are left out; empty texts are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
