/*
 * Runs a ping round on the IntentService worker thread. It loads the saved servers and posts the
 * due URLs as JSON with basic credentials. Each returned result becomes that server's LastPing,
 * and the collection is saved. Widgets, the listing and per-server notifications are then
 * refreshed. A repeating alarm set up through EnsureExecution or EnsureExecutionAndExecute
 * delivers the intent that starts each round.
 */
package net.priridex.pingmyserver.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.priridex.pingmyserver.R;
import net.priridex.pingmyserver.model.Ping;
import net.priridex.pingmyserver.model.ServerInfo;
import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;
import net.priridex.pingmyserver.repositories.Installation;
import net.priridex.pingmyserver.services.model.RequestModel;
import net.priridex.pingmyserver.services.model.ResponseModel;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class PingService extends IntentService {
	/**
	 * Holds the wall-clock time of the last alarm setup; it is static and starts at 0, so the
	 * first setup in a new process always schedules.
	 */
	private static long lastAlarm = 0;
	
	public PingService() {
		super("PingMyServer.PingService");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null result means nothing was due, so only the update broadcasts go out.
		ServerInfoCollection result = PingServers(this.getApplicationContext());

		UpdateActivities();
		
		if(result!=null){
			// Notifications are refreshed for every server in the collection, not only the ones
			// just pinged.
			for(ServerInfo srv : result.Servers){
				UpdateService.SetNotifications(srv, this.getApplicationContext());
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	//is null if there are no pings
	private ServerInfoCollection PingServers(Context context){
		Log.d("info", "starting ping");
	    ServerInfoCollection servers = FileRepository.getInstance().getServers(context);
	    String[] serverList = servers.getServersUrl();
	    // With no due URLs, no request is made and nothing is saved.
	    if(serverList.length<=0)
	    	servers = null;
	    else{
	    	DefaultHttpClient httpClient = new DefaultHttpClient();
	    	// Timeouts, so a stalled ping service can't hold this worker thread and stop later pings;
	    	// the read allows for a service that pings five servers one after the other.
	    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30 * 1000);
	    	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60 * 1000);
		    try{
		        HttpPost request = new HttpPost(this.getString(R.string.ping_url));
		        
		        //setup request object
		        RequestModel reqObj = new RequestModel();
		        reqObj.key = serverList;
		        reqObj.userId = Installation.id(context);
		        
		        Gson gson = new Gson();

		        StringEntity params =new StringEntity(gson.toJson(reqObj),"UTF-8");
		        request.addHeader("content-type", "application/json");
		        request.addHeader("accept-encoding", "gzip,deflate");
		        request.setEntity(params);
		        
		        //set auth credentials
		        CredentialsProvider credProvider = new BasicCredentialsProvider();
		        credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
		            new UsernamePasswordCredentials(context.getString(R.string.service_auth_user), context.getString(R.string.service_auth_password)));
		        httpClient.setCredentialsProvider(credProvider);

		        Log.d("info", "pinging with request: "+ gson.toJson(reqObj));

		        //read response
		        HttpResponse response = httpClient.execute(request);
		        String responseEntities = EntityUtils.toString(response.getEntity());
		        Log.d("info", "response: "+responseEntities);
		        // The reply is parsed as an array of results; a server whose URL has no entry
		        // keeps its earlier LastPing.
		        ResponseModel[]  respObj = gson.fromJson(responseEntities, ResponseModel[].class);
		        	
		        //parse response
		        ParseResponse(servers.Servers, respObj);
		    }
		    catch(Exception ex){
		        // Any failure in the request, the reply or the parsing is only logged, and the
		        // collection is still saved below with whatever results were applied.
		        Log.d("info", "exception: " +ex.getMessage());
		        Log.d("info", "exception: " +Log.getStackTraceString(ex));
		    } finally {
		        httpClient.getConnectionManager().shutdown();
		    }

		    FileRepository.getInstance().saveServers(context, servers);
	    }
	    
	    return servers;	    
	}
	
	/**
	 * Every server is matched against every response entry by exact URL, so two entries for one
	 * URL leave the later one; all results share one timestamp.
	 */
	private void ParseResponse(List<ServerInfo> Servers, ResponseModel[] respObj){

		Date currentDate = new Date();
		for(ServerInfo server : Servers)
			for(ResponseModel sresp : respObj)
				if (sresp.url.equals(server.Url))
				{
					Ping result = new Ping();
					
					result.Date = currentDate;
					
					//time to ms
					result.Latency = (int)(sresp.time * 1000);
					// Ok needs a 1xx or 2xx status, a nonzero time and less than 10000 ms: time
					// 0.25 gives 250 ms and Ok, while time 12 gives 12000 ms and Fail.
					if(isStatusOk(sresp.status) && sresp.time!=0){
						if(result.Latency<10000)
							result.Result = Ping.PingResult.Ok;
						else
							result.Result = Ping.PingResult.Fail;
					}else{
						result.Result = Ping.PingResult.Fail;
					}
					
					server.LastPing = result;
				}
	}
	
	/**
	 * Checks only the first character of the status text, so "204" and "101" pass and "301" does
	 * not.
	 */
	private boolean isStatusOk(String status){
		return status.startsWith("2") || status.startsWith("1");
	}
	
	private void UpdateActivities(){
		UpdateService.UpdateWidgets(this.getApplication());
		
		UpdateService.UpdateListing(this.getApplication());
	}
	
	public static void EnsureExecutionAndExecute(Context context){
		EnsureExecutionByAlarm(context, true);
	}

	public static void EnsureExecution(Context context){
		EnsureExecutionByAlarm(context, false);
	}
	
	/**
	 * Both entry points share this method; ExecuteNow forces a reschedule and also starts one
	 * round at once.
	 */
	private static void EnsureExecutionByAlarm(Context context, boolean ExecuteNow){
		Log.d("info", "setting up alarm, executeNow:" + String.valueOf(ExecuteNow));

		//to 1min 0,01sec
		int time = 60 * 1000 + 10; 

		Intent msgIntent = new Intent(context, PingService.class);

		// An alarm counts as set up while within 1.4 intervals, about 84 seconds, of the last one.
		boolean alarmUp = (System.currentTimeMillis() < (lastAlarm + (time * 1.4)));
		
		if (!alarmUp || ExecuteNow)
		{
			// Request code 0 with an equal intent and FLAG_UPDATE_CURRENT reuses one
			// PendingIntent, so setting the alarm again replaces the earlier alarm instead of
			// adding another.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Calendar calendar = Calendar.getInstance();
		    calendar.setTimeInMillis(System.currentTimeMillis());            
		    long nextTime =  calendar.getTimeInMillis() + time;

		    // The first alarm fires 60010 ms from now and then roughly every 60010 ms, with the
		    // system free to shift inexact deliveries.
		    alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextTime, time, pendingIntent);
		    // Recording the time here makes setup calls within the next 84014 ms skip scheduling.
		    lastAlarm = System.currentTimeMillis();

		    if (ExecuteNow)
		    	context.startService(msgIntent);
		}
		else{
			Log.d("info", "nothing to do on alarm setup");
		}
	}	
}
