/*
 * Receives the system's widget updates for every battery widget style and passes the ids straight
 * to MaterialBatteryAppWidgetsUpdaterService, which does the drawing. The nested styles add no
 * code. They exist only as separate class names, which AppWidgetTheme maps to a style by their
 * position in its list.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;

/**
 * Provider of the circle battery widgets (style 0). Each nested subclass is the provider of one
 * more style; its look is in AppWidgetTheme.
 */
public class MaterialBatteryAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The whole id array goes in one service intent, so each update broadcast starts the
        // service once.
        MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context)
                .setAppWidgetIds(appWidgetIds).start();
    }

    /** Rectangle battery with a background and no border. */
    public static class Style1 extends MaterialBatteryAppWidgetProvider {
    }

    /** Rectangle battery with a border only. */
    public static class Style2 extends MaterialBatteryAppWidgetProvider {
    }

    /** Rectangle battery with a background and a border. */
    public static class Style3 extends MaterialBatteryAppWidgetProvider {
    }

    /** Circle battery from drawables. */
    public static class Style4 extends MaterialBatteryAppWidgetProvider {
    }

    /** Rectangle battery from drawables. */
    public static class Style5 extends MaterialBatteryAppWidgetProvider {
    }
}
