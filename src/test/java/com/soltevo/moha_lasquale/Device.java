package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part under Robolectric: it runs the services the app starts and binds, and its
 * decoder plays every track for a second. Robolectric itself only records those requests.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private int startId;

    Device() {
        newProcess();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent(app, AudioService.class);
        shadow.setComponentNameAndServiceForBindService(bind.getComponent(), service(bind).get().onBind(bind));
    }

    /**
     * What the device's decoder reads from an asset track's tags (title, artist, album, year), or,
     * with none given, that it can't read the track. It tells the tracks apart by where they start
     * in the package.
     */
    void tags(String asset, String... tags) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source = DataSource.toDataSource("asset at " + app.getAssets().openFd(asset).getStartOffset());
        if (tags.length == 0) {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not a sound"));
        }
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < tags.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
    }

    /** A new process: no broadcast receivers or cache maps of an earlier test's screens. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cache2", null);
    }

    AudioService audioService() {
        return (AudioService) service(new Intent(app, AudioService.class)).get();
    }

    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    /**
     * Lets the given time pass: runs the main looper, the services started meanwhile and their
     * worker threads, until the time is up and the work it started is done.
     */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
            background.runAll();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end || shadow.peekNextStartedService() != null
                || background.hasQueuedTasks() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps the screen with the given title in the launcher's list; gives the screen it starts. */
    static String openFromLauncher(int title) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (launcher.getString(title).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens a screen as the launcher does and lets it load its playlist. */
    <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        run(500);
        return activity;
    }

    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    static void contextMenu(Activity screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The user's part of setting a sound: with shared storage mounted and system settings not yet
     * writable, accepts the screen's request, allows it on the system's settings page, then grants
     * the storage permission. The screen then starts SetRingtoneService.
     */
    void denyWriteSettings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    void allowTheSoundPermissions(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run(300);
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
