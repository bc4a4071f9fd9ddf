/*
 * Each test builds one host. The constructor mounts storage, fixes media durations and registers
 * AudioService's binder for bindService. run() drains the queue of started services. It gives each
 * IntentService a fresh instance per intent and sends other services to one cached instance per
 * class, idling the main looper around each step.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part under Robolectric, where startService only records the intent and a
 * binding connects only to a service the host supplies: it runs each started service and
 * connects the bound AudioService. Storage is mounted, and every track "decodes" as two seconds of sound.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class, so repeated starts reach the same service, and the bound
     * AudioService is the one that also receives starts.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** The intents run, in order. */
    final List<Intent> ran = new ArrayList<>();

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Service audio = service(AudioService.class);
        // bindService for AudioService now connects to the cached instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Runs the started services' intents, and what they start in turn, until none is left. */
    void run() throws Exception {
        // Idling first runs main-looper work already posted, which may itself start services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran.add(intent);
            // The intent must name an explicit component; its class is loaded by name and must be
            // a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService per intent, and handleIntent runs on the calling thread, so
                // the work is done when this returns.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                // Every non-IntentService start uses flags 0 and startId 1.
                service(type).onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets posted work queue further starts before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
