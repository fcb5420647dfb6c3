/*
 * Walks the app's start-up path under Robolectric: it builds the activity named by the launch
 * intent, lets it settle, records it, then follows whatever in-app activity that screen started,
 * for at most ten screens. For each screen, show prints the visible texts and writes a PNG
 * numbered in order. A newly showing dialog gets a second shot, drawn dimmed over its screen.
 * Every printed line is also buffered and written to screens.txt once the walk ends.
 */
package com.norvidor.ble.fastcon.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the host does (README's start command): the application from the manifest,
 * the launcher activity, then each activity the app starts. Every screen (and dialog) reached has
 * its visible texts printed and a PNG saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class StartApp {

    /**
     * Output folder, overridable with the screens.dir system property.
     */
    private final File mDir = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * Shot counter; pre-incremented, so file names start at 01.
     */
    private int mShot;
    private final StringBuilder mLog = new StringBuilder();

    @Test
    public void start() throws Exception {
        mDir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Dialog> seen = new ArrayList<>();
        // Stops when no in-app activity was started or after ten screens, so a chain of redirects
        // still ends.
        for (int i = 0; intent != null && i < 10; i++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can still return an earlier screen's dialog, so each dialog instance
            // is shot only once.
            if (dialog != null && dialog.isShowing() && !seen.contains(dialog)) {
                seen.add(dialog);
                show(activity.getClass().getSimpleName() + "_dialog", activity.getWindow().getDecorView(),
                        dialog.getWindow().getDecorView());
            }
            intent = nextActivity(app);
        }
        try (FileOutputStream out = new FileOutputStream(new File(mDir, "screens.txt"))) {
            out.write(mLog.toString().getBytes("UTF-8"));
        }
    }

    /** Printed, and kept for target/screens/screens.txt. */
    private void print(String line) {
        System.out.println(line);
        mLog.append(line).append('\n');
    }

    /** The next started intent that names an activity of this app, or null. */
    private Intent nextActivity(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component, such as implicit ones, are logged and skipped rather
            // than built.
            if (next.getComponent() != null) {
                return next;
            }
            print("(started outside the app: " + next + ")");
        }
        return null;
    }

    /** Lets the app's start-up thread and posted work finish. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idle plus a 50 ms real sleep give background threads about a second to
        // post back to the main looper; the last idle runs what they posted during the final
        // sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String name, View screen, View dialog) throws Exception {
        print("== " + name);
        // With a dialog, only its texts are printed, not those of the screen behind it.
        printTexts(dialog != null ? dialog : screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Translucent black over the screen, standing in for the dim behind a dialog.
            canvas.drawColor(0x99000000);
            // A dialog view that has not been laid out is first measured to fit within the screen.
            if (dialog.getWidth() == 0) {
                dialog.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
                dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
            }
            // Centres the dialog: 300 x 200 on a 360 x 760 screen is drawn from 30, 280.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File file = new File(mDir, String.format("%02d_%s.png", ++mShot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("-> " + file.getPath());
    }

    private void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            print("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
