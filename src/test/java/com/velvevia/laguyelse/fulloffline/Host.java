/*
 * Stands in for the Android machinery that these tests need. The constructor resets static
 * singletons and registers one receiver that appends every matching local broadcast to heard.
 * service keeps one lazily created instance per Service class, and start feeds an explicit intent
 * to that instance's onStartCommand. until repeatedly idles the main looper and drains the
 * started-service queue through start until a condition holds. await and last search heard for
 * broadcasts by action suffix. A Host must be built before the code it observes registers
 * anything, because its constructor discards the shared LocalBroadcastManager.
 */
package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: runs each intent that the app starts
 * through its service, one instance per class, hands bindService AudioCacheService's own binder,
 * and hears local broadcasts. It also clears the static state that outlives a Robolectric test.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so tests can iterate it with for-each while the receiver appends,
     * without a ConcurrentModificationException.
     */
    final List<Intent> heard = new CopyOnWriteArrayList<>();
    /**
     * One instance per class, so repeated starts of one service reach the same object, as Android
     * does.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Pre-incremented in start, so the first start id passed is 1.
     */
    private int startId;
    /**
     * Robolectric records bindService's intent among the started ones; Android starts nothing
     * for it.
     */
    private final Intent bind = new Intent(app, AudioCacheService.class);

    Host(final String... actions) {
        // Clearing the singleton drops receivers registered by earlier tests; the receiver below
        // then registers on a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        Audioplayer_1586623388_ba194a1734_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1586623387_c6a82c4a88_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only when it holds every category that the intent carries, so this lets
        // broadcasts tagged CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * A host that hears AudioCacheService's broadcasts.
     */
    static Host cache() {
        final String prefix = "com.example.laguyelse.fulloffline.AudioCache.broadcast.";
        return new Host(prefix + "LOADED", prefix + "SAVED", prefix + "ERROR", prefix + "DELETED", prefix + "STATUS_CHANGE",
                prefix + "DOWNLOADING", prefix + "DOWNLOADED", prefix + "ALREADY_IN_CACHE");
    }

    /**
     * AudioCacheService as a bound client gets it.
     */
    AudioCacheService cacheService() {
        // Goes through onBind and ServiceBinder.getService, the route a bound client takes, so the
        // instance is the same one that start feeds.
        return (AudioCacheService) ((ServiceBinder<?>) service(AudioCacheService.class).onBind(null)).getService();
    }

    /**
     * The live instance of the service class, created on first use; AudioCacheService's binder is
     * registered for bindService.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create runs the service's onCreate once, when the instance is first built.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            if (type == AudioCacheService.class) {
                // After this, a bindService whose intent equals bind is connected to this
                // instance's binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        bind, new ComponentName(app, type), service.onBind(bind));
            }
        }
        return (T) service;
    }

    /**
     * Runs the intent through its service's onStartCommand, as Android does.
     */
    void start(final Intent intent) {
        // Without this check the drain in until would deliver the recorded bind intent to
        // onStartCommand.
        if (intent.filterEquals(bind)) {
            return;
        }
        // asSubclass throws ClassCastException when the intent names a class that is not a
        // Service.
        service(classOf(intent).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }

    /**
     * The class that an explicit intent names.
     */
    Class<?> classOf(final Intent intent) {
        try {
            // Works only for explicit intents; an implicit intent has no component, so this throws
            // NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper and runs the services the app started until done holds, for at most
     * ten seconds.
     */
    void until(final BooleanSupplier done) {
        // Deadline of ten seconds from the first call.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted main-thread work, including local broadcast delivery, before the queue
            // is drained.
            shadowOf(Looper.getMainLooper()).idle();
            // Loops until the queue is empty, so services started by a service run in this same
            // pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            // Checked after a full pass, so the condition sees everything that was delivered in
            // it.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError; the message lists every broadcast heard, to show how
                // far the work got.
                fail("timed out; heard " + heard);
            }
            try {
                // The short sleep gives background download and load threads time between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The last broadcast heard whose action ends with the name, waited for.
     */
    Intent await(final String name) {
        until(() -> last(name) != null);
        return last(name);
    }

    Intent last(final String name) {
        // Searches from the end so the latest match wins. Prepending "." keeps "LOADED" from
        // matching "PLAYLIST_LOADED" or "PLAYLIST_NOT_LOADED", which end in "_LOADED".
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().endsWith("." + name)) {
                return heard.get(i);
            }
        }
        return null;
    }
}
