/*
 * Plays the Android host's part in Robolectric tests. A local HTTP server serves predictable
 * bodies, queued service starts are run one at a time through onHandleIntent, and local broadcasts
 * are recorded after the main looper is idled. reset clears process-wide singletons so tests don't
 * see each other's receivers or caches. runNextStartedService and handle both end with idle, so
 * broadcasts sent during the work reach the lists that record returned.
 */
package com.quatelin.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part in the tests: runs each service that the code starts, delivers local
 * broadcasts, and serves audio on 127.0.0.1.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what outlives a test in this process, and runs AsyncTasks on the calling thread.
     */
    static void reset() {
        // LocalBroadcastManager keeps one instance per process; dropping it discards the receivers
        // that earlier tests registered, so record starts from an empty set.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AudioCacheService's static caches field is set back to null, so each test starts without
        // what a previous test stored there.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs every task queued on the main looper; broadcasts sent through
     * LocalBroadcastManager.sendBroadcast reach receivers when it runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the next intent that was started on a new instance of its service, as IntentService's
     * worker would, then delivers what it broadcast. Returns that intent.
     */
    static Intent runNextStartedService() throws Exception {
        // Takes the oldest start not yet consumed; with none queued this is null and the next line
        // throws, so callers must have started a service first.
        Intent intent = shadowOf(app()).getNextStartedService();
        Class<? extends Service> serviceClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        handle(Robolectric.buildService(serviceClass, intent).create().get(), intent);
        return intent;
    }

    static void handle(Service service, Intent intent) {
        // onHandleIntent is protected, so it is reached by reflection and runs on the caller's
        // thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        idle();
    }

    /**
     * The local broadcasts of these actions, as they arrive.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories only matches a filter holding all of them, so adding
        // CATEGORY_DEFAULT keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the part after the last dot, so
            // "com.quatelin.offline.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Serves "audio of PATH" as audio/mpeg for each path, except /missing.mp3 (404) and
     * /page.mp3 (text/html).
     */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = audio(path);
                exchange.getResponseHeaders().set("Content-Type",
                        path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The 404 and the HTML responses still send the same body, with its exact length
                // as Content-Length.
                exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each line is "audio of ", then the path, then a newline, repeated 2000 times. For "/one.mp3"
     * that is 18 bytes a line and 36000 bytes in all, and different paths give different bodies.
     */
    static byte[] audio(String path) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            text.append("audio of ").append(path).append('\n');
        }
        return text.toString().getBytes();
    }
}
