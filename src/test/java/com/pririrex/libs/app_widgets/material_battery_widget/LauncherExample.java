/*
 * Each provider is bound at its minimum size and updated, and the widget's image is read back from
 * its ImageView before being saved.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a launcher would: one widget of each provider, drawn at the battery level of
 * -Dlevel (percent), each written to target/widgets/. Kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void drawEveryWidget() throws Exception {
        final WidgetHost host = new WidgetHost();
        // Integer.getInteger reads a system property, so -Dlevel=20 draws at 20 % and no property
        // draws at 57 %.
        host.setBatteryLevel(Integer.getInteger("level", 57));
        final File dir = new File("target/widgets");
        dir.mkdirs();
        for (AppWidgetProviderInfo info : host.providers()) {
            final int appWidgetId = host.bind(info);
            host.update(info.provider, appWidgetId);
            final Bitmap image = host.image(appWidgetId);
            // Takes the text after the last dot of the binary name, so a nested provider gives
            // MaterialBatteryAppWidgetProvider$Style1.png.
            final File png = new File(dir, info.provider.getClassName()
                    .substring(info.provider.getClassName().lastIndexOf('.') + 1) + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // Quality 100 is ignored for PNG, which is lossless.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(info.provider.getShortClassName() + ": " + image.getWidth() + " x "
                    + image.getHeight() + " px -> " + png);
        }
    }
}
