/*
 * Plays the system's part for the app under Robolectric. launch registers the two services for
 * binding and creates the launcher activity. pump then loops: it idles the main looper and turns
 * each started activity, started service and finishing activity into a creation, a start command
 * or a destruction, until a pass finds nothing. activities is the back stack with the front last.
 * callers records which activity was in front when each one was created, so that results go back
 * to it. services holds one created controller per class.
 */
package com.zalvitia.fgma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalvitia.fgma.service.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Does Android's part for the app under Robolectric, and no more: launches the launcher activity
 * and every activity or service that the app asks for, hands the binders of the services it binds
 * to bindService, delivers activity results, destroys what finishes, and runs the main looper.
 */
public class AppRunner {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Maps each created activity to the activity that was in front at its creation, or to null for
     * the first one. finished returns results along this link.
     */
    private final Map<ActivityController<?>, ActivityController<?>> callers = new HashMap<>();
    /**
     * One controller per service class, created once by service() and destroyed by stop.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Started activities that are no part of the app (system screens, viewers), for the test. */
    public final List<Intent> systemActivities = new ArrayList<>();

    /**
     * One TLS context per host, kept across tests, so keytool runs at most once per host in a JVM.
     */
    private static final Map<String, SSLContext> certificates = new HashMap<>();

    /**
     * An HTTPS server on this machine for the host, whose certificate the system trusts, as a
     * device trusts the ones in its store.
     */
    public static HttpsServer httpsServer(String host) throws Exception {
        SSLContext tls = certificates.get(host);
        if (tls == null) {
            // Only the unique name is wanted: keytool creates the keystore file itself.
            File store = File.createTempFile("tls", ".p12");
            store.delete();
            // Generates an RSA key pair with a self-signed certificate for the host. The host is
            // named both as the subject and as a DNS subject alternative name, which hostname
            // checks match against.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                    "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, "secret".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore serves as the trust store, so clients using this context accept
            // the host's self-signed certificate.
            tm.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            certificates.put(host, tls);
        }
        // From now on every HttpsURLConnection in the JVM trusts this host's certificate. A later
        // call for another host replaces the factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, and backlog 0 takes the default. The server is
        // returned unstarted, so the caller can add handlers and then start it.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /** Starts the app from its launcher and runs it until the browser screen is up. */
    public static AppRunner startBrowser() {
        AppRunner runner = new AppRunner();
        runner.launch();
        // LaunchPad.webviews is static; the browser counts as up once it holds a web view. Fails
        // after 20 seconds.
        runner.waitFor(() -> LaunchPad.webviews.size() > 0, 20000);
        return runner;
    }

    public void launch() {
        String hosts = System.getProperty("fgma.hosts", "");
        if (!hosts.contains("update-server.example")) { // the update address: here, unless a test serves it
            System.setProperty("fgma.hosts", hosts + (hosts.isEmpty() ? "" : ",") + "update-server.example=127.0.0.1:9");
        }
        // Registered before the app runs, because the shadow answers bindService only for intents
        // registered through bindable.
        bindable(ProxyService.class);
        bindable(UpdateService.class);
        create(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class));
        pump();
    }

    private void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        // Creates the service if needed and registers its onBind binder, which the shadow then
        // hands to the app's connection.
        Service service = service(cls).get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Class<?> cls) {
        // computeIfAbsent creates each class's service once, so binding and starting reach the
        // same instance.
        return services.computeIfAbsent(cls,
                c -> Robolectric.buildService((Class<? extends Service>) c).create());
    }

    @SuppressWarnings("unchecked")
    private void create(Intent intent) {
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
        ActivityController<? extends Activity> front = front();
        // CLEAR_TASK only marks the current activities as finishing. The singleTask check below
        // skips them, so a new activity is created, and the next pump pass destroys the old ones.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : activities) c.get().finish();
        }
        for (ActivityController<? extends Activity> c : activities) {
            // At most one live instance per class: a match gets the intent through onNewIntent. It
            // is not moved to the end of the list, so front() does not change.
            if (c.get().getClass() == cls && !c.get().isFinishing()) { // singleTask: to the front
                c.newIntent(intent);
                return;
            }
        }
        // A finishing front activity is not paused here; finished pauses it when it destroys it.
        if (front != null && !front.get().isFinishing()) front.pause();
        // setup runs create, start, postCreate, resume and visible, so the new activity ends up
        // resumed in front.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        // The caller is null for the first activity; finished then delivers no result.
        callers.put(c, front);
        activities.add(c);
    }

    public ActivityController<? extends Activity> front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> cls) {
        for (ActivityController<? extends Activity> c : activities) {
            // isInstance also matches subclasses. The first match in stack order is returned, or
            // null if there is none.
            if (cls.isInstance(c.get())) return (T) c.get();
        }
        return null;
    }

    /** Runs what is due on the main looper and does the system's part for what it asked for. */
    public void pump() {
        // Repeats until a whole pass finds nothing new, because each step can queue more work. A
        // created activity may start another one, and a finish may resume a caller that posts to
        // the looper.
        for (boolean busy = true; busy; ) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                // An intent without a component names no class of the app, so it is recorded for
                // the test instead of launched.
                if (intent.getComponent() == null) systemActivities.add(intent);
                else create(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Each started intent reaches the class's single instance through onStartCommand,
                // with flags 0 and start id 1.
                service(classOf(intent)).withIntent(intent).startCommand(0, 1);
                busy = true;
            }
            // Iterates over a copy because finished removes entries from activities.
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    finished(c);
                    busy = true;
                }
            }
        }
    }

    private void finished(ActivityController<? extends Activity> c) {
        // Removed before the result step, so that front() below sees the stack without this
        // activity.
        activities.remove(c);
        ActivityController<?> caller = callers.remove(c);
        c.pause().stop().destroy();
        // A result goes back only while the caller is still in the stack.
        if (caller != null && activities.contains(caller)) {
            Intent result = shadowOf(c.get()).getResultIntent();
            if (result != null) {
                // Delivers the finished activity's result code and data to the caller, for the
                // request made with that activity's intent.
                shadowOf(caller.get()).receiveResult(c.get().getIntent(),
                        shadowOf(c.get()).getResultCode(), result);
            }
            // Only a caller that is now in front is resumed. For example, with the stack A,B,C
            // where B was created from A, finishing B leaves C in front, so A stays paused.
            if (front() == caller) caller.resume();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Resolves the class named by the intent's component; an unknown name becomes an
            // IllegalStateException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until the condition holds; fails after the given time. */
    public void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            // The condition is checked after each pump, so a condition that already holds returns
            // after one pass, even with a timeout of 0 ms.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The 20 ms pause lets other threads make progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Closes what is still open, as the system does when the app's process ends. */
    public void stop() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            // finish only marks the activities; pump then destroys them and delivers any results.
            c.get().finish();
        }
        pump();
        // Services are destroyed last, after every activity has been destroyed.
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
    }
}
