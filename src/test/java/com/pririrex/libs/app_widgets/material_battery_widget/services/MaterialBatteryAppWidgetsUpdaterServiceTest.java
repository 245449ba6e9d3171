/*
 * Drives MaterialBatteryAppWidgetsUpdaterService through WidgetHost. Widgets of the first provider
 * are bound and updated at a set battery level, and their bitmaps, views and click intents are
 * checked. Colour checks sample one pixel on the arc at a given angle, so they rely on the arc
 * starting at 12 o'clock and running clockwise. Tests start from the level 50 set in setUp and
 * change it before updating where it matters.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.WidgetHost;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;

import haibison.android.wake_lock_service.WakeLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The circle widget (style 0) and what every widget shares: size, taps, settings button, service life. */
@RunWith(RobolectricTestRunner.class)
public class MaterialBatteryAppWidgetsUpdaterServiceTest {

    private WidgetHost host;
    private AppWidgetProviderInfo circle;

    @Before
    public void setUp() throws Exception {
        host = new WidgetHost();
        // The first receiver in the manifest is taken to be the circle provider, style 0.
        circle = host.providers().get(0);
        host.setBatteryLevel(50);
    }

    /** The pixel at radius r from the centre of a 110 px image, that many degrees clockwise from 12 o'clock. */
    public static int ringPixel(Bitmap image, double degrees, double r) {
        // x = c + r·sin and y = c − r·cos put 0 degrees at the top and 90 to the right, since
        // bitmap y grows downward. With r 35.75 and 90 degrees the point is (90.75, 55), truncated
        // to (90, 55).
        final double c = 55;
        return image.getPixel((int) (c + r * Math.sin(Math.toRadians(degrees))),
                (int) (c - r * Math.cos(Math.toRadians(degrees))));
    }

    @Test
    public void circleArcEndsAtTheLevelInAColourBetweenLowAndFull() throws Exception {
        final int appWidgetId = host.bind(circle);
        host.setBatteryLevel(25);
        host.update(circle.provider, appWidgetId);
        Bitmap image = host.image(appWidgetId);
        assertEquals(110, image.getWidth());
        // Red at 0 %, green at 100 %: at 25 % a quarter of the way.
        assertEquals(0xFFCA5E3C, ringPixel(image, 80, 35.75));
        // At 25 % the arc ends at 90 degrees, so 100 degrees shows the track, whose expected value
        // equals the default border colour.
        assertEquals(0xFF9E9E9E, ringPixel(image, 100, 35.75));
        // The circle is drawn into the image view, and the progress bar view is hidden.
        assertEquals(View.GONE, host.view(appWidgetId, R.id.mbw_31f102d8__progress_bar).getVisibility());
        assertEquals(View.VISIBLE, host.view(appWidgetId, R.id.mbw_31f102d8__image).getVisibility());

        host.setBatteryLevel(75);
        host.update(circle.provider, appWidgetId);
        image = host.image(appWidgetId);
        // At 75 % the same mix gives 244 − 126 = 118, 0x76; 67 + 81 = 148, 0x94; and 54 + 19.5 =
        // 73.5, kept as 0x49. The arc ends at 270 degrees, so 260 is on it and 280 is not.
        assertEquals(0xFF769449, ringPixel(image, 260, 35.75));
        assertEquals(0xFF9E9E9E, ringPixel(image, 280, 35.75));
    }

