package com.MiraLor.JustinBieber.OfflineSongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part where Robolectric does not: starts the services that the app asks for, one
 * instance a class as Android keeps them (a service that stopped itself is destroyed before its
 * next start), idles the main looper, and records the local broadcasts of the given actions.
 */
final class AndroidHost {
    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AndroidHost(String... actions) {
        // each test is a new process, with a new local broadcast manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /* The running instance of a service, created when there is none */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service running = services.get(serviceClass.getName());
        if (running != null && shadowOf(running).isStoppedBySelf()) {
            running.onDestroy();
            running = null;
        }
        if (running == null) {
            running = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), running);
        }
        return (T) running;
    }

    /* Delivers each started service intent to its service */
    void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    /* Runs services and the main looper until done holds; fails after ten seconds */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; broadcasts: " + actions());
            Thread.sleep(5);
        }
    }

    /* The last recorded broadcast of an action, or null */
    Intent received(String action) {
        Intent last = null;
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) last = intent;
        return last;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }

    void destroy() {
        for (Service service : services.values()) service.onDestroy();
    }
}
