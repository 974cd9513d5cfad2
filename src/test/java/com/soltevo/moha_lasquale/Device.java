package com.soltevo.moha_lasquale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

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
    private int startId;

    Device() {
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent(app, AudioService.class);
        shadow.setComponentNameAndServiceForBindService(bind.getComponent(), service(bind).get().onBind(bind));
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
     * worker threads.
     */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end || shadow.peekNextStartedService() != null);
    }
}
