package net.priridex.pingmyserver.services;

import static org.junit.Assert.*;
import static net.priridex.pingmyserver.PingMyServerTest.light;
import static net.priridex.pingmyserver.PingMyServerTest.row;
import static net.priridex.pingmyserver.PingMyServerTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import net.priridex.pingmyserver.PingMyServer;
import net.priridex.pingmyserver.PingMyServerWidget;
import net.priridex.pingmyserver.R;
import net.priridex.pingmyserver.model.Ping;
import net.priridex.pingmyserver.model.ServerInfo;
import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;
import net.priridex.pingmyserver.repositories.Installation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import pingservice.PingWebService;

@RunWith(PingServiceTest.Runner.class)
public class PingServiceTest {

    /** Loads the ping web service stand-in outside the sandbox, so it times pings on the real clock. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Classes in the pingservice package are loaded by the normal class loader instead of
            // Robolectric's instrumenting one, so they run unshadowed.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("pingservice").build();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer pingService;
    private HttpServer site;
    private String siteUrl;
    private String closedUrl;

    @Before
    public void startServers() throws Exception {
        // The port and the basic-auth user and password come from the app's own resources. The
        // service therefore listens where the app sends its requests and accepts the app's
        // credentials.
        pingService = PingWebService.start(new URL(app.getString(R.string.ping_url)).getPort(),
                app.getString(R.string.service_auth_user), app.getString(R.string.service_auth_password));
        // Port 0 lets the system pick a free port, which is read back into siteUrl.
        site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
        siteUrl = "http://localhost:" + site.getAddress().getPort() + "/";
        try (ServerSocket socket = new ServerSocket(0)) {
            closedUrl = "http://localhost:" + socket.getLocalPort() + "/";
        }
    }

    @After
    public void stopServers() {
        pingService.stop(0);
        site.stop(0);
    }

    private static ServerInfo add(ServerInfoCollection servers, String name, String url, boolean notify) {
        ServerInfo server = new ServerInfo();
        server.Name = name;
        server.Url = url;
        // An interval of 1 makes a server due again once its last ping is two minutes old, as the
        // second pass of the first test relies on.
        server.Interval = 1;
        server.Notify = notify;
        servers.AddServer(server);
        return server;
    }

    private void ping() {
        // handleIntent runs one pass synchronously on the test thread. Idling the looper then
        // applies the UI updates it posted.
        Robolectric.buildIntentService(PingService.class).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pingUpdatesServersListWidgetAndNotifications() {
        ServerInfoCollection servers = new ServerInfoCollection();
        ServerInfo up = add(servers, "up", siteUrl, true);
        ServerInfo down = add(servers, "down", closedUrl, true);
        ServerInfo quiet = add(servers, "quiet", closedUrl, false);
        FileRepository.getInstance().saveServers(app, servers);
        PingMyServer list = Robolectric.buildActivity(PingMyServer.class).setup().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(PingMyServerWidget.class, R.layout.ping_my_server_widget);
        // The widget is bound to "up" through the same preference key the widget picker writes.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("serverKey-" + widgetId, up.Key).commit();

        ping();

        servers = FileRepository.getInstance().getServers(app);
        Ping upPing = servers.getServerById(up.Key).LastPing;
        assertEquals(Ping.PingResult.Ok, upPing.Result);
        assertEquals(Ping.PingResult.Fail, servers.getServerById(down.Key).LastPing.Result);
        // quiet fails like down but has Notify off, so no notification is expected for it.
        assertEquals(Ping.PingResult.Fail, servers.getServerById(quiet.Key).LastPing.Result);
        // The installation id is read after the first pass so the second pass can be checked to
        // keep the same id.
        String installation = Installation.id(app);

        View row = row(list, 0);
        assertEquals("latency: " + upPing.Latency + " ms", text(row, R.id.rowitem_lastlatency));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowitem_lastlatency).getVisibility());
        assertEquals(R.drawable.light_green, light(row, R.id.row_imageview));
        View widget = widgets.getViewFor(widgetId);
        // The widget shows the latency without the " ms" the list row adds.
        assertEquals("latency: " + upPing.Latency, text(widget, R.id.appwidget_lastlatency));
        assertTrue(text(widget, R.id.appwidget_lastping).startsWith("last: "));
        assertEquals(R.drawable.light_green, light(widget, R.id.imageView));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notifications are posted under the server's Key as their id.
        Notification failed = notifications.getNotification(down.Key);
        assertEquals("Server ping failed", failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("down", failed.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notifications.getNotification(up.Key));
        assertNull(notifications.getNotification(quiet.Key));

        // down is due again and now answers; up was pinged within its interval and is not sent.
        ServerInfo stored = servers.getServerById(down.Key);
        // The site's "/" context answers every path, so this url now succeeds. Moving the date
        // back two minutes (120000 ms) makes down due again.
        stored.Url = siteUrl + "again";
        stored.LastPing.Date = new Date(stored.LastPing.Date.getTime() - 2 * 60 * 1000);
        FileRepository.getInstance().saveServers(app, servers);
        ping();

        servers = FileRepository.getInstance().getServers(app);
        // An unchanged date for up means it was not sent again within its interval.
        assertEquals(upPing.Date, servers.getServerById(up.Key).LastPing.Date);
        assertEquals(Ping.PingResult.Ok, servers.getServerById(down.Key).LastPing.Result);
        // down's failure notification is removed once down answers.
        assertNull(notifications.getNotification(down.Key));
        assertEquals(installation, Installation.id(app));
    }

    @Test
    public void stalledPingServiceIsGivenUp() throws Exception {
        ServerInfoCollection servers = new ServerInfoCollection();
        ServerInfo up = add(servers, "up", siteUrl, true);
        FileRepository.getInstance().saveServers(app, servers);
        // In place of the ping web service: takes the request and never answers, for 90 s at most.
        pingService.stop(0);
        boolean[] clientHungUp = {false};
        try (ServerSocket stalled = new ServerSocket(new URL(app.getString(R.string.ping_url)).getPort())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = stalled.accept()) {
                    // The 90 s timeout bounds the wait, so join returns even if the client never
                    // hangs up. A timeout leaves clientHungUp false.
                    socket.setSoTimeout(90 * 1000);
                    while (socket.getInputStream().read() >= 0) { }
                    // read returns -1 only when the client closes the connection, which shows the
                    // service gave up on its own.
                    clientHungUp[0] = true;
                } catch (IOException e) { }
            });
            thread.start();
            ping();
            thread.join();
        }
        assertTrue(clientHungUp[0]);
        // A request that is given up stores no result, so LastPing stays null.
        assertNull(FileRepository.getInstance().getServers(app).getServerById(up.Key).LastPing);
    }

    @Test
    public void alarmIsNotSetAgainWhileUp() throws InterruptedException {
        PingService.EnsureExecutionAndExecute(app);
        // EnsureExecutionAndExecute starts the service and schedules an alarm, whose trigger time
        // is kept as first.
        assertNotNull(shadowOf(app).getNextStartedService());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();

        // The 20 ms pause makes a freshly computed trigger time differ from first. An equal time
        // therefore proves the alarm was not set again.
        Thread.sleep(20);
        PingService.EnsureExecution(app);
        assertEquals(first, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
