/*
 * Registry of named metrics, each a MetricValue holding its number, description and COUNTER, GAUGE
 * or TIMING type; snapshot returns plain name-to-number values.
 */
package com.pridanix.api.metrics;

import java.util.Map;

public interface MetricsService {
    Map<String, MetricValue> getRegistry();
    Map<String, Number> snapshot();
    void reset();
    MetricValue getMetric(String name);
    void registerMetric(String name, String description);
    record MetricValue(Number value, String description, MetricType type) {
        public enum MetricType { COUNTER, GAUGE, TIMING }
    }
}
