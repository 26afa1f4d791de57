/*
 * Builds RadioMain through Robolectric's full start-up at a fixed screen size and prints one line
 * per station row. Each line holds a star mark, the name and the play button's text. It then
 * renders the window into a bitmap and writes it to target/screen.png, reusing RadioMainTest's row
 * helpers.
 */
package com.brasavan.radio.kazakhstan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TableRow;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts RadioMain as Android would, prints the rows on its screen and saves the screen as
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // setup runs create, start, resume and visible, so the window is attached and laid out
        // before the decor view is measured below.
        RadioMain activity = Robolectric.buildActivity(RadioMain.class).setup().get();

        for (TableRow row : RadioMainTest.rows(activity)) {
            // A row counts as a favourite only when its star background came from stern_blue40;
            // any other drawable prints "-".
            String star = RadioMainTest.drawable(RadioMainTest.star(row)) == R.drawable.stern_blue40 ? "*" : "-";
            System.out.println(star + " " + RadioMainTest.name(row) + " [" + RadioMainTest.play(row).getText() + "]");
        }

        View screen = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; without layout both are 0 and createBitmap
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder makes the
        // stream fail with FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }
}
