/*
 * Draws battery-level app widgets into bitmaps and pushes them to the home screen through
 * AppWidgetManager; it also opens the app shortcut chosen for a widget when the widget is tapped.
 * Intents made by IntentBuilder reach onStartCommand: the update action hands an AppWidgetsUpdater
 * to executeCommand, and the launch action starts an activity directly. The updater reads the
 * battery level once per run, then for each widget id loads the provider's theme, picks one of
 * four drawing routines by the theme's appWidgetStyle, and wires the click handlers. It also fills
 * in the RemoteViews before sending them. The routines share the updater's battery fraction,
 * theme, Paint and bitmap list, and that list is recycled in a finally block once every widget has
 * been sent.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.utils.CommonRes;

import haibison.android.wake_lock_service.WakeLockService;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands arrive as intents carrying the actions below; any other action, and a null intent, is
 * passed on to WakeLockService.
 */
public class MaterialBatteryAppWidgetsUpdaterService extends WakeLockService {

    public static final String EXTRA_APP_WIDGET_ID = "appWidgetId";
    private static final String CLASSNAME = MaterialBatteryAppWidgetsUpdaterService.class
            .getName();
    /**
     * Actions and extras are prefixed with this class's full name, so these strings can't collide
     * with another component's action or extra keys.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS
            = CLASSNAME + '.' + "UPDATE_APP_WIDGETS";
    /**
     * Holds an int array of widget ids; when it is missing or empty, an update run draws nothing.
     */
    public static final String EXTRA_APP_WIDGET_IDS
            = CLASSNAME + '.' + "APP_WIDGET_IDS";
    /**
     * Sent by the PendingIntent that updateAppWidget puts on a widget's root view when that widget
     * has an app shortcut.
     */
    public static final String ACTION_LAUNCH_APP_SHORTCUT
            = CLASSNAME + '.' + "LAUNCH_APP_SHORTCUT";
    /**
     * Holds a ComponentName; when it is absent the launch branch opens the system date settings.
     */
    public static final String EXTRA_APP_SHORTCUT
            = CLASSNAME + '.' + "APP_SHORTCUT";
    public static final String EXTRA_FORCE_UPDATE
            = CLASSNAME + '.' + "FORCE_UPDATE";


    /**
     * Blends two colors channel by channel, p being the weight of colorB: p = 0 gives colorA, p =
     * 1 gives colorB. Example with p = 0.25, red 200 in colorA and red 100 in colorB: 200 * 0.75 +
     * 100 * 0.25 = 175. Each channel, alpha included, is cut to an int by the cast, not rounded.
     * Callers pass the battery fraction, so a widget's colors slide from the "low" setting to the
     * "full" one as the battery charges.
     */
    protected static int averageColor(final int colorA, final int colorB, final float p) {
        final int ravg = (int) (Color.red(colorA) * (1 - p) + Color.red(colorB) * p);
        final int gavg = (int) (Color.green(colorA) * (1 - p) + Color.green(colorB) * p);
        final int bavg = (int) (Color.blue(colorA) * (1 - p) + Color.blue(colorB) * p);
        final int aavg = (int) (Color.alpha(colorA) * (1 - p) + Color.alpha(colorB) * p);
        return Color.argb(aavg, ravg, gavg, bavg);
    }

    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    /**
     * Dispatches on the intent's action, and the two actions return different restart modes. An
     * update returns START_REDELIVER_INTENT, so if the process dies before the work ends, Android
     * delivers the same intent again and the same widget ids get redrawn. A shortcut launch
     * returns START_NOT_STICKY, so a tap is never replayed after a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android sends when it restarts a sticky service, is left to the
        // base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        else if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            // The updater keeps this intent; its run() reads the widget ids from it and hands it
            // to sendPostPendingIntents when done.
            executeCommand(new AppWidgetsUpdater(intent));
            return START_REDELIVER_INTENT;
        } else if (ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction())) {
            /*
             * Cancel the scheduling to stop self.
             */
            cancelScheduleToStopSelf();

