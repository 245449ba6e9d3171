/*
 * Picks the drawing options for a widget from its provider's class name. getInstance finds the
 * name's index in PROVIDERS and stores it as the style. It then changes the few fields that differ
 * from the defaults set in the field declarations. The result is a plain holder of public fields,
 * made fresh on each call.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.providers.MaterialBatteryAppWidgetProvider;

import java.util.Arrays;
import java.util.List;

/**
 * The look of the app widgets of one provider. The style is the index of the provider in
 * {@link #PROVIDERS}: 0 circle, 1 to 3 rectangle batteries, 4 circle and 5 rectangle from drawables.
 */
public class AppWidgetTheme {

    /**
     * The order is the style number, so moving or inserting a provider here changes the look of
     * every widget after it.
     */
    private static final List<String> PROVIDERS = Arrays.asList(
            MaterialBatteryAppWidgetProvider.class.getName(),
            MaterialBatteryAppWidgetProvider.Style1.class.getName(),
            MaterialBatteryAppWidgetProvider.Style2.class.getName(),
            MaterialBatteryAppWidgetProvider.Style3.class.getName(),
            MaterialBatteryAppWidgetProvider.Style4.class.getName(),
            MaterialBatteryAppWidgetProvider.Style5.class.getName());

    /**
     * -1 when the provider is not in PROVIDERS; such a theme keeps every default.
     */
    public int appWidgetStyle;
    public int baseColor = Color.WHITE;
    /** Asset path of the font, or none for Roboto Bold. */
    public String assetFont;
    public int resIcAppWidgetSettings = R.drawable.mbw_31f102d8__ic_app_widget_settings;
    public boolean hasBackground = true;
    public boolean hasBorder = true;
    public boolean hasText = true;
    public boolean supportRangeOfBackgroundColors = true;
    public int backgroundShadowColor = 0x33000000;
    /**
     * Ratios not set below stay 0, so only style 0 pads its background and only style 3 pads
     * border and progress.
     */
    public float backgroundPaddingRatio;
    public float borderAndProgressPaddingRatio;
    public float topCapWidthRatio = 0.4f;
    public float topCapHeightRatio = 0.06f;
    public float textStrokeRatio;
    public float fontDx;
    public float fontDy = 0.35f;
    /** 0: the tops of the number and the percent symbol line up; 1: centred; else one baseline. */
    public int percentSymbolVerticalGravity;
    /**
     * These drawable ids stay 0 except in styles 4 and 5.
     */
    public int customBackgroundDrawableId;
    public int customProgressDrawableId;
    public int customProgressStartDrawableId;
    public int customProgressEndDrawableId;

    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context, @NonNull ComponentName provider) {
        final AppWidgetTheme theme = new AppWidgetTheme();
        // indexOf compares the full binary name, so a nested provider must appear as
        // MaterialBatteryAppWidgetProvider$Style1; any other class falls to the default case.
        theme.appWidgetStyle = PROVIDERS.indexOf(provider.getClassName());
        switch (theme.appWidgetStyle) {
            case 0:
                theme.backgroundPaddingRatio = 0.05f;
                break;
            case 1:
                theme.hasBorder = false;
                theme.textStrokeRatio = 0.08f;
                break;
            case 2:
                theme.hasBackground = false;
                theme.hasText = false;
                break;
            case 3:
                theme.borderAndProgressPaddingRatio = 0.02f;
                break;
            // Style 4 uses the same cap drawable at both ends of the progress.
            case 4:
                theme.customProgressStartDrawableId = R.drawable.mbw_31f102d8__custom_progress_cap;
                theme.customProgressEndDrawableId = R.drawable.mbw_31f102d8__custom_progress_cap;
                theme.customBackgroundDrawableId = R.drawable.mbw_31f102d8__custom_background_circle;
                theme.customProgressDrawableId = R.drawable.mbw_31f102d8__custom_progress_circle;
                break;
            // Style 5 sets no cap drawables, so its start and end ids stay 0, and it draws no
            // text.
            case 5:
                theme.hasText = false;
                theme.customBackgroundDrawableId = R.drawable.mbw_31f102d8__custom_background_rectangle;
                theme.customProgressDrawableId = R.drawable.mbw_31f102d8__custom_progress_rectangle;
                break;
            default:
                break;
        }
        return theme;
    }
}
