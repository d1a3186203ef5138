/*
 * The start: Robolectric is this app's host. Builds and shows the real MainActivity, hands the
 * CSV named by -Dcsv to the app's own file-picker request, presses the buttons listed in -Dpress
 * (labels as shown, comma-separated), then prints the info and HUD lines and saves the whole
 * window as target/drone3d.png. Run: mvn -q test -Dtest=Start -Dcsv=example/flight.csv
 */
package com.zz.drone3d;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Start {
    @Test
    public void run() throws Exception {
        Ui ui = new Ui();
        String csv = System.getProperty("csv", "");
        if (!csv.isEmpty()) ui.pick(new File(csv).getAbsoluteFile());
        for (String label : System.getProperty("press", "").split(","))
            if (!label.trim().isEmpty()) ui.click(label.trim());
        System.out.println(ui.line(1));
        System.out.println(ui.line(2));
        File png = new File("target/drone3d.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Ui.shot(ui.act.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
