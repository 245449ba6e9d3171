/*
 * Builds a preference screen for one app widget, stored in that widget's own SharedPreferences
 * file, and asks the updater service to redraw the widget whenever the screen pauses.
 * IntentBuilder makes the intent and PendingIntent that open the screen for a widget id. onCreate
 * reads that id and reports it back as RESULT_OK. It then points the PreferenceManager at the
 * widget's file and adds one preference per AppWidgetsSettings key, each with that key's default.
 * Without a valid id the screen closes at once and builds nothing.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.activities;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;

import java.util.List;

/**
 * Edits the settings of the app widget given in {@link AppWidgetManager#EXTRA_APPWIDGET_ID}, in
 * that widget's own store, and redraws the widget when the screen closes.
 */
public class ActivityAppWidgetSettings extends PreferenceActivity {

    public static class IntentBuilder {

        private final Context mContext;
        private final Intent mIntent;

        private IntentBuilder(@NonNull Context context, int appWidgetId) {
            mContext = context;
            // PendingIntents are matched by Intent.filterEquals, which ignores extras but compares
            // data. With the URI as data, widgets 3 and 4 get two PendingIntents rather than
            // sharing one that carries a single id.
            mIntent = new Intent(context, ActivityAppWidgetSettings.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The intent's own URI as its data makes each widget's intent differ.
            mIntent.setData(Uri.parse(mIntent.toUri(Intent.URI_INTENT_SCHEME)));
        }

        @NonNull
        public static IntentBuilder newAppWidgetUpdater(@NonNull Context context, int appWidgetId) {
            return new IntentBuilder(context, appWidgetId);
        }

        @NonNull
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return PendingIntent.getActivity(mContext, requestCode, mIntent, flags);
        }
    }

    /**
     * Read once in onCreate; onPause redraws only this widget.
     */
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // A missing extra gives INVALID_APPWIDGET_ID, and the screen finishes before any result or
        // preference is set.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // Set before any preference exists, so leaving the screen by back or finish always reports
        // RESULT_OK with the id. A host that gets RESULT_CANCELED from a configure activity drops
        // the new widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));

        // Must come before the preferences are created and added, because each one reads and
        // writes the manager's current file. Widget 7 thus uses the file named by
        // getSharedPreferencesName(7) and no other widget's file.
        getPreferenceManager().setSharedPreferencesName(
                AppWidgetsSettings.getSharedPreferencesName(mAppWidgetId));
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        // Names and values are matched by index, so each pair of arrays needs the same length.
        // Every colour value must be readable by Color.parseColor and every ratio by
        // Float.parseFloat, since AppWidgetsSettings parses them when drawing.
        final String[] colorNames = getResources().getStringArray(R.array.mbw_31f102d8__color_names);
        final String[] colors = getResources().getStringArray(R.array.mbw_31f102d8__color_values);
        final String[] ratios = getResources().getStringArray(R.array.mbw_31f102d8__ratios);
        addListPreference(screen, AppWidgetsSettings.KEY_BACKGROUND_COLOR_LOW,
                R.string.mbw_31f102d8__background_color_low, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_BACKGROUND_COLOR_FULL,
                R.string.mbw_31f102d8__background_color_full, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_BORDER_COLOR_LOW,
                R.string.mbw_31f102d8__border_color_low, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_BORDER_COLOR_FULL,
                R.string.mbw_31f102d8__border_color_full, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_PROGRESS_COLOR_LOW,
                R.string.mbw_31f102d8__progress_color_low, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_PROGRESS_COLOR_FULL,
                R.string.mbw_31f102d8__progress_color_full, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_TEXT_COLOR_LOW,
                R.string.mbw_31f102d8__text_color_low, colorNames, colors);
        addListPreference(screen, AppWidgetsSettings.KEY_TEXT_COLOR_FULL,
                R.string.mbw_31f102d8__text_color_full, colorNames, colors);
        // Ratios serve as both entries and values, so the list shows the stored number itself.
        addListPreference(screen, AppWidgetsSettings.KEY_BORDER_SIZE_RATIO,
                R.string.mbw_31f102d8__border_size_ratio, ratios, ratios);
        addListPreference(screen, AppWidgetsSettings.KEY_PROGRESS_SIZE_RATIO,
                R.string.mbw_31f102d8__progress_size_ratio, ratios, ratios);
        addListPreference(screen, AppWidgetsSettings.KEY_TEXT_SIZE_RATIO,
                R.string.mbw_31f102d8__text_size_ratio, ratios, ratios);

        // The app shortcut: none, or one of the activities that the launcher lists.
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // One slot more than the launcher apps: with three apps the arrays hold four items, the
        // first being the none entry.
        final String[] appNames = new String[apps.size() + 1];
        final String[] appShortcuts = new String[apps.size() + 1];
        appNames[0] = getString(R.string.mbw_31f102d8__none);
        // An empty value matches the default of KEY_APP_SHORTCUT, which
        // AppWidgetsSettings.getAppShortcut turns into null.
        appShortcuts[0] = "";
        for (int i = 0; i < apps.size(); i++) {
            appNames[i + 1] = apps.get(i).loadLabel(pm).toString();
            // Stored flattened because getAppShortcut unflattens it back.
            appShortcuts[i + 1] = new ComponentName(apps.get(i).activityInfo.packageName,
                    apps.get(i).activityInfo.name).flattenToString();
        }
        addListPreference(screen, AppWidgetsSettings.KEY_APP_SHORTCUT,
                R.string.mbw_31f102d8__app_shortcut, appNames, appShortcuts);

        final CheckBoxPreference buttonSettings = new CheckBoxPreference(this);
        buttonSettings.setKey(AppWidgetsSettings.KEY_BUTTON_SETTINGS_SHOWN);
        buttonSettings.setTitle(R.string.mbw_31f102d8__button_settings_shown);
        // The default comes from the same table the readers use, so an untouched box and
        // isButtonSettingsShown agree.
        buttonSettings.setDefaultValue(
                AppWidgetsSettings.getDefaultValue(AppWidgetsSettings.KEY_BUTTON_SETTINGS_SHOWN));
        screen.addPreference(buttonSettings);
    }

    private void addListPreference(PreferenceScreen screen, String key, int title,
                                   String[] entries, String[] entryValues) {
        final ListPreference preference = new ListPreference(this);
        preference.setKey(key);
        preference.setTitle(title);
        preference.setDialogTitle(title);
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        // A preference with no stored value takes this default, the same value the
        // AppWidgetsSettings getters fall back to.
        preference.setDefaultValue(AppWidgetsSettings.getDefaultValue(key));
        // ListPreference fills %s with the current entry's name, so the summary shows the choice.
        preference.setSummary("%s");
        screen.addPreference(preference);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, not only when the screen finishes, so the widget is also redrawn
        // when another activity covers this one.
        super.onPause();
        // Redraws the widget with its new settings.
        MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(this)
                .setAppWidgetIds(mAppWidgetId).start();
    }
}
