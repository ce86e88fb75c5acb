/*
 * Creates one AnalyticsHelper when the application object is constructed; activities cast
 * getApplication() to this class to reach it.
 */
package net.priridex.pingmyserver;

import android.app.Application;

import net.priridex.pingmyserver.utils.AnalyticsHelper;

public class PingMyServerApp extends Application {

    private AnalyticsHelper _analyticsHelper;

    public PingMyServerApp()
    {
        _analyticsHelper = new AnalyticsHelper();
    }

    public AnalyticsHelper getAnalyticsHelper()
    {
        return this._analyticsHelper;
    }
}
