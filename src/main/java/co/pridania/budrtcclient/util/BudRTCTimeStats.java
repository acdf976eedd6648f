package co.pridania.budrtcclient.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stopwatches for the phases of a connect.
 */
public class BudRTCTimeStats {

    public enum Metric {
        BudRTCTimeStatsMetricTotal,
        BudRTCTimeStatsMetricToSignaling,
        BudRTCTimeStatsMetricSignaling,
        BudRTCTimeStatsMetricConnect
    }

    private final Map<Metric, Long> startTimes = new EnumMap<Metric, Long>(Metric.class);
    private final Map<Metric, Long> endTimes = new EnumMap<Metric, Long>(Metric.class);

    /**
     * Starting again discards the metric's earlier measurement.
     */
    public synchronized void metricTimeStart(final Metric metric) {
        startTimes.put(metric, System.nanoTime());
        endTimes.remove(metric);
    }

    /**
     * Ignored for a metric that was never started.
     */
    public synchronized void metricTimeEnd(final Metric metric) {
        if (startTimes.containsKey(metric)) {
            endTimes.put(metric, System.nanoTime());
        }
    }

    /**
     * One line per finished metric, e.g. "BudRTCTimeStatsMetricTotal: 812 ms".
     */
    public synchronized List<String> getTimeStats() {
        List<String> stats = new ArrayList<String>();
        for (Metric metric : Metric.values()) {
            Long start = startTimes.get(metric);
            Long end = endTimes.get(metric);
            if (start != null && end != null) {
                stats.add(String.format(Locale.US, "%s: %d ms", metric.name(), (end - start) / 1000000L));
            }
        }
        return stats;
    }
}
