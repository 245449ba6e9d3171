/*
 * Reads and writes each widget's settings in a SharedPreferences file of its own, named from the
 * widget id, with one shared table of defaults. The settings screen stores strings chosen from its
 * lists. The getters read them back with the same defaults and parse colours with
 * Color.parseColor, ratios with Float.parseFloat and the shortcut with
 * ComponentName.unflattenFromString. Every getter opens the file by name on each call, so callers
 * hold no state.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of each app widget, kept in one SharedPreferences file per widget id. Colours and ratios
 * are stored as strings, the app shortcut as a flattened ComponentName ("" for none).
 */
public final class AppWidgetsSettings {

    public static final String KEY_BACKGROUND_COLOR_LOW = "background_color_low";
    public static final String KEY_BACKGROUND_COLOR_FULL = "background_color_full";
    public static final String KEY_BORDER_COLOR_LOW = "border_color_low";
    public static final String KEY_BORDER_COLOR_FULL = "border_color_full";
    public static final String KEY_PROGRESS_COLOR_LOW = "progress_color_low";
    public static final String KEY_PROGRESS_COLOR_FULL = "progress_color_full";
    public static final String KEY_TEXT_COLOR_LOW = "text_color_low";
    public static final String KEY_TEXT_COLOR_FULL = "text_color_full";
    public static final String KEY_BORDER_SIZE_RATIO = "border_size_ratio";
    public static final String KEY_PROGRESS_SIZE_RATIO = "progress_size_ratio";
    public static final String KEY_TEXT_SIZE_RATIO = "text_size_ratio";
    public static final String KEY_APP_SHORTCUT = "app_shortcut";
    public static final String KEY_BUTTON_SETTINGS_SHOWN = "button_settings_shown";

    /**
     * Values are Strings except the Boolean for KEY_BUTTON_SETTINGS_SHOWN. The private getters
     * cast them to those types, so a default of another type would throw ClassCastException.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(KEY_BACKGROUND_COLOR_LOW, "#FF424242");
        DEFAULTS.put(KEY_BACKGROUND_COLOR_FULL, "#FF424242");
        DEFAULTS.put(KEY_BORDER_COLOR_LOW, "#FF9E9E9E");
        DEFAULTS.put(KEY_BORDER_COLOR_FULL, "#FF9E9E9E");
        DEFAULTS.put(KEY_PROGRESS_COLOR_LOW, "#FFF44336");
        DEFAULTS.put(KEY_PROGRESS_COLOR_FULL, "#FF4CAF50");
        DEFAULTS.put(KEY_TEXT_COLOR_LOW, "#FFFFFFFF");
        DEFAULTS.put(KEY_TEXT_COLOR_FULL, "#FFFFFFFF");
        DEFAULTS.put(KEY_BORDER_SIZE_RATIO, "0.05");
        DEFAULTS.put(KEY_PROGRESS_SIZE_RATIO, "0.25");
        DEFAULTS.put(KEY_TEXT_SIZE_RATIO, "0.2");
        DEFAULTS.put(KEY_APP_SHORTCUT, "");
        DEFAULTS.put(KEY_BUTTON_SETTINGS_SHOWN, true);
    }

    private AppWidgetsSettings() {
    }

    /**
     * The default value of a key: a String, or a Boolean for the settings button.
     */
    public static Object getDefaultValue(@NonNull String key) {
        // An unknown key gives null.
        return DEFAULTS.get(key);
    }

    /**
     * Name of the SharedPreferences file of one app widget.
     */
    @NonNull
    public static String getSharedPreferencesName(int appWidgetId) {
        // For widget 7 the name is this class's full name followed by ".7". The settings screen
        // calls the same method, so both sides open the same file.
        return AppWidgetsSettings.class.getName() + '.' + appWidgetId;
    }

    @NonNull
    public static SharedPreferences getSharedPreferences(@NonNull Context context, int appWidgetId) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(getSharedPreferencesName(appWidgetId), Context.MODE_PRIVATE);
    }

    private static String getString(Context context, int appWidgetId, String key) {
        // The table's default is used only when the key was never written; a stored malformed
        // string is returned as it is.
        return getSharedPreferences(context, appWidgetId).getString(key, (String) DEFAULTS.get(key));
    }

    private static int getColor(Context context, int appWidgetId, String key) {
        // A string Color.parseColor can't read throws here rather than falling back to the
        // default.
        return Color.parseColor(getString(context, appWidgetId, key));
    }

    private static float getRatio(Context context, int appWidgetId, String key) {
        // "0.05", the border default, gives 0.05f; Float.parseFloat throws NumberFormatException
        // on text it can't read.
        return Float.parseFloat(getString(context, appWidgetId, key));
    }

    public static int getBackgroundColorLow(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_BACKGROUND_COLOR_LOW);
    }

    public static int getBackgroundColorFull(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_BACKGROUND_COLOR_FULL);
    }

    public static int getBorderColorLow(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_BORDER_COLOR_LOW);
    }

    public static int getBorderColorFull(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_BORDER_COLOR_FULL);
    }

    public static int getProgressColorLow(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_PROGRESS_COLOR_LOW);
    }

    public static int getProgressColorFull(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_PROGRESS_COLOR_FULL);
    }

    public static int getTextColorLow(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_TEXT_COLOR_LOW);
    }

    public static int getTextColorFull(@NonNull Context context, int appWidgetId) {
        return getColor(context, appWidgetId, KEY_TEXT_COLOR_FULL);
    }

    public static float getBorderSizeRatio(@NonNull Context context, int appWidgetId) {
        return getRatio(context, appWidgetId, KEY_BORDER_SIZE_RATIO);
    }

    public static float getProgressSizeRatio(@NonNull Context context, int appWidgetId) {
        return getRatio(context, appWidgetId, KEY_PROGRESS_SIZE_RATIO);
    }

    public static float getTextSizeRatio(@NonNull Context context, int appWidgetId) {
        return getRatio(context, appWidgetId, KEY_TEXT_SIZE_RATIO);
    }

    @Nullable
    public static ComponentName getAppShortcut(@NonNull Context context, int appWidgetId) {
        // "" is both the none choice and the default, so a widget never given a shortcut gets
        // null.
        final String appShortcut = getString(context, appWidgetId, KEY_APP_SHORTCUT);
        // "com.example.clock/.Main" unflattens to package com.example.clock and class
        // com.example.clock.Main; a string without a slash also gives null.
        return TextUtils.isEmpty(appShortcut) ? null : ComponentName.unflattenFromString(appShortcut);
    }

    public static boolean isButtonSettingsShown(@NonNull Context context, int appWidgetId) {
        // Read with getBoolean because the check box stores this one setting as a Boolean; the
        // default is true.
        return getSharedPreferences(context, appWidgetId)
                .getBoolean(KEY_BUTTON_SETTINGS_SHOWN, (Boolean) DEFAULTS.get(KEY_BUTTON_SETTINGS_SHOWN));
    }
}
