/*
 * Counts of allocated, released and orphaned resources with their summed allocation time.
 */
package com.pridanix.api.resources;

public record ResourceMetrics(int allocatedCount, int releasedCount, 
                               int orphanedCount, long totalAllocationTime)
{
}
