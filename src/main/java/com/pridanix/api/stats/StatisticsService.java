/*
 * Takes a snapshot of the current statistics or resets them.
 */
package com.pridanix.api.stats;

public interface StatisticsService
{
    StatisticsSnapshot snapshot();
    void reset();
}
