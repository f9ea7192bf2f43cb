/*
 * Stands in for the Android system around the app's services in Robolectric tests. Each service
 * class gets one live instance, created on demand, and its binder is registered for the screens'
 * bind intents. run alternates between draining the main looper and the queue of started services
 * until both are empty. AsyncTasks run inline and media players report a fixed duration, so
 * results arrive during run without waiting on threads.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services under Robolectric as Android would for the screens: binds give the live
 * service's binder, started intents reach the service, an IntentService handles each intent in a
 * new instance, and background tasks finish before the main thread goes on. Every track plays for
 * TRACK_MILLIS.
 */
final class AppHost {
    /**
     * 90000 ms is 90 s, which the m:ss form writes as "1:30".
     */
    static final int TRACK_MILLIS = 90000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class. Binds and started intents for classes other than
     * IntentService share that instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * One counter across all services, so every onStartCommand gets a new start id.
     */
    private int startId;

    AppHost() {
        // This happens before any service is built, so new services and receivers register on
        // fresh process-wide state.
        forgetProcessState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Runnable::run executes each AsyncTask's background work on the calling thread instead of
        // a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.bind("com.mivorio.dev614087.app1006430.audio.action.START", AudioService.class);
        this.bind("com.mivorio.dev614087.app1006430.audio.action.PLAY", AudioService.class);
        this.bind("com.mivorio.dev614087.app1006430.AudioCache.action.START", AudioCacheService.class);
    }

    // Drops the process-wide state a previous test left behind: the broadcast manager with its
    // receivers, and the cache registry.
    static void forgetProcessState() {
        forget(LocalBroadcastManager.class, "mInstance");
        forget(AudioCacheService.class, "cacheRegistry");
    }

    private static void forget(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            // A null target sets the static field itself, and the value written is null.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A field that is missing or not writable fails the test at once.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The first call for a class builds and creates the service, and later calls return that
        // same object.
        return (T) this.services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private void bind(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, this.app, type);
        // The binder comes from the live instance, so bound screens talk to the same object that
        // started intents reach.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), this.service(type).onBind(intent));
    }

    // Delivers the started services' intents and the main thread's messages until nothing is left.
    void run() {
        // The main thread's messages are handled first, so services started during setup are
        // already queued when the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            this.deliver(intent);
            // Each delivery can post messages or start more services, so the looper is idled again
            // and the queue is read anew.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!IntentService.class.isAssignableFrom(type)) {
                this.service(type).onStartCommand(intent, 0, ++this.startId);
                return;
            }
            // Each IntentService intent gets a freshly created instance, destroyed right after the
            // intent is handled.
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            // Intents whose action ends in ".action.CANCEL" go through onStartCommand rather than
            // onHandleIntent.
            if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                controller.get().onStartCommand(intent, 0, ++this.startId);
            } else {
                // onHandleIntent is called directly and synchronously on the test thread.
                // getDeclaredMethod finds it only when the service class itself declares it;
                // otherwise the AssertionError below fails the test.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            }
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
