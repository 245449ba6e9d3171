/*
 * Plays the host side of app widgets for Robolectric tests. providers reads each receiver's widget
 * XML, bind binds ids from 1 upward with launcher-style size options, and update delivers the
 * update broadcast to the one named receiver. runServices feeds every started service intent to
 * one long-lived service instance and waits for its off-thread work. view and image then read the
 * result back from the manager's shadow, so calls go providers, bind, setBatteryLevel, update,
 * then view or image.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's part, for the tests and the example: binds widgets as a launcher would, puts the
 * battery level in the sticky ACTION_BATTERY_CHANGED, sends the providers their update and runs
 * the service intents that they start until the service is idle.
 */
public class WidgetHost {

    /** Copies each RemoteViews through a Parcel before it is applied, as the system does. */
    @Implements(AppWidgetManager.class)
    public static class ParcellingAppWidgetManager extends ShadowAppWidgetManager {
        /** The thread of the last update. */
        public static Thread updateThread;

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Kept so a test can check that drawing ran off the main thread.
            updateThread = Thread.currentThread();
            final Parcel parcel = Parcel.obtain();
            // The shadow only ever sees what survives writing and reading back, never the caller's
            // own object.
            views.writeToParcel(parcel, 0);
            // Rewinds before reading back; without it createFromParcel would start at the end of
            // the written data.
            parcel.setDataPosition(0);
            super.updateAppWidget(appWidgetId, RemoteViews.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * One controller for the host's whole life, so every intent reaches the same service instance
     * and tests can check whether it stopped itself.
     */
    private ServiceController<MaterialBatteryAppWidgetsUpdaterService> mService;
    /**
     * Raised before each start, so each command gets a new start id, as the system gives.
     */
    private int mStartId;
    /**
     * Starts at 1 because 0 is AppWidgetManager.INVALID_APPWIDGET_ID.
     */
    private int mNextAppWidgetId = 1;

    /** The providers that the manifest declares, in its order, with the info of their XML. */
    public List<AppWidgetProviderInfo> providers() throws Exception {
        final PackageManager pm = app.getPackageManager();
        final List<AppWidgetProviderInfo> providers = new ArrayList<>();
        for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            final XmlResourceParser parser = receiver.loadXmlMetaData(pm,
                    AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            // Receivers without widget meta-data are skipped. The loop after this line advances to
            // the root element, so the attribute set holds that tag's attributes.
            if (parser == null) continue;
            while (parser.next() != XmlPullParser.START_TAG) ;
            // The indices read below, 0 to 2, are the positions in this array.
            final TypedArray a = app.getResources().obtainAttributes(Xml.asAttributeSet(parser),
                    new int[]{android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
            final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(receiver.packageName, receiver.name);
            // getDimensionPixelSize turns the XML's dp into pixels; a missing value gives 0.
            info.minWidth = a.getDimensionPixelSize(0, 0);
            info.minHeight = a.getDimensionPixelSize(1, 0);
            info.initialLayout = a.getResourceId(2, 0);
            a.recycle();
            providers.add(info);
        }
        return providers;
    }

    /** Binds a widget with the options a launcher gives: its minimum size, in dp. */
    public int bind(AppWidgetProviderInfo info) {
        final float density = app.getResources().getDisplayMetrics().density;
        final Bundle options = new Bundle();
        // Options are in dp, as launchers give them: 220 px at density 2 becomes 110.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Math.round(info.minWidth / density));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Math.round(info.minHeight / density));
        return bind(info, options);
    }

    public int bind(AppWidgetProviderInfo info, Bundle options) {
        shadowOf(manager).addInstalledProvider(info);
        final int appWidgetId = mNextAppWidgetId++;
        // Options may be null, which leaves the widget with no size options.
        manager.bindAppWidgetIdIfAllowed(appWidgetId, info.provider, options);
        return appWidgetId;
    }

    public void setBatteryLevel(int level) {
        // Sticky, so readers that look up ACTION_BATTERY_CHANGED later still get it. With scale
        // 100 the level is a percent, 25 meaning a quarter full.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Sends the provider its update for these widgets, then runs the services that it starts. */
    public void update(ComponentName provider, int... appWidgetIds) throws InterruptedException {
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Robolectric hands an explicit broadcast to every receiver of its action; the system, to
        // that component alone.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent))
            if (receiver.getClass().getName().equals(provider.getClassName())) receiver.onReceive(app, intent);
        runServices();
    }

    /** Runs each service intent started so far, on one service, until the service is idle. */
    public MaterialBatteryAppWidgetsUpdaterService runServices() throws InterruptedException {
        // Runs work already posted to the main looper first, so services started from there are in
        // the queue.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (mService == null)
                mService = Robolectric.buildService(MaterialBatteryAppWidgetsUpdaterService.class).create();
            mService.withIntent(intent).startCommand(0, ++mStartId);
            // The service works on another thread, so each pass sleeps briefly to let it run, then
            // drains what it posted to the main looper, until getServiceState() returns -1.
            do {
                Thread.sleep(5);
                shadowOf(getMainLooper()).idle();
            } while (mService.get().getServiceState() != -1);
        }
        // null when no service intent was ever started.
        return mService == null ? null : mService.get();
    }

    public View view(int appWidgetId, int viewId) {
        // getViewFor is null for a widget never updated, so call this only after update.
        return shadowOf(manager).getViewFor(appWidgetId).findViewById(viewId);
    }

    public Bitmap image(int appWidgetId) {
        // Expects the widget to draw into an ImageView holding a BitmapDrawable; anything else
        // throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) view(appWidgetId, R.id.mbw_31f102d8__image))
                .getDrawable()).getBitmap();
    }
}