    @Test
    public void nothingToDrawStillSendsThePostPendingIntents() throws Exception {
        final int bound = host.bind(circle);
        // Four requests that draw nothing: no ids, an empty array, the invalid id and an id never
        // bound.
        final List<MaterialBatteryAppWidgetsUpdaterService.IntentBuilder> builders = new ArrayList<>();
        builders.add(MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(host.app));
        builders.add(MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(host.app)
                .setAppWidgetIds(new int[0]));
        builders.add(MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(host.app)
                .setAppWidgetIds(AppWidgetManager.INVALID_APPWIDGET_ID));
        builders.add(MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(host.app)
                .setAppWidgetIds(bound + 100));
        for (int i = 0; i < builders.size(); i++) {
            // Each builder gets its own broadcast, distinct by request code i and action done i,
            // so one missing send fails its own check.
            builders.get(i).getIntent().putExtra(WakeLockService.EXTRA_POST_PENDING_INTENTS,
                    new PendingIntent[]{PendingIntent.getBroadcast(host.app, i, new Intent("done" + i), 0)});
            builders.get(i).start();
        }
        host.runServices();

        final List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) sent.add(intent.getAction());
        for (int i = 0; i < builders.size(); i++) assertTrue(sent.contains("done" + i));
        // The bound widget is in none of the requests, so it never receives views.
        assertNull(shadowOf(host.manager).getViewFor(bound));
    }

    @Test
    public void sizeComesFromTheOptionsOrFallsBackToTwoCells() throws Exception {
        final Bundle large = new Bundle();
        large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
        final Bundle small = new Bundle();
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 30);
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 30);
        final int a = host.bind(circle, large), b = host.bind(circle, small), c = host.bind(circle, null);
        host.update(circle.provider, a, b, c);
        // The test expects a height of 150 to be used as given, while both 30 and no options give
        // 110.
        assertEquals(150, host.image(a).getHeight());
        assertEquals(110, host.image(b).getHeight());
        assertEquals(110, host.image(c).getHeight());
    }

    @Test
    public void rootTapOpensTheSettingsOrLaunchesTheAppShortcut() throws Exception {
        final int a = host.bind(circle), b = host.bind(circle);
        host.update(circle.provider, a, b);
        // Each widget's root must open the settings screen with its own id, so the two click
        // intents can't be merged into one.
        for (int appWidgetId : new int[]{a, b}) {
            host.view(appWidgetId, R.id.mbw_31f102d8__root).performClick();
            final Intent settings = shadowOf(host.app).getNextStartedActivity();
            assertEquals(ActivityAppWidgetSettings.class.getName(), settings.getComponent().getClassName());
            assertEquals(appWidgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }

        // Written straight to a's file, the way the settings screen stores it; b keeps no
        // shortcut.
        AppWidgetsSettings.getSharedPreferences(host.app, a).edit()
                .putString(AppWidgetsSettings.KEY_APP_SHORTCUT, "com.example.clock/.Main").commit();
        host.update(circle.provider, a);
        host.view(a, R.id.mbw_31f102d8__root).performClick();
        // The tap with a shortcut goes through the service, so its intents are run before the
        // launch is looked for.
        host.runServices();
        final Intent launch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.clock", "com.example.clock.Main"), launch.getComponent());
        // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a service, not from an
        // activity.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Without a shortcut in the intent: the system date settings.
        host.app.startService(MaterialBatteryAppWidgetsUpdaterService.IntentBuilder
                .newIntentToLaunchAppShortcut(host.app, a, null));
        host.runServices();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // A launch that fails is logged, and the service goes on.
        shadowOf(host.app).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an activity
        // that nothing resolves, and the example package is not installed.
        host.view(a, R.id.mbw_31f102d8__root).performClick();
        final Service service = host.runServices();
        assertNull(shadowOf(host.app).getNextStartedActivity());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MaterialBatteryAppWidgetsUpdaterService.class.getName()))
            logged |= item.type == Log.ERROR;
        assertTrue(logged);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void settingsButtonIsShownOrHiddenBySetting() throws Exception {
        final int appWidgetId = host.bind(circle);
        host.update(circle.provider, appWidgetId);
        final ImageView button = (ImageView) host.view(appWidgetId, R.id.mbw_31f102d8__image_settings);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(85, button.getImageAlpha());
        button.performClick();
        final Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, settings.getAction());
        assertEquals(ActivityAppWidgetSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(appWidgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Writing false to the widget's own file hides the button on the next update.
        AppWidgetsSettings.getSharedPreferences(host.app, appWidgetId).edit()
                .putBoolean(AppWidgetsSettings.KEY_BUTTON_SETTINGS_SHOWN, false).commit();
        host.update(circle.provider, appWidgetId);
        assertEquals(View.GONE, host.view(appWidgetId, R.id.mbw_31f102d8__image_settings).getVisibility());
    }

    @Test
    public void serviceWorksOffTheMainThreadLeavesOtherIntentsToItsBaseAndStopsItselfWhenIdle() throws Exception {
        final int appWidgetId = host.bind(circle);
        host.update(circle.provider, appWidgetId);
        final Service service = host.runServices();
        assertNotEquals(null, host.image(appWidgetId));
        // updateThread is recorded in the parcelling shadow, so this shows updateAppWidget ran off
        // the main thread.
        assertNotEquals(getMainLooper().getThread(), WidgetHost.ParcellingAppWidgetManager.updateThread);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Called directly with new start ids 10 and 11: a null intent and an unknown action both
        // return START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 10));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("other"), 0, 11));
        // Advancing the main looper's clock by DELAY_TO_STOP_SELF lets the delayed stop run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(WakeLockService.DELAY_TO_STOP_SELF));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
