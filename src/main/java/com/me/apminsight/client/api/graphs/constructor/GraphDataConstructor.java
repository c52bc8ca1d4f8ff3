/*
 * Builds chart JSON objects for the client API from time-keyed metric maps, ready-made rows,
 * name-to-value maps and drill-down look-ups. Each public method first lays its input out as rows
 * of cells, then passes them to summary(), which hands them to ApplogsQueryAPI.processRespData;
 * chart() then files each result under an index key and adds legends, units and the time fields
 * saved by setTimeWindow. Most overloads and every Cassandra variant delegate to
 * getMultilineChart(List, List, GraphType), and the wrappers add extras such as a title only when
 * the result is not empty. The time fields live on the instance, so setTimeWindow must run first,
 * and its values stay for every later call on the same object.
 */
package com.me.apminsight.client.api.graphs.constructor;

import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds the chart JSON that the screens draw, in the one form the other chart code of the client
 * API uses:
 * <pre>
 * {"0": {"&lt;type&gt;graph": {"chart_data": [[x, v1, v2, ...], ...], "total": [...], "average": [...],
 *        "min": [...], "max": [...], "percentile_95": [...]}},
 *  "legends": [...], "units": [...]}
 * </pre>
 * where &lt;type&gt; is the lower-cased GraphType name and x is the time (the series maps are keyed by
 * the formatted collection time) or, for split-up and donut charts, the slice name. Series without a
 * value at a time get "" in that cell, which the summaries skip. An empty data set gives an empty
 * object.
 */
public class GraphDataConstructor implements GraphInterface {

    /**
     * Set only by setTimeWindow and read by chart(); if it is null, chart() writes no time_window.
     */
    private TimeWindow timeWindow;
    /**
     * Written by chart() as start_time and end_time only when it holds exactly two entries.
     */
    private Long[] timePair;
    /**
     * Zero means no render interval, and chart() then writes no render_interval key.
     */
    private long renderInterval;

    /** Takes the time window, time pair and render interval of the request into the charts. */
    public void setTimeWindow(RequestInfo requestInfo) {
        this.timeWindow = requestInfo.getTimeWindow();
        this.timePair = requestInfo.getTimePair();
        Long interval = requestInfo.getRenderInterval();
        // A missing interval is kept as 0 so that chart() leaves the key out, instead of unboxing
        // a null.
        this.renderInterval = interval == null ? 0 : interval;
    }

    @Override
    public JSONObject getLineChart(Map<String, Double> metricDetails, GraphType type) throws Exception {
        // One series whose single legend is the type's legend name, so all single-line charts
        // share the multi-line path.
        return getMultilineChart(Collections.singletonList(metricDetails), Collections.singletonList(type.getLegendName()), type);
    }

