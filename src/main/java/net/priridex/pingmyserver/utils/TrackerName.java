package net.priridex.pingmyserver.utils;

/**
 * Keys the tracker cache in AnalyticsHelper; adding a value creates another tracker from the same
 * configuration.
 */
public enum TrackerName {
    APP_TRACKER, // Tracker used only in this app.
}
