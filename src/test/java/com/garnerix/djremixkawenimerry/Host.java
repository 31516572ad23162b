/*
 * Keeps one instance per service class in a map, so that bind, service and deliver all act on the
 * same object a test inspects. The constructor installs a 2000 ms media provider and binds
 * AudioService, so a Host has to exist before any screen binds. deliver drains the queue of
 * started services, handing each intent to a stored instance or to a short-lived IntentService,
 * and idles the main looper between steps. serveStation stands apart and serves a fixed playlist
 * over local HTTP.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does for the app and Robolectric leaves to the caller: the media
 * player is told how long every data source plays, bound services hand out their binders, and
 * the intents that the app starts services with are delivered to those services.
 */
final class Host {
    /** One running instance per plain service class, as on a device. */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every Host in the same test shares this application, so its started-service queue and
     * bindings carry over when a new Host is built.
     */
    final Application app = RuntimeEnvironment.getApplication();

    Host() {
        // Every source plays for 2 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // Bound here so the first screen's bindService receives this service's binder.
        bind(AudioService.class);
    }

    /** Creates the service (once) and hands its onBind binder to every bindService for it. */
    <S extends Service> S bind(Class<S> cls) {
        S service = service(cls);
        // onBind runs once here, so every bindService for the class gets that one binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        return service;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // create() runs onCreate only for the first request; later calls return the stored
        // instance.
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /**
     * Delivers every intent the app has started services with, and whatever those start in turn,
     * then runs the main looper so that the broadcasts they send arrive. An IntentService gets its
     * intent in onStartCommand, and the call waits until its worker thread has handled it.
     */
    @SuppressWarnings("unchecked")
    void deliver() {
        Intent intent;
        // Intents queued by a service while it is being handled are picked up in the same loop;
        // the cap of 100 ends a chain of services that keep starting each other, and i + 1 gives
        // each onStartCommand a rising start id.
        for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedService()) != null; i++) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // A fresh IntentService for each intent: created, handed the intent, its
                    // worker looper drained so onHandleIntent has finished, then destroyed.
                    IntentServiceController<IntentService> controller = Robolectric.buildIntentService((Class<IntentService>) cls, intent).create();
                    controller.get().onStartCommand(intent, 0, 1);
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                    controller.destroy();
                } else {
                    service((Class<Service>) cls).onStartCommand(intent, 0, i + 1);
                }
            } catch (ClassNotFoundException e) {
                // A component whose class cannot be found fails the test rather than being
                // skipped.
                throw new AssertionError(e);
            }
            // Idling after each intent lets that step's broadcasts arrive before the next intent
            // is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also runs when the queue was empty, so pending main-thread work always completes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves the sample station's playlist on this machine, where the test hosts file points
     * radio.example.com. The caller stops the server.
     */
    static HttpServer serveStation() throws IOException {
        // Fixed loopback port 8000; create throws if the port is already taken.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        station.createContext("/listen.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A PLS playlist with a single entry.
                byte[] body = "[playlist]\nFile1=http://radio.example.com:8000/stream\nNumberOfEntries=1\n".getBytes("UTF-8");
                // The length is known in advance, so it is sent as the content length before the
                // body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        station.start();
        return station;
    }
}