    @Override
    public JSONObject getLineChartCassandra(Map<String, Double> metricDetails, GraphType type) throws Exception {
        // No separate handling: the result is the same as getLineChart's.
        return getLineChart(metricDetails, type);
    }

    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> seriesDetails, String[] seriesName, GraphType type) throws Exception {
        // A null name array becomes an empty list, and legendsFor then names every series "Series
        // n".
        return getMultilineChart(seriesDetails, namesOf(seriesName), type);
    }

    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> seriesDetails, String[] seriesName, GraphType type, String title) throws Exception {
        JSONObject chart = getMultilineChart(seriesDetails, namesOf(seriesName), type);
        // The title is added only to a non-empty result, so callers can still spot "no data" by an
        // empty object.
        if (!chart.isEmpty()) {
            chart.put("title", title);
        }
        return chart;
    }

    @Override
    public JSONObject getMultilineChartCassandra(List<Map<String, Double>> seriesDetails, List<String> seriesName, GraphType type) throws Exception {
        return getMultilineChart(seriesDetails, seriesName, type);
    }

    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> seriesDetails, List<String> seriesName, GraphType type) throws Exception {
        // Each row has one cell per series after the time, so summary's column count must equal
        // seriesDetails.size(). For example, series {"10:00":1.0} and {"10:00":2.0,"10:05":3.0}
        // give ["10:00",1.0,2.0] and ["10:05","",3.0].
        List<List<Object>> rows = timeRows(seriesDetails);
        if (rows.isEmpty()) {
            return new JSONObject();
        }
        // Legends are sized from the series, not the names, so surplus names are dropped and
        // missing ones are filled in.
        List<String> legends = legendsFor(seriesName, seriesDetails.size());
        return chart(Collections.singletonList(type), Collections.singletonList(summary(legends.size(), rows)), legends,
                Collections.singletonList(type.getUnits()));
    }

    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> seriesDetails, List<String> seriesName, GraphType type, JSONArray dataDetails) throws Exception {
        JSONObject chart = getMultilineChart(seriesDetails, seriesName, type);
        if (!chart.isEmpty() && dataDetails != null) {
            chart.put("data_details", dataDetails);
        }
        return chart;
    }

    /**
     * Series stacked as areas; metricDetails, when given, is one more series (the overall value)
     * named after the type's legend.
     */
    @Override
    public JSONObject getMultiAreaChart(List<Map<String, Double>> seriesDetails, String[] seriesName, GraphType type, Map<String, Double> metricDetails) throws Exception {
        // The input list is copied, so appending the overall series never changes the caller's
        // list.
        List<Map<String, Double>> series = new ArrayList<>(seriesDetails);
        // Names are padded to the series count before the overall series is added, which keeps
        // each legend at the same index as its series.
        List<String> names = legendsFor(namesOf(seriesName), seriesDetails.size());
        if (metricDetails != null) {
            series.add(metricDetails);
            names.add(type.getLegendName());
        }
        JSONObject chart = getMultilineChart(series, names, type);
        if (!chart.isEmpty()) {
            chart.put("stacked", true);
        }
        return chart;
    }

    /**
     * Rows already laid out by the caller: each entry of seriesData is one row whose first cell is the
     * category (from categoryDetails by position when the row lacks it).
     */
    @Override
    public JSONObject getMultilineChart(JSONArray seriesData, List<String> seriesName, String title, List<String> categoryDetails) throws Exception {
        // Null or empty rows give an empty object before seriesName is touched; after this point
        // seriesName must not be null.
        if (seriesData == null || seriesData.isEmpty()) {
            return new JSONObject();
        }
        List<List<Object>> rows = new ArrayList<>();
        for (int i = 0; i < seriesData.size(); i++) {
            List<Object> row = new ArrayList<>((List<?>) seriesData.get(i));
            // A row with exactly as many cells as there are series names has no category yet. For
            // example, names ["a","b"], row [3,4] and categories ["x"] give ["x",3,4]; a row of
            // any other length is kept as it is.
            if (categoryDetails != null && i < categoryDetails.size() && row.size() == seriesName.size()) {
                row.add(0, categoryDetails.get(i));
            }
            rows.add(row);
        }
        // Unlike the other charts, this one skips chart(): the inner key comes from the title, and
        // no units or time fields are added.
        JSONObject inner = new JSONObject();
        inner.put(key(title), summary(seriesName.size(), rows));
        JSONObject chart = new JSONObject();
        chart.put("0", inner);
        chart.put("legends", new ArrayList<>(seriesName));
        chart.put("title", title);
        return chart;
    }

    /** Series i is drawn as types.get(i): the first as a line, the others as bars. */
    @Override
    public JSONObject getlineWithBarChart(List<Map<String, Double>> seriesDetails, List<GraphType> types) throws Exception {
        // The series are summarised one by one, each on its own time axis, rather than merged into
        // shared rows.
        List<JSONObject> summaries = new ArrayList<>();
        List<String> legends = new ArrayList<>();
        List<String> units = new ArrayList<>();
        boolean anyData = false;
        for (int i = 0; i < types.size(); i++) {
            // A type with no series at its index gets a null series, which yields no rows but
            // still adds a summary, so summaries, legends and units stay aligned with types.
            Map<String, Double> series = i < seriesDetails.size() ? seriesDetails.get(i) : null;
            List<List<Object>> rows = timeRows(Collections.singletonList(series));
            anyData |= !rows.isEmpty();
            summaries.add(summary(1, rows));
            legends.add(types.get(i).getLegendName());
            units.add(types.get(i).getUnits());
        }
        // The object is empty only when every series lacks data; one filled series is enough to
        // draw the chart.
        if (!anyData) {
            return new JSONObject();
        }
        JSONObject chart = chart(types, summaries, legends, units);
        JSONArray kinds = new JSONArray();
        for (int i = 0; i < types.size(); i++) {
            // Only the first type is drawn as a line; every later one becomes a bar, whatever its
            // GraphType.
            kinds.add(i == 0 ? "line" : "bar");
        }
        chart.put("chart_types", kinds);
        return chart;
    }

    @Override
    public JSONObject getlineWithBarChartCassandra(List<Map<String, Double>> seriesDetails, List<GraphType> types) throws Exception {
        return getlineWithBarChart(seriesDetails, types);
    }

    /** Slices largest first; each row is [name, value, share in percent]. */
    @Override
    public JSONObject getSplitupChart(Map<String, Double> metricDetails, GraphType type) throws Exception {
        if (metricDetails == null || metricDetails.isEmpty()) {
            return new JSONObject();
        }
        List<Map.Entry<String, Double>> entries = new ArrayList<>();
        // Null values are skipped, but any other value that is not a Number fails the cast with a
        // ClassCastException. Keys are turned into strings.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) metricDetails).entrySet()) { // callers pass raw maps of Long / BigDecimal too
            if (e.getValue() != null) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(String.valueOf(e.getKey()), ((Number) e.getValue()).doubleValue()));
            }
        }
        // Sorted by value from largest to smallest. For example, {a:1,b:3} gives total 4 and rows
        // ["b",3.0,75.0] and ["a",1.0,25.0].
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        double total = 0;
        for (Map.Entry<String, Double> e : entries) {
            total += e.getValue();
        }
        List<List<Object>> rows = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Double> e : entries) {
            rows.add(new ArrayList<>(Arrays.asList(e.getKey(), e.getValue(), percent(e.getValue(), total))));
            names.add(e.getKey());
        }
        JSONObject chart = chart(Collections.singletonList(type), Collections.singletonList(summary(1, rows)),
                Collections.singletonList(type.getLegendName()), Collections.singletonList(type.getUnits()));
        // Slice names follow the same descending order as the rows.
        chart.put("slices", names);
        return chart;
    }

    /**
     * Each row of metricDetails is [id, value, ...]; the slice is named from drillDown's entry for the
     * id (the exception or transaction it stands for) and its details go under "drill_down".
     */
    @Override
    public JSONObject getSplitupChartWithDrillDown(List<Object[]> metricDetails, Map drillDown, ResourceType metricType) throws Exception {
        if (metricDetails == null || metricDetails.isEmpty()) {
            return new JSONObject();
        }
        double total = 0;
        for (Object[] row : metricDetails) {
            // A row without a value cell, or with an unreadable value, counts as 0 toward the
            // total.
            total += number(row.length > 1 ? row[1] : null);
        }
        List<List<Object>> rows = new ArrayList<>();
        JSONObject details = new JSONObject();
        for (Object[] row : metricDetails) {
            Object id = row[0];
            Object meta = drillDown == null ? null : lookup(drillDown, id);
            if (meta instanceof String && metricType != null && ((String) meta).startsWith("{")) {
                // the look-up maps hold JSON text: the dao object names the slice
                meta = metricType.getMetaInfo(Collections.singletonMap(String.valueOf(id), meta), number(id) > 0 ? (long) number(id) : null, null);
            }
            double value = number(row.length > 1 ? row[1] : null);
            // Each row has four cells: name, value, percent and id as text. summary is told there
            // is one value column, so only the value is summarised.
            rows.add(new ArrayList<>(Arrays.asList(nameOf(meta, id), value, percent(value, total), String.valueOf(id))));
            // A dao object goes into drill_down as its JSON form, and anything else as its string
            // form; ids with no look-up entry get no detail.
            if (meta instanceof JSONConverter) {
                details.put(String.valueOf(id), ((JSONConverter) meta).getDataAsJSON(true));
            } else if (meta != null) {
                details.put(String.valueOf(id), String.valueOf(meta));
            }
        }
        // The rows are sorted only after they are built, largest value first; the cast works
        // because each value was boxed as a Double.
        rows.sort((a, b) -> Double.compare((Double) b.get(1), (Double) a.get(1)));
        // The inner key is always the SPILITUP type's, whatever metricType is.
        GraphType type = GraphType.SPILITUP;
        JSONObject chart = chart(Collections.singletonList(type), Collections.singletonList(summary(1, rows)),
                Collections.singletonList(type.getLegendName()), Collections.singletonList(type.getUnits()));
        chart.put("drill_down", details);
        // Holds the enum name, or null when no resource type was given.
        chart.put("resource_type", metricType == null ? null : metricType.name());
        return chart;
    }

    /** Rings from the inside out: seriesDetails.get(i) is ring seriesName.get(i), slice name -> value. */
    @Override
    public JSONObject getSunBurstChart(List<Map<String, Double>> seriesDetails, List<String> seriesName) throws Exception {
        JSONArray rings = new JSONArray();
        for (int i = 0; i < seriesDetails.size(); i++) {
            Map<String, Double> ring = seriesDetails.get(i);
            // Empty rings are skipped, but later rings still take their name from their own index,
            // so names stay tied to input positions.
            if (ring == null || ring.isEmpty()) {
                continue;
            }
            JSONObject ringJson = new JSONObject();
            // A ring with no name at its index is named by its index, such as "2".
            ringJson.put("name", seriesName != null && i < seriesName.size() ? seriesName.get(i) : String.valueOf(i));
            JSONArray slices = new JSONArray();
            // The TreeMap puts slices in order of name, not of value or input order.
            for (Map.Entry<String, Double> e : new TreeMap<>(ring).entrySet()) {
                JSONArray slice = new JSONArray();
                slice.add(e.getKey());
                slice.add(e.getValue());
                slices.add(slice);
            }
            ringJson.put("data", slices);
            rings.add(ringJson);
        }
        // The object is empty only when every ring was skipped.
        if (rings.isEmpty()) {
            return new JSONObject();
        }
        JSONObject inner = new JSONObject();
        // The inner key is always "sunburstgraph"; like the category-row chart, this one skips
        // chart(), so no units or time fields are added.
        inner.put(key(GraphType.SUNBURST.name()), rings);
        JSONObject chart = new JSONObject();
        chart.put("0", inner);
        // seriesName is passed as it is, not padded or copied, so a null list gives null legends.
        chart.put("legends", seriesName);
        return chart;
    }

    /**
     * Each row is [bucket, count1, count2, ...]; the counts are named by errorCounts and stacked,
     * and their sum is the bar's total (legend of totalCount).
     */
    @Override
    public JSONObject getHistoChart(List<ArrayList<Object>> metricDetails, GraphType totalCount, String[] errorCounts) throws Exception {
        if (metricDetails == null || metricDetails.isEmpty()) {
            return new JSONObject();
        }
        // The legends are the error names followed by the total, giving errorCounts.length + 1
        // value columns per row.
        List<String> legends = new ArrayList<>(Arrays.asList(errorCounts));
        legends.add(totalCount.getLegendName());
        List<List<Object>> rows = new ArrayList<>();
        for (ArrayList<Object> data : metricDetails) {
            List<Object> row = new ArrayList<>();
            // The first cell is the bucket; an empty input row gets "" and zero counts.
            row.add(data.isEmpty() ? "" : data.get(0));
            double sum = 0;
            for (int i = 1; i <= errorCounts.length; i++) {
                // Missing or unreadable counts read as 0. For example, errorCounts ["4xx","5xx"]
                // and data ["b1",2,"3"] give ["b1",2.0,3.0,5.0].
                double v = number(i < data.size() ? data.get(i) : null);
                row.add(v);
                sum += v;
            }
            // The sum is the last column, matching the totalCount legend added last.
            row.add(sum);
            rows.add(row);
        }
        return chart(Collections.singletonList(totalCount), Collections.singletonList(summary(legends.size(), rows)), legends,
                Collections.singletonList(totalCount.getUnits()));
    }

    /** Each entry is [name, value]; slices keep their order, with their share in percent. */
    @Override
    public JSONObject getDonutChart(List<ArrayList<Object>> donutDetails, GraphType donoLegends) throws Exception {
        if (donutDetails == null || donutDetails.isEmpty()) {
            return new JSONObject();
        }
        double total = 0;
        for (ArrayList<Object> d : donutDetails) {
            total += number(d.size() > 1 ? d.get(1) : null);
        }
        List<List<Object>> rows = new ArrayList<>();
        for (ArrayList<Object> d : donutDetails) {
            double v = number(d.size() > 1 ? d.get(1) : null);
            // The shown value is rounded to two decimals, but its percent is worked out from the
            // unrounded value and total.
            rows.add(new ArrayList<>(Arrays.asList(String.valueOf(d.get(0)), round(v), percent(v, total))));
        }
        return chart(Collections.singletonList(donoLegends), Collections.singletonList(summary(1, rows)),
                Collections.singletonList(donoLegends.getLegendName()), Collections.singletonList(donoLegends.getUnits()));
    }

    // ---- shared building blocks

    private JSONObject chart(List<GraphType> types, List<JSONObject> summaries, List<String> legends, List<String> units) {
        // Summary i is filed under key "i", in an object keyed by its type; types must have at
        // least as many entries as summaries.
        JSONObject chart = new JSONObject();
        for (int i = 0; i < summaries.size(); i++) {
            JSONObject inner = new JSONObject();
            inner.put(key(types.get(i).name()), summaries.get(i));
            chart.put(String.valueOf(i), inner);
        }
        // Legends and units are copied, so later changes to the caller's lists do not reach the
        // JSON.
        chart.put("legends", new ArrayList<>(legends));
        chart.put("units", new ArrayList<>(units));
        if (timeWindow != null) {
            chart.put("time_window", timeWindow.getId());
        }
        if (timePair != null && timePair.length == 2) {
            chart.put("start_time", timePair[0]);
            chart.put("end_time", timePair[1]);
        }
        if (renderInterval > 0) {
            chart.put("render_interval", renderInterval);
        }
        return chart;
    }

    private static String key(String name) {
        // For example, "SUNBURST" becomes "sunburstgraph".
        return name.toLowerCase() + "graph";
    }

    /** One row per time found in any series, in time order: [time, value of series 0, ...]. */
    private static List<List<Object>> timeRows(List<Map<String, Double>> seriesDetails) {
        // The times are strings in a TreeSet, so rows follow time order only when the formatted
        // times sort as text; equal keys across series merge into one row.
        TreeSet<String> times = new TreeSet<>();
        for (Map<String, Double> series : seriesDetails) {
            if (series != null) {
                for (Map.Entry<String, Double> e : series.entrySet()) {
                    // An entry with a null value adds no time, so a time that only has nulls gets
                    // no row.
                    if (e.getKey() != null && e.getValue() != null) {
                        times.add(e.getKey());
                    }
                }
            }
        }
        List<List<Object>> rows = new ArrayList<>();
        for (String time : times) {
            List<Object> row = new ArrayList<>();
            row.add(time);
            for (Map<String, Double> series : seriesDetails) {
                Double v = series == null ? null : series.get(time);
                // A series with no value at this time gets "" in its cell.
                row.add(v == null ? "" : v);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * chart_data plus, per value column (column 1..columns), the total, average, min, max and 95th
     * percentile of the cells that hold a value (null for a column without any).
     */
    static JSONObject summary(int columns, List<List<Object>> rows) {
        // One "" entry per value column is passed as the column list, so columns must match the
        // number of value cells per row.
        return ApplogsQueryAPI.processRespData(Collections.nCopies(columns, ""), rows);
    }

    private static List<String> namesOf(String[] names) {
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /** The given names, a blank one replaced by "Series n", padded to count entries. */
    private static List<String> legendsFor(List<String> names, int count) {
        List<String> legends = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = names != null && i < names.size() ? names.get(i) : null;
            // For example, names ["cpu",""] and count 3 give ["cpu","Series 2","Series 3"].
            legends.add(name == null || name.isEmpty() ? "Series " + (i + 1) : name);
        }
        return legends;
    }

    private static Object lookup(Map drillDown, Object id) {
        // Look-up maps may be keyed by the raw id, its text or a Long, so the look-up tries these
        // three in turn. For example, an Integer 7 finds a map keyed by 7L on the third try.
        Object meta = drillDown.get(id);
        if (meta == null && id != null) {
            meta = drillDown.get(String.valueOf(id));
            if (meta == null) {
                try {
                    meta = drillDown.get(Long.valueOf(String.valueOf(id)));
                } catch (NumberFormatException e) {
                    meta = null;
                }
            }
        }
        return meta;
    }

    private static String nameOf(Object meta, Object id) {
        // Dao objects name the slice by their exception or transaction name; plain text names it
        // directly.
        if (meta instanceof ExceptionInfo) {
            return ((ExceptionInfo) meta).getExceptionName();
        }
        if (meta instanceof TransactionInfo) {
            return ((TransactionInfo) meta).getTransactionName();
        }
        if (meta instanceof String) {
            return (String) meta;
        }
        // With no usable look-up entry, the slice is named by its id's text.
        return String.valueOf(id);
    }

    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return 0;
        }
        // Text is trimmed and then parsed. For example, " 12.5 " gives 12.5, while "n/a" falls
        // through to 0.
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double percent(double value, double total) {
        // A zero total gives 0 rather than dividing by zero. For example, 1 of 3 gives 33.33.
        return total == 0 ? 0 : round(value * 100 / total);
    }

    private static double round(double value) {
        // Keeps two decimals and rounds half up. For example, 12.3456 gives 12.35.
        return Math.round(value * 100.0) / 100.0;
    }
}
