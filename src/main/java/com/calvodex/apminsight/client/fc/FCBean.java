package com.calvodex.apminsight.client.fc;

import com.calvodex.apminsight.client.graphs.ClientGraphInterface;
import com.calvodex.apminsight.server.TimeWindow;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Chart bean of the screens: holds the screen's time window (and the selected day, for that window)
 * and builds the charts of ClientGraphInterface in the chart JSON form of GraphDataConstructor.
 */
public class FCBean implements ClientGraphInterface {

    private TimeWindow timeWindow;
    private Long timeWindowSelectedDay;

    public void setTimeWindow(TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    public void setTimeWindowSelectedDay(Long timeWindowSelectedDay) {
        this.timeWindowSelectedDay = timeWindowSelectedDay;
    }

    /** A stacked area chart of the two tiers; an empty object when neither has data. */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject getResTimeBrokenByTier(List<Map<String, Double>> seriesDetails, String iType) throws Exception {
        // A null, empty or literal "null" instance type names the runtime tier "Application".
        String runtime = iType == null || iType.isEmpty() || "null".equals(iType) ? "Application" : iType;
        // Tier names line up with seriesDetails by index: 0 is the runtime, 1 the database.
        String[] tiers = { runtime, "Database" };
        JSONObject chart = new GraphDataConstructor().getMultiAreaChart(seriesDetails, tiers, GraphType.RESPONSETIME, null);
        // Window and day go only into a chart with data, so a chart without data stays an empty
        // object.
        if (!chart.isEmpty()) {
            if (timeWindow != null) {
                chart.put("time_window", timeWindow.getId());
            }
            if (timeWindowSelectedDay != null) {
                chart.put("selected_day", timeWindowSelectedDay);
            }
        }
        return chart;
    }
}
