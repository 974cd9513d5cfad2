/*
 * The launcher activity is always built first; a screen named by the property is then built as a
 * second activity from a class in this package. After the device run, the visible texts of the
 * front activity's window are printed depth first, and its decor view is laid out at a fixed
 * 480x800 and drawn into a PNG.
 */
package com.soltevo.moha_lasquale;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device would: the launcher, or the screen named by
 * -Dscreen=AudioNNNNNN. Prints the text on the screen and saves target/screenshot.png.
 * Run: mvn -q test -Dtest=AppRunner [-Dscreen=Audio565704]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = System.getProperty("screen");
        if (screen != null) {
            // The intent carries the component and is passed to the activity; e.g.
            // -Dscreen=Audio565704 gives com.soltevo.moha_lasquale.Audio565704. Class.forName
            // fails on an unknown name, and asSubclass fails on a class that is not an Activity.
            Intent intent = new Intent().setClassName(activity, getClass().getPackage().getName() + "." + screen);
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        }
        device.run(1000);
        System.out.println("[" + activity.getTitle() + "]");
        View root = activity.getWindow().getDecorView();
        print(root);
        // Measured and laid out explicitly at the bitmap's size so the drawing fills exactly the
        // 480x800 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist; try-with-resources
        // closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // isShown also checks every ancestor, so texts inside hidden containers are skipped, as
        // are empty texts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited in index order, so the printed lines follow the view tree from top
        // to bottom.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
