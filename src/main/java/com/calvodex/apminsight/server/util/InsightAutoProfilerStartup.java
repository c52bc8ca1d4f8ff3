package com.calvodex.apminsight.server.util;

import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Hands APMAutoProfilerHelper its SQL side when the web application starts (the helper's
 * delegating methods fail until its init has been called).
 */
public class InsightAutoProfilerStartup implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        APMAutoProfilerHelper.init(new InsightAutoProfilerUtil());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Drops the instance handed over at start-up, so the helper no longer holds it once the
        // application stops.
        APMAutoProfilerHelper.init(null);
    }
}
