/*
 * Contract for storing finished ActionTransactions as history and finding them by transaction
 * UUID, time range or ActionType, plus export to a Path, clearing and aggregate HistoryStats.
 */
package com.pridanix.api.history;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.ActionType;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public interface HistoryService {
    void record(ActionTransaction tx);
    List<HistoryRecord> query(UUID transactionId);
    List<HistoryRecord> queryByTimeRange(long startTimestamp, long endTimestamp);
    List<HistoryRecord> queryByType(ActionType type);
    void export(Path destination);
    void clear();
    HistoryStats getStatistics();
}
