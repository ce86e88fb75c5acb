/*
 * One ping outcome: when it ran, its latency and its classification.
 */
package net.priridex.pingmyserver.model;

import java.util.Date;

public class Ping {
	public enum PingResult {
		Ok, Unknown, Fail
	}

	public Date Date;
	// in milliseconds
	public int Latency;
	public PingResult Result;
	
}
