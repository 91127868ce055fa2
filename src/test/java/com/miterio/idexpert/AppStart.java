/*
 * Runs the app's start-up in Robolectric as a single test. launch follows the chain of activities
 * that each screen starts. collectTexts walks a screen's view tree for visible text. start prints
 * each screen's texts and renders the last screen into a PNG. Native graphics mode makes the final
 * draw produce real pixels in the bitmap.
 */
package com.miterio.idexpert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host: Robolectric opens the manifest's launcher activity as a phone
 * would, lets its delays run, follows every screen it opens, prints what each shows and writes
 * a PNG of the last one to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Opens the launcher and each screen that the one before starts; returns them in order. */
    public static List<Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher activity; the loop then never runs and
        // the list comes back empty.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        List<Activity> screens = new ArrayList<>();
        while (intent != null) {
            try {
                // The intent must be explicit, because getComponent is read without a null check,
                // and the named class must extend Activity or asSubclass throws.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Advances the main looper's clock by two seconds, so delayed posts such as a
                // timed move to the next screen run before the started intent is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                screens.add(activity);
                // This is null once a screen starts nothing, which ends the chain.
                intent = shadowOf(activity).getNextStartedActivity();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return screens;
    }

    static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void start() throws Exception {
        Activity last = null;
        for (Activity screen : launch()) {
            List<String> texts = new ArrayList<>();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println(screen.getClass().getSimpleName() + ": " + texts);
            // Ends as the last screen opened, which is the only one rendered below.
            last = screen;
        }
        View root = last.getWindow().getDecorView();
        // Measures and lays out at a fixed 480 by 800 pixels, so the drawing has a size whatever
        // the emulated display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen written to target/start.png");
    }
}
