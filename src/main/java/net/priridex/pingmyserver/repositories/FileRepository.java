/*
 * Loads and saves the whole server collection as one JSON string under the "servers" key of the
 * default shared preferences, through one lazily created instance.
 */
package net.priridex.pingmyserver.repositories;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.priridex.pingmyserver.model.ServerInfoCollection;

public class FileRepository{
	private static FileRepository _instance;
 
	public static FileRepository getInstance(){
		if(_instance == null)
			_instance = new FileRepository();

		return _instance;
	}
	
	public ServerInfoCollection getServers(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.d("info", "Loading servers: " + prefs.getString("servers", ""));
		// When nothing is stored, the default empty string is parsed; a null result is replaced by
		// an empty collection, so callers never get null.
		ServerInfoCollection servers = ServerInfoCollection.CreateCollection(prefs.getString("servers", ""));
		if(servers==null)
			servers = new ServerInfoCollection();//create a new collection and return it
		return servers;
	}
	
	public void saveServers(Context context, ServerInfoCollection servers){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		Log.d("info", "Saving servers: " + servers.SerializeCollection());		
	    editor.putString("servers",servers.SerializeCollection());
	    // apply() writes to disk asynchronously, so a failed disk write is not reported to the
	    // caller.
	    editor.apply();
	}

}
