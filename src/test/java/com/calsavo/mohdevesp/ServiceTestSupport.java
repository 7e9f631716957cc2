/*
 * Gives service tests what the Android system would otherwise provide: a receiver on
 * LocalBroadcastManager that records every local broadcast in order, and a runner that takes the
 * services the code under test started from Robolectric's queue and handles them one at a time.
 * Tests call listen first, then trigger work, then runNextService or runStartedServices, then look
 * at received with last. @After unregisters the receiver and destroys any AudioCacheService made
 * with createCacheService, so no test sees another's broadcasts.
 */
package com.calsavo.mohdevesp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for service tests: records local broadcasts, and runs the services that
 * the code started, as Android would.
 */
abstract class ServiceTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, oldest first, across all the actions passed to listen.
     */
    final List<Intent> received = new ArrayList<Intent>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    ServiceController<AudioCacheService> cacheService;

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // One receiver serves every action; a second call to listen registers it again with a new
        // filter.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    AudioCacheService createCacheService() {
        // create runs onCreate, so the service is set up as the system would before any command
        // reaches it.
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        return cacheService.get();
    }

    /** LocalBroadcastManager outlives a test: what a test registered there goes with it. */
    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (cacheService != null) cacheService.destroy();
    }

    /** The last broadcast received with this action, or null. */
    Intent last(String action) {
        Intent found = null;
        // Scans the whole list and keeps overwriting found, so the latest match wins.
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, which is where local broadcasts sent from the
        // code are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service that was started, then delivers what it broadcast; null when none. */
    @SuppressWarnings("unchecked")
    Intent runNextService() throws Exception {
        // Removes the intent from the queue of started services, so each one is run only once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Every started service is taken to be an IntentService, named by its component's
            // class.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent calls onHandleIntent on this thread, so the service's work is finished
            // when it returns.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            idle();
        }
        return intent;
    }

    void runStartedServices() throws Exception {
        // Services started while one runs join the queue, so this keeps going until the whole
        // chain is done.
        while (runNextService() != null) {
        }
    }

    /** Waits for work on a background thread, such as a FileDeleteTask, to come back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks every 10 ms for up to five seconds, idling the main looper each time so callbacks
        // posted back from the background thread can run.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test when the condition still does not hold once the time runs out.
        assertTrue(done.getAsBoolean());
    }
}
