/*
 * Checks that the settings screen edits only the widget it was opened for, redraws it when closed
 * and returns its id, and that it closes itself when started without an id.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.preference.ListPreference;

import com.pririrex.libs.app_widgets.material_battery_widget.WidgetHost;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterServiceTest;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppWidgetSettingsTest {

    private static final String BLUE = "#FF2196F3";

    @Test
    public void changeIsKeptForThatWidgetAloneAndRedrawsIt() throws Exception {
        final WidgetHost host = new WidgetHost();
        final AppWidgetProviderInfo circle = host.providers().get(0);
        host.setBatteryLevel(25);
        final int a = host.bind(circle), b = host.bind(circle);
        host.update(circle.provider, a, b);

        // The screen is started with the intent that the updater service's builder makes for
        // widget a.
        final ActivityController<ActivityAppWidgetSettings> controller = Robolectric.buildActivity(
                ActivityAppWidgetSettings.class,
                MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newIntentToUpdateAppWidget(host.app, a))
                .setup();
        final ActivityAppWidgetSettings activity = controller.get();
        // Before any change, widget a holds the shared default for the low progress colour.
        assertEquals("#FFF44336", ((ListPreference) activity.findPreference(
                AppWidgetsSettings.KEY_PROGRESS_COLOR_LOW)).getValue());
        ((ListPreference) activity.findPreference(AppWidgetsSettings.KEY_PROGRESS_COLOR_LOW)).setValue(BLUE);
        ((ListPreference) activity.findPreference(AppWidgetsSettings.KEY_PROGRESS_COLOR_FULL)).setValue(BLUE);
        // Low and full are both blue, so at any level the mixed arc colour is blue itself.
        // Finishing and pausing start the redraw, and runServices runs it.
        activity.finish();
        controller.pause().stop().destroy();
        host.runServices();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(a, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The pixel at 80 degrees lies on the arc, which ends at 90 degrees for 25 %: widget a is
        // blue, while widget b still shows the default mix.
        assertEquals(0xFF2196F3, MaterialBatteryAppWidgetsUpdaterServiceTest.ringPixel(host.image(a), 80, 35.75));
        assertEquals(0xFFCA5E3C, MaterialBatteryAppWidgetsUpdaterServiceTest.ringPixel(host.image(b), 80, 35.75));
        // b's file was never written, so it reads the default.
        assertEquals(0xFFF44336, AppWidgetsSettings.getProgressColorLow(host.app, b));
    }

    @Test
    public void missingAppWidgetIdClosesTheScreen() {
        // An empty intent has no widget id, so onCreate finishes before building the screen.
        final Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class, new Intent())
                .create().get();
        assertTrue(activity.isFinishing());
    }
}
