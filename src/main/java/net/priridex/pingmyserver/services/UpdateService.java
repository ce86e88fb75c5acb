/*
 * Pushes the results of a ping round to the UI: a widget update broadcast, a listing refresh
 * broadcast and a status-bar notification for failed servers. Each server's Key is its
 * notification id, so one server has at most one notification.
 */
package net.priridex.pingmyserver.services;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.priridex.pingmyserver.PingMyServer;
import net.priridex.pingmyserver.PingMyServerWidget;
import net.priridex.pingmyserver.R;
import net.priridex.pingmyserver.model.Ping;
import net.priridex.pingmyserver.model.ServerInfo;

public class UpdateService {
	public static void UpdateWidgets(Application application){
		Log.d("info", "sending widget broadcast");
		//send broadcast so that the receiver will update the widget
		Intent intent = new Intent(application.getApplicationContext(), PingMyServerWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		// Every placed widget of this provider is listed, so all of them refresh from one
		// broadcast.
		int[] ids = AppWidgetManager.getInstance(application).getAppWidgetIds(
		        new ComponentName(application, PingMyServerWidget.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		application.sendBroadcast(intent);
		
		Log.d("info", "sent widget broadcast");
	}
	
	public static void UpdateListing(Application application){
		Log.d("info", "sending listing broadcast");
		
		//send broadcast so that the receiver will update the listing
		Intent intentActivity = new Intent();
		// The intent names no component, so any receiver registered for UPDATE_LIST gets it.
		intentActivity.setAction("UPDATE_LIST");
		application.sendBroadcast(intentActivity);
		
		Log.d("info", "sent listing broadcast");
	}

	public static void SetNotifications(ServerInfo server, Context context){
		// A server that was never pinged is left alone and keeps any notification it has.
		if(server.LastPing!=null){
			NotificationManager mNotificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Ok and Unknown both clear the notification; a Fail on a server without Notify leaves
			// an earlier notification in place.
			if(server.LastPing.Result != Ping.PingResult.Fail){
				mNotificationManager.cancel(server.Key);
			}else if(server.Notify){
				// Only a server with Notify set posts its failure.
				NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("Server ping failed")
				.setContentText(server.Name)
				.setLights(Color.RED, 1500, 1500)
				.setVibrate(new long[] { 2000, 3000, 2000, 3000});
				
				// Tapping opens PingMyServer on top of the parent stack declared for it, so Back
				// follows that stack.
				Intent resultIntent = new Intent(context, PingMyServer.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(PingMyServer.class);
				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent =
				        stackBuilder.getPendingIntent(
				            0,
				            PendingIntent.FLAG_UPDATE_CURRENT
				        );
				mBuilder.setContentIntent(resultPendingIntent);

				// Posting under the same Key replaces the server's earlier failure notification
				// instead of stacking a new one.
				mNotificationManager.notify(server.Key, mBuilder.build());
			}
		}
	}
}
