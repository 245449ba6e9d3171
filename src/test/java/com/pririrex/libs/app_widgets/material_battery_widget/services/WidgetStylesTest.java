/*
 * Renders each widget style through a WidgetHost under Robolectric and checks pixel colours in the
 * resulting bitmap against where the battery level should put the fill edge. The draw method binds
 * the provider registered for a style, sets the level, runs an update and returns the drawn
 * bitmap. Each test then samples fixed pixels on either side of the expected edge, at both a low
 * and a high level.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;

import com.pririrex.libs.app_widgets.material_battery_widget.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Styles 1 to 5, each drawn by its own provider at 20 % and 80 %, on a widget of 110 px. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStylesTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with a fresh host;
     * calls to draw within one test share it.
     */
    private final WidgetHost host = new WidgetHost();

    private Bitmap draw(int style, int level) throws Exception {
        final AppWidgetProviderInfo info = host.providers().get(style);
        final int appWidgetId = host.bind(info);
        // The level must be set before the update, because the update is what draws it.
        host.setBatteryLevel(level);
        host.update(info.provider, appWidgetId);
        return host.image(appWidgetId);
    }

    /** The fill at x reaches edge: the same colour as the fill at bottom just below it, not above. */
    private static void assertFilledTo(Bitmap image, int x, int bottom, double edge) {
        // The cast truncates and the ±3 rows keep both samples clear of the edge row. For example,
        // 84.7 becomes 84, so rows 87 and 81 are compared.
        assertEquals(image.getPixel(x, bottom), image.getPixel(x, (int) edge + 3));
        assertNotEquals(image.getPixel(x, bottom), image.getPixel(x, (int) edge - 3));
    }

    @Test
    public void style1FillsTheWholeHeightWithTheLevel() throws Exception {
        final Bitmap low = draw(1, 20);
        assertEquals(38, low.getWidth());
        // At 20 % the edge is 110 - 22 = 88, so at x = 9 row 91 must match row 108 and row 85 must
        // differ.
        assertFilledTo(low, 9, 108, 110 - 110 * 0.2);
        assertFilledTo(draw(1, 80), 9, 108, 110 - 110 * 0.8);
    }

    @Test
    public void style2MarksTheLevelWithABandInTheBorder() throws Exception {
        for (int level : new int[]{20, 80}) {
            final Bitmap image = draw(2, level);
            // At 20 % this gives 110 - 5.5 - 18.48 = 85.02, so row 85; at 80 % it gives 30.58, so
            // row 30.
            final int band = (int) (110 - 5.5 - 92.4 * level / 100);
            assertEquals(0xFF9E9E9E, image.getPixel(19, band));
            // Pixels six rows either side of the band are fully transparent (0), so the band is
            // thinner than twelve rows.
            assertEquals(0, image.getPixel(19, band - 6));
            assertEquals(0, image.getPixel(19, band + 6));
        }
    }

    @Test
    public void style3FillsInsideTheBorderAndPadding() throws Exception {
        final Bitmap low = draw(3, 20);
        assertEquals(42, low.getWidth());
        // At 20 % the edge is 102.3 - 17.6 = 84.7, so row 84, and rows 87 and 81 at x = 10 are
        // compared against row 99.
        assertFilledTo(low, 10, 99, 102.3 - 88 * 0.2);
        assertFilledTo(draw(3, 80), 10, 99, 102.3 - 88 * 0.8);
    }

    @Test
    public void style4ShowsASliceOfTheProgressImage() throws Exception {
        Bitmap image = draw(4, 25);
        // The sample at 75 is inside the progress colour at 25 % and the one at 105 is outside it.
        // At 75 % the same holds for 255 and 285.
        assertEquals(0xFF4CAF50, MaterialBatteryAppWidgetsUpdaterServiceTest.ringPixel(image, 75, 44.7));
        assertNotEquals(0xFF4CAF50, MaterialBatteryAppWidgetsUpdaterServiceTest.ringPixel(image, 105, 44.7));
        image = draw(4, 75);
        assertEquals(0xFF4CAF50, MaterialBatteryAppWidgetsUpdaterServiceTest.ringPixel(image, 255, 44.7));
        assertNotEquals(0xFF4CAF50, MaterialBatteryAppWidgetsUpdaterServiceTest.ringPixel(image, 285, 44.7));
    }

    @Test
    public void style5ShowsTheProgressImageFromTheBottomUp() throws Exception {
        Bitmap image = draw(5, 20);
        // The samples are six rows apart across the edge. At 20 % row 91 is filled and row 85
        // shows the other colour; at 80 % the same holds for rows 25 and 19.
        assertEquals(0xFF4CAF50, image.getPixel(55, 91));
        assertEquals(0xFF37474F, image.getPixel(55, 85));
        image = draw(5, 80);
        assertEquals(0xFF4CAF50, image.getPixel(55, 25));
        assertEquals(0xFF37474F, image.getPixel(55, 19));
    }
}