            // The shortcut comes from the intent that newIntentToLaunchAppShortcut built for the
            // tapped widget.
            ComponentName appShortcut = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
            Intent launchShortcutIntent;
            // With no component to start, the tap falls back to the system's date and time
            // settings screen.
            if (appShortcut == null) launchShortcutIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            else launchShortcutIntent = new Intent().setComponent(appShortcut);
            // A service has no activity task of its own, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            launchShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting a component can fail at run time, for example when the chosen app has since
            // been removed; the Throwable is logged so the service keeps running.
            try {
                startActivity(launchShortcutIntent);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }
            // The stop schedule that was cancelled at the top of this branch is re-armed, but only
            // when getServiceState() reports -1.
            if (getServiceState() == -1) scheduleToStopSelf();
        } else return super.onStartCommand(intent, flags, startId);
        // Reached only by the shortcut-launch branch, since every other branch has already
        // returned.
        return START_NOT_STICKY;
    }

    /**
     * Builds the intents that drive this service and the settings activity; the update intent is
     * built through the WakeLockService builder, and the other two are plain static factories.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Starts a builder for the update action; widget ids must then be added with
         * setAppWidgetIds, or the run draws nothing.
         */
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS);
        }

        /**
         * Opens ActivityAppWidgetSettings with the system's widget-configure action for one widget
         * id, the same action a launcher uses when it first places a configurable widget.
         */
        public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
            final Intent INTENT_UPDATE_APP_WIDGET = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
                    ActivityAppWidgetSettings.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The intent's own URI, extras included, becomes its data. Intent.filterEquals
            // compares data but not extras, so this makes the intent for each widget id distinct,
            // and PendingIntents built for different widgets don't merge into one.
            INTENT_UPDATE_APP_WIDGET.setData(Uri.parse(INTENT_UPDATE_APP_WIDGET.toUri(Intent.URI_INTENT_SCHEME)));
            return INTENT_UPDATE_APP_WIDGET;
        }

        /**
         * Builds the intent that brings a tap back to this service's launch branch, carrying the
         * widget id and the shortcut (null is allowed).
         */
        public static Intent newIntentToLaunchAppShortcut(Context context,
                                                          int appWidgetId, ComponentName appShortcut) {
            Intent launchAppShortcut = new Intent(ACTION_LAUNCH_APP_SHORTCUT,
                    null, context, MaterialBatteryAppWidgetsUpdaterService.class);
            launchAppShortcut.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            launchAppShortcut.putExtra(EXTRA_APP_SHORTCUT, appShortcut);
            // As in newIntentToUpdateAppWidget, the data is set to the intent's own URI so that
            // each widget id and shortcut pair yields its own PendingIntent.
            launchAppShortcut.setData(Uri.parse(launchAppShortcut.toUri(Intent.URI_INTENT_SCHEME)));
            return launchAppShortcut;
        }

        /**
         * Private: the static factory is the only way in, which fixes the target class to this
         * service.
         */
        private IntentBuilder(@NonNull Context context, @Nullable String action) {
            super(context, MaterialBatteryAppWidgetsUpdaterService.class, action, null);
        }

        /**
         * A null or empty array removes the extra instead of storing it, so run() sees "no ids"
         * and returns early. The cast to T is unchecked; the caller chooses T.
         */
        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable int... appWidgetIds) {
            if (appWidgetIds == null || appWidgetIds.length <= 0)
                getIntent().removeExtra(EXTRA_APP_WIDGET_IDS);
            else getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return (T) this;
        }

        /**
         * Stores the flag on the intent as a plain boolean extra.
         */
        @NonNull
        public <T extends IntentBuilder> T setForceUpdate(boolean forceUpdate) {
            getIntent().putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
            return (T) this;
        }
    }

    /**
     * Does one update pass for every id in the intent. Its fields hold state that the drawing
     * methods share during that pass, so an instance serves a single run.
     */
    private class AppWidgetsUpdater implements Runnable {

        private final Intent mIntent;
        /**
         * Created on the first getPaint() call and then reused for every widget of the run, so
         * style, color, stroke width and text size carry over from one drawing step to the next
         * unless each step sets them again.
         */
        private Paint mPaint;
        /**
         * Battery level as a fraction; the drawing code treats 0 as empty and 1 as full.
         */
        private float mBatteryPercent;
        /**
         * Whole-number percent shown as text, cut from mBatteryPercent rather than rounded.
         */
        private int mBatteryPercentInt;
        private AppWidgetManager mAppWidgetManager;
        /**
         * Replaced before each updateAppWidget call, so it always belongs to the widget being
         * drawn.
         */
        private AppWidgetTheme mAppWidgetTheme;
        /**
         * Every bitmap handed to the RemoteViews is listed here so it can be recycled after the
         * whole batch is sent.
         */
        private List<Bitmap> mBitmapCache;

        public AppWidgetsUpdater(Intent intent) {
            mIntent = intent;
        }

        /**
         * Reads the ids, reads the battery once, then updates the widgets one at a time; the
         * finally block recycles bitmaps and sends post intents on every way out.
         */
        @Override
        public void run() {
            try {
                /*
                 * Get App Widget IDs
                 */
                final int[] APP_WIDGET_IDS = mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                // This return still passes through the finally block, so sendPostPendingIntents
                // runs even when there is nothing to draw.
                if (APP_WIDGET_IDS == null || APP_WIDGET_IDS.length == 0) return;
                /*
                 * Get battery percent
                 */
                final IntentFilter IFILTER_BATTERY_CHANGED = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Passing a null receiver to registerReceiver registers nothing and returns the
                // last sticky ACTION_BATTERY_CHANGED broadcast, which is a way to read the current
                // level without waiting for a new one.
                final Intent BATTERY_STATUS = registerReceiver(null, IFILTER_BATTERY_CHANGED);
                final int LEVEL = BATTERY_STATUS.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int SCALE = BATTERY_STATUS.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level over scale gives the fraction: LEVEL 75 with SCALE 100 gives 0.75.
                // Math.max keeps a negative quotient from going below 0.
                mBatteryPercent = Math.max(0, (float) LEVEL / SCALE);
                // Example: 0.75 gives 75. The cast cuts off the fraction, so 0.999 would show as
                // 99.
                mBatteryPercentInt = (int) (mBatteryPercent * 100f);
                /*
                 * Update App Widgets
                 */
                mAppWidgetManager = AppWidgetManager.getInstance(getContext());
                for (int appWidgetId : APP_WIDGET_IDS) {
                    // Ids equal to INVALID_APPWIDGET_ID are skipped without any work.
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) continue;
                    /*
                     * Get App Widget Provider Info
                     */
                    AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    // getAppWidgetInfo returns null for an id that is no longer bound to a
                    // provider; such ids are skipped.
                    if (info != null) {
                        /*
                         * Get the theme of this provider
                         */
                        mAppWidgetTheme = AppWidgetTheme.getInstance(getContext(), info.provider);
                        /*
                         * Update this App Widget
                         */
                        updateAppWidget(appWidgetId, info);
                    }
                }
            } finally {
                // Recycling happens after the loop, so every bitmap stays alive until the last
                // updateAppWidget call of the run has been made.
                recycleBitmapCache();
                sendPostPendingIntents(mIntent);
            }
        }

        /**
         * Null entries and a null array are ignored; the list is made on the first real bitmap, so
         * a run that draws nothing never allocates it.
         */
        private void addBitmapsToCache(@Nullable Bitmap... bitmaps) {
            if (bitmaps != null)
                for (Bitmap b : bitmaps)
                    if (b != null) {
                        if (mBitmapCache == null) mBitmapCache = new ArrayList<>();
                        mBitmapCache.add(b);
                    }
        }

        /**
         * Recycles every listed bitmap, then calls System.gc(), which the VM treats only as a
         * request to collect.
         */
        private void recycleBitmapCache() {
            if (mBitmapCache != null) {
                for (Bitmap b : mBitmapCache) b.recycle();
                System.gc();
            }
        }

        /**
         * The paint is built on first use from the theme that is current at that moment; later
         * widgets in the same run keep its typeface, while their drawing methods set color and
         * style again.
         */
        private Paint getPaint() {
            if (mPaint == null) {
                mPaint = new TextPaint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(mAppWidgetTheme.baseColor);
                // TextUtils.isEmpty counts both null and "" as empty. An empty assetFont selects
                // the bold Roboto font loaded through CommonRes from a string resource; otherwise
                // the theme's font file is loaded from the app's assets.
                mPaint.setTypeface(TextUtils.isEmpty(mAppWidgetTheme.assetFont)
                        ? CommonRes.loadTypeface(getContext(),
                        R.string.nw_commons__asset_path__font__roboto_bold)
                        : Typeface.createFromAsset(getAssets(), mAppWidgetTheme.assetFont)
                );
            }
            return mPaint;
        }

        /**
         * Builds a fresh RemoteViews from the provider's initial layout, draws the battery image
         * by theme style, and wires the root and settings-button taps. The progress bar is swapped
         * for the image only after these steps, and the result is sent as one update.
         */
        private void updateAppWidget(final int appWidgetId, @NonNull AppWidgetProviderInfo info) {
            // The layout is inflated from this package, so info.initialLayout must be a resource
            // of this app.
            final RemoteViews RM = new RemoteViews(getPackageName(), info.initialLayout);
            /*
             * Get the size
             */
            final int APPWIDGET_SIZE;
            // The option values are read only on Jelly Bean and above; older releases, and a
            // missing options bundle, use the two-cell dimension.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final Bundle OPTIONS = mAppWidgetManager.getAppWidgetOptions(appWidgetId);
                if (OPTIONS != null) {
                    // The smaller of the minimum width and height, in dp, is turned into pixels
                    // and floored. Example: width 110 dp, height 40 dp at density 2.0 gives 40 * 2
                    // = 80 px. The result is used as the square side, or the height, of the
                    // bitmap.
                    int v = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(OPTIONS.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                                    OPTIONS.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                            ), getResources().getDisplayMetrics()));
                    final int MIN_WIDTH_1_CELL = getResources()
                            .getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_1_cell);
                    // A size below the one-cell minimum, such as a zero from unset options, is
                    // replaced with the two-cell dimension so the bitmap never ends up tiny or
                    // empty.
                    if (v < MIN_WIDTH_1_CELL) v = getResources()
                                .getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                    APPWIDGET_SIZE = v;
                } else APPWIDGET_SIZE = getResources()
                        .getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
            } else APPWIDGET_SIZE = getResources()
                    .getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);

            // Style 0 and style 4 draw circles, styles 1 to 3 share one rectangle routine, and
            // style 5 draws a rectangle from drawables; the drawing methods' boolean results are
            // not used.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case 0:
                    // Circle battery
                    drawCircleBattery(appWidgetId, APPWIDGET_SIZE, RM);
                    break;
                case 1:
                case 2:
                case 3:
                    // Rectangle batteries
                    drawRectangleBattery(appWidgetId, APPWIDGET_SIZE, RM);
                    break;
                case 4:
                    // Circle battery with custom drawables
                    drawCircleCustomBattery(appWidgetId, APPWIDGET_SIZE, RM);
                    break;
                case 5:
                    // Rectangle battery with custom drawables
                    drawRectangleCustomBattery(appWidgetId, APPWIDGET_SIZE, RM);
                    break;
                // For any other style no bitmap is set, yet the image view is still shown below
                // and the click handlers are still wired.
                default:
                    break;
            }
            /*
             * Clicking the root launches the app shortcut, or the settings activity if there is none
             */
            final ComponentName APP_SHORTCUT = AppWidgetsSettings
                    .getAppShortcut(getContext(), appWidgetId);
            // With a saved shortcut, a tap on the root goes through this service's launch action
            // rather than straight to the activity.
            if (APP_SHORTCUT != null) {
                // FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent, so a changed
                // shortcut takes effect. Request code 0 is shared, but the data URI set in
                // newIntentToLaunchAppShortcut keeps the intents of different widgets apart.
                RM.setOnClickPendingIntent(R.id.mbw_31f102d8__root, PendingIntent.getService(
                        getContext(),
                        0,
                        IntentBuilder.newIntentToLaunchAppShortcut(getContext(), appWidgetId, APP_SHORTCUT),
                        PendingIntent.FLAG_CANCEL_CURRENT)
                );
            } else {
                // Without a shortcut, a tap on the root opens the settings activity through its
                // own builder; FLAG_UPDATE_CURRENT keeps a matching PendingIntent and refreshes
                // its extras.
                RM.setOnClickPendingIntent(R.id.mbw_31f102d8__root, ActivityAppWidgetSettings
                        .IntentBuilder.newAppWidgetUpdater(getContext(), appWidgetId)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // The settings button is wired and shown only when the widget's settings ask for it;
            // otherwise it is set to GONE, so it takes no room in the layout.
            if (AppWidgetsSettings.isButtonSettingsShown(getContext(), appWidgetId)) {
                /*
                 * Add shortcut to start App Widget settings activity
                 */
                RM.setOnClickPendingIntent(R.id.mbw_31f102d8__image_settings, PendingIntent.getActivity(
                        getContext(),
                        0,
                        IntentBuilder.newIntentToUpdateAppWidget(getContext(), appWidgetId),
                        PendingIntent.FLAG_CANCEL_CURRENT)
                );

                // The icon comes from the theme, so dark and light themes can use different
                // settings icons.
                RM.setImageViewResource(R.id.mbw_31f102d8__image_settings,
                        mAppWidgetTheme.resIcAppWidgetSettings);
                // An alpha of 85 out of 255 draws the icon at about one third opacity.
                // ImageView.setImageAlpha exists from Jelly Bean on; older releases get the older
                // setAlpha method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    RM.setInt(R.id.mbw_31f102d8__image_settings, "setImageAlpha", 85);
                else RM.setInt(R.id.mbw_31f102d8__image_settings, "setAlpha", 85);
                RM.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.VISIBLE);
            } else {
                /*
                 * Hide the shortcut to App Widget settings activity
                 */
                RM.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.GONE);
            }
            // The image view is swapped in for the progress bar only here, after the drawing is
            // done, so the widget moves from its loading state to the finished bitmap in a single
            // update.
            RM.setViewVisibility(R.id.mbw_31f102d8__progress_bar, View.GONE);
            RM.setViewVisibility(R.id.mbw_31f102d8__image, View.VISIBLE);
            // Sends the whole RemoteViews to the host for this one id; each widget in the loop
            // gets its own call.
            mAppWidgetManager.updateAppWidget(appWidgetId, RM);
        }

        /**
         * Draws a ring whose arc grows clockwise from the top in proportion to the level, with an
         * optional filled disc, shadow half and centered percent text, all on a square bitmap as
         * wide as the widget.
         */
        private boolean drawCircleBattery(final int appWidgetId, final int appWidgetSize,
                                          @NonNull RemoteViews remoteViews) {
            // The bitmap is listed for recycling at once, so it is freed at the end of the run
            // even if drawing throws.
            final Bitmap BMP = Bitmap.createBitmap(appWidgetSize, appWidgetSize, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(BMP);
            final Canvas C = new Canvas(BMP);
            /*
             * Settings
             */
            final float BORDER_SIZE_RATIO = AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);
            final float PROGRESS_SIZE_RATIO = AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);
            final float TEXT_SIZE_RATIO = AppWidgetsSettings
                    .getTextSizeRatio(getContext(), appWidgetId);
            final Paint P = getPaint();

            RectF rectF = new RectF();
            // The background disc fills the whole square; the shadow is a filled pie drawn over it
            // from -45 degrees sweeping 180, which covers the lower-right half of the disc.
            if (mAppWidgetTheme.hasBackground) {
                /*
                 * Draw the background and its shadow
                 */
                P.setStyle(Paint.Style.FILL);
                P.setColor(AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId));
                rectF.set(0, 0, appWidgetSize, appWidgetSize);
                C.drawOval(rectF, P);
                P.setColor(mAppWidgetTheme.backgroundShadowColor);
                C.drawArc(rectF, -45, 180, true, P);
            }
            /*
             * Draw the border
             */
            rectF = new RectF();
            // The inset applies only when there is a background, so that the ring sits inside the
            // disc.
            final float PADDING_RATIO = mAppWidgetTheme.hasBackground
                    ? mAppWidgetTheme.backgroundPaddingRatio : 0;
            final float PADDING = appWidgetSize * PADDING_RATIO;
            // The oval is inset by half of the thicker stroke, because Android centers a stroke on
            // the path. Example: size 200, border ratio 0.05, progress ratio 0.1 give width 20, so
            // the oval spans 10 to 190 and neither stroke is clipped by the bitmap edge.
            float width = appWidgetSize * Math.max(PROGRESS_SIZE_RATIO, BORDER_SIZE_RATIO);
            rectF.set(width / 2 + PADDING, width / 2 + PADDING,
                    appWidgetSize - width / 2 - PADDING, appWidgetSize - width / 2 - PADDING);
            // The border is a full oval on the same rectangle as the arc, with its own stroke
            // width, and its color is blended between the low and full border colors by the level.
            if (mAppWidgetTheme.hasBorder) {
                width = appWidgetSize * BORDER_SIZE_RATIO;
                P.setColor(averageColor(AppWidgetsSettings
                                .getBorderColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings
                                .getBorderColorFull(getContext(), appWidgetId),
                        mBatteryPercent));
                P.setStyle(Paint.Style.STROKE);
                P.setStrokeWidth(width);
                C.drawOval(rectF, P);
            }
            /*
             * Draw the progress
             */
            width = appWidgetSize * PROGRESS_SIZE_RATIO;
            // The progress color is blended by level as well: at 0.75 it is three quarters of the
            // way from the low color to the full color.
            P.setColor(averageColor(AppWidgetsSettings
                            .getProgressColorLow(getContext(), appWidgetId),
                    AppWidgetsSettings
                            .getProgressColorFull(getContext(), appWidgetId),
                    mBatteryPercent));
            P.setStyle(Paint.Style.STROKE);
            P.setStrokeWidth(width);
            // The angle -90 is the top of the oval and positive sweeps go clockwise: at 0.75 the
            // arc covers 270 degrees, from the top round to the left side.
            C.drawArc(rectF, -90, 360 * mBatteryPercent, false, P);
            /*
             * Draw the text
             */
            if (mAppWidgetTheme.hasText) {
                // The text is the truncated whole percent followed by a separate "%" at half the
                // number's size.
                final String NUMBER = Integer.toString(mBatteryPercentInt);
                final String PERCENT_SYMBOL = "%";
                /*
                 * Prepare the paints
                 */
                P.setStyle(Paint.Style.FILL);
                P.setTextAlign(Paint.Align.LEFT);
                P.setColor(averageColor(AppWidgetsSettings
                                .getTextColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings
                                .getTextColorFull(getContext(), appWidgetId),
                        mBatteryPercent));
                // The symbol paint is copied from P after its color is set, so both use the same
                // color and typeface; only its size is changed later.
                final TextPaint percentSymbolPainter = new TextPaint(P);
                percentSymbolPainter.setTextAlign(Paint.Align.LEFT);
                // 10 sp is only a reference size for measuring; the next step rescales it from the
                // measured width.
                P.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10
                        , getResources().getDisplayMetrics()));

                // Rescales the font so the number's width becomes about appWidgetSize times
                // TEXT_SIZE_RATIO. Example: 20 px base, "75" measures 22 px, size 200, ratio 0.5
                // gives 20 * 200 / 22 * 0.5, about 90.9 px. Longer numbers such as "100" therefore
                // get a smaller font.
                P.setTextSize(P.getTextSize()
                        * appWidgetSize / P.measureText(NUMBER)
                        * TEXT_SIZE_RATIO);
                float numberWidth = P.measureText(NUMBER);
                Rect textNumberBounds = new Rect();
                P.getTextBounds(NUMBER, 0, NUMBER.length(), textNumberBounds);
                // Half the number's font size; its bounds are read below to line up the symbol's
                // top.
                percentSymbolPainter.setTextSize(P.getTextSize() / 2);
                float percentSymbolWidth = percentSymbolPainter.measureText(PERCENT_SYMBOL);
                Rect textPercentBounds = new Rect();
                percentSymbolPainter.getTextBounds(PERCENT_SYMBOL, 0, PERCENT_SYMBOL.length(), textPercentBounds);
                // The gap between number and symbol is a twentieth of the symbol's width, so it
                // grows with the text.
                float xSpace = percentSymbolWidth / 20;
                // The number and symbol together are centered across the bitmap, then moved by the
                // theme's fontDx, a fraction of the font size, to correct for the font's own
                // spacing.
                float x = (appWidgetSize - numberWidth - percentSymbolWidth - xSpace) / 2
                        + mAppWidgetTheme.fontDx * P.getTextSize();
                // The baseline is placed at the vertical center plus fontDy times the font size; a
                // font's glyphs sit above the baseline, so themes use fontDy to lower the text.
                float y = appWidgetSize / 2f + mAppWidgetTheme.fontDy * P.getTextSize();
                C.drawText(NUMBER, x, y, P);
                x += numberWidth + xSpace;
                // Gravity 0 lines up the symbol's top with the number's top, gravity 1 centers the
                // symbol by its own size, and any other value keeps the number's baseline.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case 0:
                        // Moving the baseline down by the difference in glyph heights puts the top
                        // of "%" level with the top of the digits: for heights 60 and 30 the
                        // baseline moves up by 30.
                        y = y - textNumberBounds.height() + textPercentBounds.height();
                        break;
                    case 1:
                        // Same rule as the number's baseline, but scaled by the symbol's smaller
                        // font.
                        y = appWidgetSize / 2f + mAppWidgetTheme.fontDy * percentSymbolPainter.getTextSize();
                        break;
                    default:
                        break;
                }
                C.drawText(PERCENT_SYMBOL, x, y, percentSymbolPainter);
            }
            /*
             * Update to the App Widget
             */
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, BMP);
            return true;
        }

        /**
         * Draws a battery-shaped outline with a top cap, a fill rising from the bottom, optional
         * shadow and text. The bitmap is as tall as the widget and only as wide as the border and
         * progress ratios need. Styles 1 and 3 fill a rectangle and may show text; style 2 shows
         * an outline or a level band instead.
         */
        private boolean drawRectangleBattery(final int appWidgetId, final int appWidgetSize,
                                             @NonNull RemoteViews remoteViews) {
            /*
             * Settings
             */
            final float BORDER_SIZE_RATIO = AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);
            final float PROGRESS_SIZE_RATIO = AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);
            final float TEXT_SIZE_RATIO = AppWidgetsSettings
                    .getTextSizeRatio(getContext(), appWidgetId);
            /*
             * Calculate the bitmap size
             */
            final int BMP_HEIGHT = appWidgetSize;
            // Padding between the border and the fill exists only when there is a border, so a
            // borderless battery is filled edge to edge.
            final float BORDER_AND_PROGRESS_PADDING = (mAppWidgetTheme.hasBorder
                    ? (mAppWidgetTheme.borderAndProgressPaddingRatio * BMP_HEIGHT) : 0);
            // Width = height * (two borders + progress) + twice the padding. Example: height 200,
            // border ratio 0.05, progress ratio 0.4, padding 4 px give 200 * 0.5 + 8 = 108 px.
            final int BMP_WIDTH = (int) (BMP_HEIGHT * (2 * BORDER_SIZE_RATIO + PROGRESS_SIZE_RATIO)
                    + 2 * BORDER_AND_PROGRESS_PADDING);
            // With no border this is 0, which removes the border terms from every coordinate
            // below.
            final float BORDER_WIDTH = mAppWidgetTheme.hasBorder ? (BORDER_SIZE_RATIO * BMP_HEIGHT) : 0;
            final Bitmap BMP = Bitmap.createBitmap(BMP_WIDTH, BMP_HEIGHT, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(BMP);
            final Canvas C = new Canvas(BMP);
            final Paint P = getPaint();

            final Path backgroundPath = new Path();

            // The cap is sized from the bitmap and centered across it; all outline paths start at
            // the cap's top-left corner.
            final float TOP_CAP_WIDTH = BMP_WIDTH * mAppWidgetTheme.topCapWidthRatio;
            final float TOP_CAP_HEIGHT = BMP_HEIGHT * mAppWidgetTheme.topCapHeightRatio;
            final float TOP_CAP_MARGIN = (BMP_WIDTH - TOP_CAP_WIDTH) / 2;
            // Style 3 with a border gets an outline whose four body corners step inward by half a
            // border width, forming small square notches rather than sharp corners.
            if (mAppWidgetTheme.appWidgetStyle == 3
                    && mAppWidgetTheme.hasBorder) {
                backgroundPath.moveTo(TOP_CAP_MARGIN, 0);
                backgroundPath.lineTo(TOP_CAP_MARGIN + TOP_CAP_WIDTH, 0);
                backgroundPath.lineTo(TOP_CAP_MARGIN + TOP_CAP_WIDTH, TOP_CAP_HEIGHT);

                backgroundPath.lineTo(BMP_WIDTH - BORDER_WIDTH / 2, TOP_CAP_HEIGHT);
                backgroundPath.lineTo(BMP_WIDTH - BORDER_WIDTH / 2, TOP_CAP_HEIGHT + BORDER_WIDTH / 2);
                backgroundPath.lineTo(BMP_WIDTH, TOP_CAP_HEIGHT + BORDER_WIDTH / 2);
                backgroundPath.lineTo(BMP_WIDTH, BMP_HEIGHT - BORDER_WIDTH / 2);
                backgroundPath.lineTo(BMP_WIDTH - BORDER_WIDTH / 2, BMP_HEIGHT - BORDER_WIDTH / 2);
                backgroundPath.lineTo(BMP_WIDTH - BORDER_WIDTH / 2, BMP_HEIGHT);
                backgroundPath.lineTo(BORDER_WIDTH / 2, BMP_HEIGHT);
                backgroundPath.lineTo(BORDER_WIDTH / 2, BMP_HEIGHT - BORDER_WIDTH / 2);
                backgroundPath.lineTo(0, BMP_HEIGHT - BORDER_WIDTH / 2);
                backgroundPath.lineTo(0, TOP_CAP_HEIGHT + BORDER_WIDTH / 2);
                backgroundPath.lineTo(BORDER_WIDTH / 2, TOP_CAP_HEIGHT + BORDER_WIDTH / 2);
                backgroundPath.lineTo(BORDER_WIDTH / 2, TOP_CAP_HEIGHT);
                backgroundPath.lineTo(TOP_CAP_MARGIN, TOP_CAP_HEIGHT);
            } else {
                // All other cases use a plain outline: the cap on top of a full-width rectangle.
                backgroundPath.moveTo(TOP_CAP_MARGIN, 0);
                backgroundPath.lineTo(TOP_CAP_MARGIN + TOP_CAP_WIDTH, 0);
                backgroundPath.lineTo(TOP_CAP_MARGIN + TOP_CAP_WIDTH, TOP_CAP_HEIGHT);
                backgroundPath.lineTo(BMP_WIDTH, TOP_CAP_HEIGHT);
                backgroundPath.lineTo(BMP_WIDTH, BMP_HEIGHT);
                backgroundPath.lineTo(0, BMP_HEIGHT);
                backgroundPath.lineTo(0, TOP_CAP_HEIGHT);
                backgroundPath.lineTo(TOP_CAP_MARGIN, TOP_CAP_HEIGHT);
            }
            backgroundPath.close();
            // Only styles 1 and 3 fill a background, clipped to the outline so the area beside the
            // cap stays transparent.
            if (mAppWidgetTheme.hasBackground
                    && (mAppWidgetTheme.appWidgetStyle == 1
                    || mAppWidgetTheme.appWidgetStyle == 3)) {
                /*
                 * Draw the background
                 */
                C.save();
                C.clipPath(backgroundPath);
                // Some themes blend the background by level; the rest always use the low color.
                if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                    C.drawColor(averageColor(AppWidgetsSettings
                                    .getBackgroundColorLow(getContext(), appWidgetId),
                            AppWidgetsSettings
                                    .getBackgroundColorFull(getContext(), appWidgetId),
                            mBatteryPercent));
                else C.drawColor(AppWidgetsSettings
                        .getBackgroundColorLow(getContext(), appWidgetId));
                C.restore();
            }
            // The fill height is the inner height scaled by the level; the inner height leaves out
            // the cap, both borders and both paddings.
            final float PROGRESS_HEIGHT;
            switch (mAppWidgetTheme.appWidgetStyle) {
                case 1:
                case 3:
                    // For styles 1 and 3 the cap is left out of the inner height except when there
                    // is a background and no border. Example: height 200, cap 20, border 10,
                    // padding 4 at 0.75 give (200 - 20 - 20 - 8) * 0.75 = 114.
                    PROGRESS_HEIGHT = (BMP_HEIGHT
                            - (mAppWidgetTheme.hasBackground && !mAppWidgetTheme.hasBorder ?
                            0 : TOP_CAP_HEIGHT)
                            - 2 * BORDER_WIDTH - 2 * BORDER_AND_PROGRESS_PADDING) * mBatteryPercent;
                    break;
                case 2:
                    // Style 2 always leaves the cap out of the inner height.
                    PROGRESS_HEIGHT = (BMP_HEIGHT - TOP_CAP_HEIGHT - 2 * BORDER_WIDTH
                            - 2 * BORDER_AND_PROGRESS_PADDING) * mBatteryPercent;
                    break;
                default:
                    // Any other style gets no fill height.
                    PROGRESS_HEIGHT = 0;
                    break;
            }
            // The border is drawn as a ring: the outline minus an inner path cut by one border
            // width.
            if (mAppWidgetTheme.hasBorder) {
                /*
                 * Draw the border, the color is the average color of the range
                 */
                final int BORDER_COLOR = averageColor(AppWidgetsSettings
                                .getBorderColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings
                                .getBorderColorFull(getContext(), appWidgetId),
                        mBatteryPercent);

                // For styles 1 and 3 the inner path is the body rectangle inset by one border; the
                // cap is left solid in border color.
                Path progressPath = new Path();
                switch (mAppWidgetTheme.appWidgetStyle) {
                    case 1:
                    case 3:
                        progressPath.moveTo(
                                BORDER_WIDTH, TOP_CAP_HEIGHT + BORDER_WIDTH);
                        progressPath.lineTo(
                                BMP_WIDTH - BORDER_WIDTH, TOP_CAP_HEIGHT + BORDER_WIDTH);
                        progressPath.lineTo(
                                BMP_WIDTH - BORDER_WIDTH, BMP_HEIGHT - BORDER_WIDTH);
                        progressPath.lineTo(
                                BORDER_WIDTH, BMP_HEIGHT - BORDER_WIDTH);
                        progressPath.close();
                        break;
                    case 2:
                        // Style 2's inner path also hollows the cap, keeping one border width on
                        // each side of it, so the whole outline becomes a thin shell.
                        progressPath.moveTo(
                                BORDER_WIDTH, TOP_CAP_HEIGHT + BORDER_WIDTH);
                        progressPath.lineTo(
                                TOP_CAP_MARGIN + BORDER_WIDTH, TOP_CAP_HEIGHT + BORDER_WIDTH);
                        progressPath.lineTo(
                                TOP_CAP_MARGIN + BORDER_WIDTH, BORDER_WIDTH);
                        progressPath.lineTo(
                                TOP_CAP_MARGIN + BORDER_WIDTH + TOP_CAP_WIDTH - 2 * BORDER_WIDTH,
                                BORDER_WIDTH);
                        progressPath.lineTo(
                                TOP_CAP_MARGIN + BORDER_WIDTH + TOP_CAP_WIDTH - 2 * BORDER_WIDTH,
                                BORDER_WIDTH + TOP_CAP_HEIGHT);
                        progressPath.lineTo(
                                BMP_WIDTH - BORDER_WIDTH,
                                BORDER_WIDTH + TOP_CAP_HEIGHT);
                        progressPath.lineTo(
                                BMP_WIDTH - BORDER_WIDTH, BMP_HEIGHT - BORDER_WIDTH);
                        progressPath.lineTo(
                                BORDER_WIDTH, BMP_HEIGHT - BORDER_WIDTH);
                        progressPath.close();
                        break;
                    default:
                        break;
                }

                // The outline clip and then the DIFFERENCE clip with the inner path leave only the
                // ring, and drawColor paints it. The save/restore pair removes both clips before
                // the next step.
                C.save();
                C.clipPath(backgroundPath);
                C.clipPath(progressPath, Region.Op.DIFFERENCE);
                C.drawColor(BORDER_COLOR);
                C.restore();
                // Style 2 without padding draws no progress fill. Instead a band one border thick,
                // centered on the level line (BMP_HEIGHT - BORDER_WIDTH - PROGRESS_HEIGHT), is
                // filled in the border color so it marks the level. It is drawn on its own, since
                // a clip can't be widened with Region.Op.UNION from API 28.
                if (mAppWidgetTheme.appWidgetStyle == 2
                        && BORDER_AND_PROGRESS_PADDING == 0) {


                    final Path borderPath = new Path();
                    final float halfBorder = BORDER_WIDTH / 2;
                    borderPath.moveTo(
                            halfBorder,
                            BMP_HEIGHT - PROGRESS_HEIGHT - 3 * BORDER_WIDTH / 2
                    );
                    borderPath.lineTo(
                            BMP_WIDTH - halfBorder,
                            BMP_HEIGHT - PROGRESS_HEIGHT - 3 * BORDER_WIDTH / 2
                    );
                    borderPath.lineTo(
                            BMP_WIDTH - halfBorder,
                            BMP_HEIGHT - PROGRESS_HEIGHT - 3 * BORDER_WIDTH / 2 + BORDER_WIDTH
                    );
                    borderPath.lineTo(
                            halfBorder,
                            BMP_HEIGHT - PROGRESS_HEIGHT - 3 * BORDER_WIDTH / 2 + BORDER_WIDTH
                    );
                    borderPath.close();
                    P.setStyle(Paint.Style.FILL);
                    P.setColor(BORDER_COLOR);
                    C.drawPath(borderPath, P);
                }
            }
            /*
             * Draw the progress
             */
            final int PROGRESS_COLOR = averageColor(AppWidgetsSettings
                            .getProgressColorLow(getContext(), appWidgetId),
                    AppWidgetsSettings
                            .getProgressColorFull(getContext(), appWidgetId),
                    mBatteryPercent);
            // The fill uses the level-blended progress color; style 2 uses it only when there is
            // padding.
            P.setColor(PROGRESS_COLOR);
            switch (mAppWidgetTheme.appWidgetStyle) {
                case 1:
                case 3: {
                    P.setStyle(Paint.Style.FILL);
                    // The rectangle runs from the level down to the inner bottom. With the numbers
                    // above, y = 200 - 10 - 4 - 114 = 72 and the bottom is at 186.
                    float x = BORDER_WIDTH + BORDER_AND_PROGRESS_PADDING;
                    float y = BMP_HEIGHT - BORDER_WIDTH - BORDER_AND_PROGRESS_PADDING
                            - PROGRESS_HEIGHT;
                    // The clip is added only when there is a background, and the save and restore
                    // are paired with it.
                    if (mAppWidgetTheme.hasBackground) {
                        C.save();
                        C.clipPath(backgroundPath);
                    }
                    C.drawRect(x, y,
                            BMP_WIDTH - BORDER_WIDTH - BORDER_AND_PROGRESS_PADDING,
                            BMP_HEIGHT - BORDER_WIDTH - BORDER_AND_PROGRESS_PADDING,
                            P);
                    if (mAppWidgetTheme.hasBackground) {
                        C.restore();
                    }
                    break;
                }
                case 2: {
                    // Style 2 with padding draws the fill area as an outline only; without padding
                    // the level band drawn earlier marks the level instead.
                    if (BORDER_AND_PROGRESS_PADDING != 0) {
                        final Path progressPath = new Path();
                        float x = BORDER_WIDTH + BORDER_AND_PROGRESS_PADDING;
                        float y = BMP_HEIGHT - BORDER_WIDTH - BORDER_AND_PROGRESS_PADDING
                                - PROGRESS_HEIGHT;
                        progressPath.moveTo(
                                x,
                                y
                        );
                        progressPath.lineTo(
                                BMP_WIDTH - BORDER_WIDTH - BORDER_AND_PROGRESS_PADDING,
                                y
                        );
                        progressPath.lineTo(
                                BMP_WIDTH - BORDER_WIDTH - BORDER_AND_PROGRESS_PADDING,
                                y + PROGRESS_HEIGHT
                        );
                        progressPath.lineTo(
                                (BORDER_WIDTH + BORDER_AND_PROGRESS_PADDING),
                                y + PROGRESS_HEIGHT
                        );
                        progressPath.close();
                        // A 2 * BORDER_WIDTH stroke is centered on the path, and clipping to the
                        // same path keeps just its inner half, which is one border width wide.
                        P.setStyle(Paint.Style.STROKE);
                        P.setStrokeWidth(2 * BORDER_WIDTH);
                        C.save();
                        C.clipPath(progressPath);
                        C.drawPath(progressPath, P);
                        C.restore();
                    }
                    break;
                }
                default:
                    break;
            }

            // Styles 1 and 3 with a background get a shade over the right half, clipped to the
            // outline.
            if (mAppWidgetTheme.hasBackground
                    && (mAppWidgetTheme.appWidgetStyle == 1
                    || mAppWidgetTheme.appWidgetStyle == 3)) {
                /*
                 * Draw the small shadow on the right. Follow the right border
                 */
                C.save();
                C.clipPath(backgroundPath);
                // Covers from the middle to the right edge; the name "separator width" is really
                // the x where the shade begins.
                final float SEPARATOR_WIDTH = BMP_WIDTH / 2f;
                P.setStyle(Paint.Style.FILL);
                P.setColor(mAppWidgetTheme.backgroundShadowColor);
                C.drawRect(
                        SEPARATOR_WIDTH, 0,
                        BMP_WIDTH, BMP_HEIGHT,
                        P
                );
                C.restore();
                // With a border, a further shade follows the inner right edge and the bottom edge,
                // with slanted ends at the top right and the bottom left.
                if (mAppWidgetTheme.hasBorder) {
                    Path smallShadowPath = new Path();
                    smallShadowPath.moveTo(
                            BMP_WIDTH - BORDER_WIDTH,
                            TOP_CAP_HEIGHT + BORDER_WIDTH
                    );
                    smallShadowPath.lineTo(
                            BMP_WIDTH,
                            TOP_CAP_HEIGHT + 2 * BORDER_WIDTH
                    );
                    smallShadowPath.lineTo(
                            BMP_WIDTH,
                            BMP_HEIGHT
                    );
                    smallShadowPath.lineTo(
                            BORDER_WIDTH * 2,
                            BMP_HEIGHT
                    );
                    smallShadowPath.lineTo(
                            BORDER_WIDTH,
                            BMP_HEIGHT - BORDER_WIDTH
                    );
                    smallShadowPath.lineTo(
                            BMP_WIDTH - BORDER_WIDTH,
                            BMP_HEIGHT - BORDER_WIDTH
                    );
                    smallShadowPath.close();
                    // The shader is cleared so the path is filled with the plain shadow color.
                    P.setShader(null);
                    C.drawPath(smallShadowPath, P);
                }
            }

            /*
             * Draw the text
             */
            if (mAppWidgetTheme.hasText && (mAppWidgetTheme.appWidgetStyle
                    == 1
                    || mAppWidgetTheme.appWidgetStyle == 3)) {
                // Only styles 1 and 3 show text, so the outline-only style 2 stays free of digits.
                final String NUMBER = Integer.toString(mBatteryPercentInt);
                final String PERCENT_SYMBOL = "%";

                final int TEXT_COLOR = averageColor(AppWidgetsSettings
                                .getTextColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings
                                .getTextColorFull(getContext(), appWidgetId),
                        mBatteryPercent);
                /*
                 * Prepare the paints
                 */
                P.setStyle(Paint.Style.FILL);
                P.setTextAlign(Paint.Align.LEFT);
                P.setColor(TEXT_COLOR);
                // Copied after the color is set, so the symbol starts with the text color and the
                // same typeface.
                final TextPaint percentSymbolPainter = new TextPaint(P);
                percentSymbolPainter.setTextAlign(Paint.Align.LEFT);
                P.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10
                        , getResources().getDisplayMetrics()));

                P.setTextSize(P.getTextSize()
                        * appWidgetSize / P.measureText(NUMBER)
                        * TEXT_SIZE_RATIO);
                // Width, bounds and position are measured before the stroke enlarges the font, so
                // the centering uses the unstroked size.
                float numberWidth = P.measureText(NUMBER);
                Rect textNumberBounds = new Rect();
                P.getTextBounds(NUMBER, 0, NUMBER.length(), textNumberBounds);
                percentSymbolPainter.setTextSize(P.getTextSize() / 2);
                float percentSymbolWidth = percentSymbolPainter.measureText(PERCENT_SYMBOL);
                Rect textPercentBounds = new Rect();
                percentSymbolPainter.getTextBounds(PERCENT_SYMBOL, 0, PERCENT_SYMBOL.length(), textPercentBounds);
                float xSpace = percentSymbolWidth / 20;
                // Centered in the battery's own width, which is narrower than the widget; the
                // fontDx and fontDy offsets work as in the circle style.
                float x = (BMP_WIDTH - numberWidth - percentSymbolWidth - xSpace) / 2
                        + mAppWidgetTheme.fontDx * P.getTextSize();
                float y = BMP_HEIGHT / 2f + mAppWidgetTheme.fontDy * P.getTextSize();
                // Borderless batteries outline the digits with a stroke of textStrokeRatio times
                // the font size, so the text stays readable where it crosses the fill; bordered
                // ones use none.
                final float STROKE_WIDTH = mAppWidgetTheme.hasBorder
                        ? 0 : P.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                // The font grows by the stroke width so the stroked glyph keeps room for its
                // outline.
                P.setTextSize(P.getTextSize() + STROKE_WIDTH);
                if (STROKE_WIDTH > 0) {
                    /*
                     * Draw the stroke, the color is the progress color
                     */
                    P.setStyle(Paint.Style.FILL_AND_STROKE);
                    // FILL_AND_STROKE with twice the stroke width puts one stroke width outside
                    // each glyph edge, in the progress color.
                    P.setStrokeWidth(2 * STROKE_WIDTH);
                    P.setColor(PROGRESS_COLOR);
                    C.drawText(
                            NUMBER,
                            x - STROKE_WIDTH / 2,
                            y + STROKE_WIDTH / 2,
                            P);
                }
                P.setStyle(Paint.Style.FILL);
                P.setColor(TEXT_COLOR);
                // The plain fill is drawn at the same point, over the stroke, so only the outer
                // rim keeps the progress color.
                C.drawText(
                        NUMBER,
                        x - STROKE_WIDTH / 2,
                        y + STROKE_WIDTH / 2,
                        P);

                // The symbol starts after the unstroked number width plus the gap.
                x += numberWidth + xSpace;

                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case 0:
                        y = y - textNumberBounds.height() + textPercentBounds.height();
                        break;
                    case 1:
                        y = BMP_HEIGHT / 2f + mAppWidgetTheme.fontDy * percentSymbolPainter.getTextSize();
                        break;
                    default:
                        break;
                }

                // The symbol gets its own stroke, scaled from its half-size font, and is drawn in
                // the same two passes as the number.
                final float PERCENT_SYMBOL_STROKE_WIDTH = mAppWidgetTheme.hasBorder
                        ? 0 : percentSymbolPainter.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                percentSymbolPainter.setTextSize(percentSymbolPainter.getTextSize() + PERCENT_SYMBOL_STROKE_WIDTH);
                if (PERCENT_SYMBOL_STROKE_WIDTH > 0) {
                    /*
                     * Draw the stroke, the color is the progress color
                     */
                    percentSymbolPainter.setStyle(Paint.Style.FILL_AND_STROKE);
                    percentSymbolPainter.setStrokeWidth(2 * PERCENT_SYMBOL_STROKE_WIDTH);
                    percentSymbolPainter.setColor(PROGRESS_COLOR);
                    C.drawText(
                            PERCENT_SYMBOL,
                            x - PERCENT_SYMBOL_STROKE_WIDTH / 2,
                            y + PERCENT_SYMBOL_STROKE_WIDTH / 2,
                            percentSymbolPainter);
                }
                percentSymbolPainter.setStyle(Paint.Style.FILL);
                percentSymbolPainter.setColor(TEXT_COLOR);
                C.drawText(
                        PERCENT_SYMBOL,
                        x - PERCENT_SYMBOL_STROKE_WIDTH / 2,
                        y + PERCENT_SYMBOL_STROKE_WIDTH / 2,
                        percentSymbolPainter);
            }
            /*
             * Update to the App Widget
             */
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, BMP);
            return true;
        }

        /**
         * Builds the circle from theme drawables: a background image, a progress image shown only
         * in a clockwise slice as wide as the level, optional start and end caps, then the same
         * text as the plain circle.
         */
        private boolean drawCircleCustomBattery(final int appWidgetId, final int appWidgetSize,
                                                @NonNull RemoteViews remoteViews) {
            /*
             * Settings
             */
            final float TEXT_SIZE_RATIO = AppWidgetsSettings
                    .getTextSizeRatio(getContext(), appWidgetId);
            /*
             * Bitmap size
             */
            final int BMP_HEIGHT = appWidgetSize;
            final int BMP_WIDTH = appWidgetSize;

            final Bitmap BMP = Bitmap.createBitmap(BMP_WIDTH, BMP_HEIGHT, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(BMP);
            final Canvas C = new Canvas(BMP);
            final Paint P = getPaint();
            // Anti-aliasing here also smooths the scaled bitmaps drawn with this paint.
            P.setAntiAlias(true);
            Drawable drawable;
            /*
             * Draw the custom background, if-any
             */
            drawable = ContextCompat.getDrawable(getContext(), mAppWidgetTheme.customBackgroundDrawableId);
            // Only a BitmapDrawable is drawn; any other drawable type is skipped without error.
            if (drawable instanceof BitmapDrawable) {
                final Bitmap rawDrawableBmp = ((BitmapDrawable) drawable).getBitmap();
                /*
                 * Scale the bitmap so that its larger side fits the bitmap.
                 */
                int rawDrawableBmpWidth, rawDrawableBmpHeight;
                rawDrawableBmpWidth = rawDrawableBmp.getWidth();
                rawDrawableBmpHeight = rawDrawableBmp.getHeight();
                // The larger side is fitted to the square. Example: 400 x 300 into 200 gives scale
                // 2, so 200 x 150, drawn at (0, 25).
                float scaleBmp = (float) Math.max(rawDrawableBmpWidth, rawDrawableBmpHeight)
                        / Math.max(BMP_WIDTH, BMP_HEIGHT);
                Bitmap rawDrawableBmpScaled = Bitmap.createScaledBitmap(
                        rawDrawableBmp,
                        Math.round(rawDrawableBmpWidth / scaleBmp),
                        Math.round(rawDrawableBmpHeight / scaleBmp),
                        true);
                /*
                 * Draw horizontal center, vertical center
                 */
                C.drawBitmap(rawDrawableBmpScaled,
                        (BMP_WIDTH - rawDrawableBmpScaled.getWidth()) / 2,
                        (BMP_HEIGHT - rawDrawableBmpScaled.getHeight()) / 2,
                        P
                );
                // The scaled copy is recycled right after drawing; the drawable's own bitmap is
                // not recycled.
                rawDrawableBmpScaled.recycle();
            }
            /*
             * Draw the custom progress, if-any
             */
            drawable = ContextCompat.getDrawable(getContext(), mAppWidgetTheme.customProgressDrawableId);
            // The progress drawable is scaled with the same rule as the background.
            if (drawable instanceof BitmapDrawable) {
                final Bitmap rawDrawableBmp = ((BitmapDrawable) drawable).getBitmap();
                /*
                 * Scale the bitmap so that its larger side fits the bitmap.
                 */
                int rawDrawableBmpWidth, rawDrawableBmpHeight;
                rawDrawableBmpWidth = rawDrawableBmp.getWidth();
                rawDrawableBmpHeight = rawDrawableBmp.getHeight();
                float scaleBmp = (float) Math.max(rawDrawableBmpWidth, rawDrawableBmpHeight)
                        / Math.max(BMP_WIDTH, BMP_HEIGHT);
                // The caps are drawn only between 1% and 99%, so an empty or full ring shows no
                // cap ends.
                if (0.01f <= mBatteryPercent && mBatteryPercent <= 0.99f) {
                    Drawable startingDrawable = null;
                    // A missing or invalid id makes getDrawable throw Resources.NotFoundException,
                    // which is caught so a theme without caps just draws none.
                    try {
                        startingDrawable = ContextCompat.getDrawable(getContext(),
                                mAppWidgetTheme.customProgressStartDrawableId);
                    } catch (Exception e) {
                        startingDrawable = null;
                    }
                    if (startingDrawable instanceof BitmapDrawable) {
                        Bitmap rawStartingDrawableBmp = ((BitmapDrawable) startingDrawable).getBitmap();
                        // The caps keep their own dimensions, so the progress drawable's stay
                        // for its scaling further down.
                        int rawStartingDrawableBmpWidth = rawStartingDrawableBmp.getWidth();
                        int rawStartingDrawableBmpHeight = rawStartingDrawableBmp.getHeight();
                        // The cap is divided by the same scaleBmp as the progress drawable, so it
                        // keeps its size relative to the ring art.
                        Bitmap rawStartingDrawableBmpScaled = Bitmap.createScaledBitmap(
                                rawStartingDrawableBmp,
                                Math.round(rawStartingDrawableBmpWidth / scaleBmp),
                                Math.round(rawStartingDrawableBmpHeight / scaleBmp),
                                true);
                        /*
                         * Draw the starting drawable
                         */
                        C.drawBitmap(rawStartingDrawableBmpScaled, 0, 0, P);
                    }
                    Drawable endingDrawable = null;
                    try {
                        endingDrawable = ContextCompat.getDrawable(getContext(),
                                mAppWidgetTheme.customProgressEndDrawableId);
                    } catch (Exception e) {
                        endingDrawable = null;
                    }
                    if (endingDrawable instanceof BitmapDrawable) {
                        Bitmap rawEndingDrawableBmp = ((BitmapDrawable) endingDrawable).getBitmap();
                        int rawEndingDrawableBmpWidth = rawEndingDrawableBmp.getWidth();
                        int rawEndingDrawableBmpHeight = rawEndingDrawableBmp.getHeight();
                        Bitmap rawEndingDrawableBmpScaled = Bitmap.createScaledBitmap(
                                rawEndingDrawableBmp,
                                Math.round(rawEndingDrawableBmpWidth / scaleBmp),
                                Math.round(rawEndingDrawableBmpHeight / scaleBmp),
                                true);
                        /*
                         * Draw the ending drawable, rotated to the current level
                         */
                        Matrix drawMatrix = new Matrix();
                        // Rotated about its own center by the level's angle: 0.25 gives 90
                        // degrees, moving the end cap round to the right-hand side.
                        drawMatrix.postRotate(360 * (mBatteryPercent),
                                rawEndingDrawableBmpScaled.getWidth() / 2f,
                                rawEndingDrawableBmpScaled.getHeight() / 2f);
                        // Drawn at the origin through the matrix, so the cap must be sized to the
                        // same square as the ring art to line up.
                        C.drawBitmap(rawEndingDrawableBmpScaled,
                                drawMatrix, P);
                    }
                }
                // Scaled after the caps are drawn, so the ring slice is drawn over them.
                Bitmap rawDrawableBmpScaled = Bitmap.createScaledBitmap(
                        rawDrawableBmp,
                        Math.round(rawDrawableBmpWidth / scaleBmp),
                        Math.round(rawDrawableBmpHeight / scaleBmp),
                        true);
                /*
                 * Clip a slice from the center, clockwise from the top
                 */
                C.save();
                Path clipPath = new Path();
                // The point on the ring sits on the circle fitted inside the square, while the
                // corner points below lie outside it, so the wedge still covers the ring's full
                // thickness.
                float radius = Math.min(BMP_WIDTH, BMP_HEIGHT) / 2f;
                float x1, y1, x2, y2;
                x1 = BMP_WIDTH / 2f;
                y1 = BMP_HEIGHT / 2f;
                // The angle starts at the top (minus pi / 2) and grows clockwise on screen,
                // because y grows downward. At 0.6 it is 216 - 90 = 126 degrees, a point below and
                // left of the center.
                x2 = x1 + (float) Math.cos(2 * Math.PI * mBatteryPercent - Math.PI / 2) * radius;
                y2 = y1 + (float) Math.sin(2 * Math.PI * mBatteryPercent - Math.PI / 2) * radius;
                clipPath.moveTo(x1, y1);
                clipPath.lineTo(x2, y2);
                // The path walks back from the level point to the top center through only the
                // corners that the slice has passed. Example at 0.6: bottom-left and bottom-right
                // are added, the top-left is not, then top-right and top center close the wedge.
                if (mBatteryPercent > 0.75f) {
                    clipPath.lineTo(0, 0);
                }
                if (mBatteryPercent > 0.50f) {
                    clipPath.lineTo(0, BMP_HEIGHT);
                }
                if (mBatteryPercent > 0.25f) {
                    clipPath.lineTo(BMP_WIDTH, BMP_HEIGHT);
                }
                // The top-right corner and the top center are always added, so even a small level
                // closes into a wedge from 12 o'clock.
                clipPath.lineTo(BMP_WIDTH, 0);
                clipPath.lineTo(BMP_WIDTH / 2f, 0);
                clipPath.close();
                C.clipPath(clipPath);
                /*
                 * Draw horizontal center, vertical center
                 */
                C.drawBitmap(rawDrawableBmpScaled,
                        (BMP_WIDTH - rawDrawableBmpScaled.getWidth()) / 2,
                        (BMP_HEIGHT - rawDrawableBmpScaled.getHeight()) / 2,
                        P
                );
                // The scaled copy is recycled before the clip is removed; restore() brings the
                // canvas back to its unclipped state for the text.
                rawDrawableBmpScaled.recycle();
                C.restore();
            }
            /*
             * Draw the text
             */
            if (mAppWidgetTheme.hasText) {
                // Same text layout as drawCircleBattery: the number scaled from a 10 sp reference
                // to TEXT_SIZE_RATIO of the width, with a half-size "%" placed by the theme's
                // gravity.
                final String NUMBER = Integer.toString(mBatteryPercentInt);
                final String PERCENT_SYMBOL = "%";
                /*
                 * Prepare the paints
                 */
                P.setStyle(Paint.Style.FILL);
                P.setTextAlign(Paint.Align.LEFT);
                P.setColor(averageColor(AppWidgetsSettings
                                .getTextColorLow(getContext(), appWidgetId),
                        AppWidgetsSettings
                                .getTextColorFull(getContext(), appWidgetId),
                        mBatteryPercent));
                final TextPaint percentSymbolPainter = new TextPaint(P);
                percentSymbolPainter.setTextAlign(Paint.Align.LEFT);
                P.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10
                        , getResources().getDisplayMetrics()));

                P.setTextSize(P.getTextSize()
                        * appWidgetSize / P.measureText(NUMBER)
                        * TEXT_SIZE_RATIO);
                float numberWidth = P.measureText(NUMBER);
                Rect textNumberBounds = new Rect();
                P.getTextBounds(NUMBER, 0, NUMBER.length(), textNumberBounds);
                percentSymbolPainter.setTextSize(P.getTextSize() / 2);
                float percentSymbolWidth = percentSymbolPainter.measureText(PERCENT_SYMBOL);
                Rect textPercentBounds = new Rect();
                percentSymbolPainter.getTextBounds(PERCENT_SYMBOL, 0, PERCENT_SYMBOL.length(), textPercentBounds);
                float xSpace = percentSymbolWidth / 20;
                float x = (appWidgetSize - numberWidth - percentSymbolWidth - xSpace) / 2
                        + mAppWidgetTheme.fontDx * P.getTextSize();
                float y = appWidgetSize / 2f + mAppWidgetTheme.fontDy * P.getTextSize();
                C.drawText(NUMBER, x, y, P);
                x += numberWidth + xSpace;
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case 0:
                        y = y - textNumberBounds.height() + textPercentBounds.height();
                        break;
                    case 1:
                        y = appWidgetSize / 2f + mAppWidgetTheme.fontDy * percentSymbolPainter.getTextSize();
                        break;
                    default:
                        break;
                }
                C.drawText(PERCENT_SYMBOL, x, y, percentSymbolPainter);
            }
            /*
             * Update to the App Widget
             */
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, BMP);
            return true;
        }

        /**
         * Draws a square image from theme drawables: the background in full, then the progress
         * drawable shown only from the level line down; no text is drawn.
         */
        private boolean drawRectangleCustomBattery(final int appWidgetId, final int appWidgetSize,
                                                   @NonNull RemoteViews remoteViews) {
            /*
             * Bitmap size
             */
            final int BMP_HEIGHT = appWidgetSize;
            final int BMP_WIDTH = appWidgetSize;

            final Bitmap BMP = Bitmap.createBitmap(BMP_WIDTH, BMP_HEIGHT, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(BMP);
            final Canvas C = new Canvas(BMP);
            final Paint P = getPaint();
            P.setAntiAlias(true);
            Drawable drawable;
            /*
             * Draw the custom background, if-any
             */
            drawable = ContextCompat.getDrawable(getContext(), mAppWidgetTheme.customBackgroundDrawableId);
            if (drawable instanceof BitmapDrawable) {
                final Bitmap rawDrawableBmp = ((BitmapDrawable) drawable).getBitmap();
                /*
                 * Scale the bitmap so that its larger side fits the bitmap.
                 */
                int rawDrawableBmpWidth, rawDrawableBmpHeight;
                rawDrawableBmpWidth = rawDrawableBmp.getWidth();
                rawDrawableBmpHeight = rawDrawableBmp.getHeight();
                float scaleBmp = (float) Math.max(rawDrawableBmpWidth, rawDrawableBmpHeight)
                        / Math.max(BMP_WIDTH, BMP_HEIGHT);
                Bitmap rawDrawableBmpScaled = Bitmap.createScaledBitmap(
                        rawDrawableBmp,
                        Math.round(rawDrawableBmpWidth / scaleBmp),
                        Math.round(rawDrawableBmpHeight / scaleBmp),
                        true);
                /*
                 * Draw horizontal center, vertical center
                 */
                C.drawBitmap(rawDrawableBmpScaled,
                        (BMP_WIDTH - rawDrawableBmpScaled.getWidth()) / 2,
                        (BMP_HEIGHT - rawDrawableBmpScaled.getHeight()) / 2,
                        P
                );
                rawDrawableBmpScaled.recycle();
            }
            /*
             * Draw the custom progress, if-any
             */
            drawable = ContextCompat.getDrawable(getContext(), mAppWidgetTheme.customProgressDrawableId);
            if (drawable instanceof BitmapDrawable) {
                final Bitmap rawDrawableBmp = ((BitmapDrawable) drawable).getBitmap();
                /*
                 * Scale the bitmap so that its larger side fits the bitmap.
                 */
                int rawDrawableBmpWidth, rawDrawableBmpHeight;
                rawDrawableBmpWidth = rawDrawableBmp.getWidth();
                rawDrawableBmpHeight = rawDrawableBmp.getHeight();
                float scaleBmp = (float) Math.max(rawDrawableBmpWidth, rawDrawableBmpHeight)
                        / Math.max(BMP_WIDTH, BMP_HEIGHT);
                Bitmap rawDrawableBmpScaled = Bitmap.createScaledBitmap(
                        rawDrawableBmp,
                        Math.round(rawDrawableBmpWidth / scaleBmp),
                        Math.round(rawDrawableBmpHeight / scaleBmp),
                        true);
                /*
                 * Clip away the empty top part, then draw horizontal center, vertical center
                 */
                C.save();
                Path clipPath = new Path();
                // The rectangle covers the empty part above the level. Example: height 200 at 0.75
                // gives a strip 50 px tall.
                clipPath.addRect(0, 0,
                        BMP_WIDTH,
                        BMP_HEIGHT * (1f - mBatteryPercent),
                        Path.Direction.CW);
                // DIFFERENCE removes that strip from the clip, so the progress art shows only from
                // y = 50 downward, rising as the battery charges.
                C.clipPath(clipPath, Region.Op.DIFFERENCE);
                C.drawBitmap(rawDrawableBmpScaled,
                        (BMP_WIDTH - rawDrawableBmpScaled.getWidth()) / 2,
                        (BMP_HEIGHT - rawDrawableBmpScaled.getHeight()) / 2,
                        P
                );
                // The scaled copy is recycled before restore(); the bitmap passed to remoteViews
                // is kept in the cache until the run ends.
                rawDrawableBmpScaled.recycle();
                C.restore();
            }

            /*
             * Update to the App Widget
             */
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, BMP);
            return true;
        }
    }
}
