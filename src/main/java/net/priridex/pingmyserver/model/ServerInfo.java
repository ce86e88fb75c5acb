/*
 * A monitored server's settings, its stored key and its latest ping.
 */
package net.priridex.pingmyserver.model;

public class ServerInfo {
	public String Name;
	public String Url;
	public Ping LastPing;
	//minutes
	public int Interval;
	public boolean Notify;
	public int Key;
}
