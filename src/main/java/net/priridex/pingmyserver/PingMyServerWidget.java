/*
 * Home-screen widget provider showing one server's name, last latency, last ping time and status
 * icon. Each widget id is tied to a server key stored as "serverKey-<id>" in the "pref"
 * preferences by PingMyServer.SaveWidget. updateAppWidget looks that key up in the collection from
 * FileRepository and pushes a RemoteViews built from it, and each periodic update first ensures
 * the ping service is running. A widget whose server cannot be found is left as it was.
 */
package net.priridex.pingmyserver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;

import net.priridex.pingmyserver.model.Ping;
import net.priridex.pingmyserver.model.ServerInfo;
import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;
import net.priridex.pingmyserver.services.PingService;
import net.priridex.pingmyserver.utils.ViewHelper;

/**
 * Implementation of App Widget functionality.
 */
public class PingMyServerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        PingService.EnsureExecution(context);

        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Resolves a widget's server from the same preferences, parsing the JSON under "servers"
     * directly instead of going through FileRepository. It returns null when no key is stored, and
     * with duplicate keys the last match wins.
     */
    protected static ServerInfo getValues(SharedPreferences prefs, int appWidgetId)
    {

        int key = prefs.getInt("serverKey-" + String.valueOf(appWidgetId), 0);

        if (key == 0) return null;

        final String jsonPreferences = prefs.getString("servers", "");
        ServerInfoCollection servers = ServerInfoCollection.CreateCollection(jsonPreferences);

        ServerInfo retorno = null;
        for (ServerInfo tmpSrv : servers.Servers)
        {
            if (key == tmpSrv.Key)
            {
                retorno = tmpSrv;
            }
        }

        return retorno;
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // 0 when the widget was never linked to a server.
        int key = prefs.getInt("serverKey-" + String.valueOf(appWidgetId), 0);

        ServerInfoCollection servers = FileRepository.getInstance().getServers(context);

        ServerInfo serverData = null;
        // The loop does not stop at a match, so with duplicate keys the last server wins.
        for (ServerInfo srv : servers.Servers)
        {
            if (srv.Key == key)
                serverData = srv;
        }

        // Without a matching server no RemoteViews is sent and the widget keeps its previous
        // content.
        if (serverData != null)
        {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ping_my_server_widget);
            views.setTextViewText(R.id.appwidget_text, serverData.Name);

            if (serverData.LastPing != null)
            {
                views.setTextViewText(R.id.appwidget_lastlatency, ViewHelper.GetLatencyText(serverData.LastPing));
                views.setTextViewText(R.id.appwidget_lastping, "last: " + SimpleDateFormat.getTimeInstance().format(serverData.LastPing.Date));

                views.setImageViewResource(R.id.imageView, ViewHelper.GetIconResource(serverData.LastPing));

                // Latency is shown only for an Ok result, as in the list rows.
                if (serverData.LastPing.Result == Ping.PingResult.Ok)
                {
                    views.setViewVisibility(R.id.appwidget_lastlatency, View.VISIBLE);
                }
                else
                {
                    views.setViewVisibility(R.id.appwidget_lastlatency, View.INVISIBLE);
                }

            } else
            {
                // Before the first ping only the name is set and latency is hidden; the status
                // icon and ping time keep whatever the layout already shows.
                views.setViewVisibility(R.id.appwidget_lastlatency, View.INVISIBLE);
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
