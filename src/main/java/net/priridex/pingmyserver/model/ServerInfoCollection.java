/*
 * Keeps the monitored servers, assigns their keys, finds servers by key, selects the URLs due for
 * a ping and converts the whole collection to and from JSON with Gson.
 */
package net.priridex.pingmyserver.model;

import com.google.gson.Gson;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ServerInfoCollection {
	public ServerInfoCollection(){
		Servers = new LinkedList<ServerInfo>();
	}
	public List<ServerInfo> Servers;
	/**
	 * The key is one above the highest key present, so an empty list gives 1 and keys 1 and 3 give
	 * 4.
	 */
	public int AddServer(ServerInfo server){
		int maxId = 0;
		for(ServerInfo serverInCollection : Servers){
			if(serverInCollection.Key > maxId)
				maxId = serverInCollection.Key;
		}
		server.Key = maxId + 1;
		Servers.add(server);
		
		return server.Key;
	}
	
	public ServerInfo getServerById(int id){
		ServerInfo server = null;
		// When several servers share a key, the last match wins.
		for(ServerInfo s : Servers)
			if(s.Key == id)
				server = s;
			
		if(server==null)
			throw new IndexOutOfBoundsException("getServerById");

		return server;
	}

	public String[] getServersUrl(){
		List<ServerInfo> filteredServers = new LinkedList<ServerInfo>();
		Date currentDate = new Date();
		
		for(ServerInfo serv : Servers){
			// Elapsed time is cut to whole seconds and must exceed the interval, so with Interval
			// 5 a ping 300.9 s old is not due but one 301 s old is.
			if(serv.LastPing == null || //never pinged
				Math.abs(serv.LastPing.Date.getTime() - currentDate.getTime()) / 1000 > serv.Interval * 60)//is good time to ping
			{
				filteredServers.add(serv);
			}
		}
		
		return doGetServersUrl(filteredServers);
	}
	
	private String[] doGetServersUrl(List<ServerInfo> servers){
		String[] output = new String[servers.size()];
		for(int i=0;i<servers.size();i++){
			output[i] = servers.get(i).Url;
		}
		return output;
	}
	
	public void DeleteServer(ServerInfo server){
		Servers.remove(server);
	}
	
	public String SerializeCollection(){
		Gson gson = new Gson();
		
		return gson.toJson(this);
	}

	public static ServerInfoCollection CreateCollection(String input){
		Gson gson = new Gson();
		
		return gson.fromJson(input, ServerInfoCollection.class);
	}

}
