/*
 * Maps a ping's result to a status-light icon and a latency label for display.
 */
package net.priridex.pingmyserver.utils;

import net.priridex.pingmyserver.R;
import net.priridex.pingmyserver.model.Ping;

public class ViewHelper {
    public static int GetIconResource(Ping lastPing)
    {
        return (lastPing.Result== Ping.PingResult.Ok)? R.drawable.light_green : R.drawable.light_red;
    }

    public static String GetLatencyText(Ping lastPing)
    {
        // Any result other than Ok gives an empty label, so no stale latency shows for a failed
        // ping.
        return (lastPing.Result== Ping.PingResult.Ok)? "latency: " + String.valueOf(lastPing.Latency) : "";
    }
}
