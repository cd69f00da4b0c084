/*
 * Records packets into a bounded, thread-safe history of the newest 10,000 ObservedPacket entries
 * and keeps timing averages. Each observe call classifies the packet with the EventClassifier if
 * no class is given, stamps it with the next ID and the current millisecond time, appends it,
 * trims the oldest entries and reports the new size to its NetworkDiagnostics. RTT and
 * confirmation samples are totalled here and also forwarded to those diagnostics.
 */
package com.pridanix.core.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class PacketObserver {

    private static final int MAX_OBSERVED_PACKETS = 10000;

    private final ConcurrentLinkedDeque<ObservedPacket> observedPackets = new ConcurrentLinkedDeque<>();
    private final AtomicLong packetIdCounter = new AtomicLong(0);
    private final EventClassifier classifier = new EventClassifier();
    private final NetworkDiagnostics diagnostics = new NetworkDiagnostics();
    private final LongAdder totalRtt = new LongAdder();
    private final LongAdder rttCount = new LongAdder();
    private final LongAdder totalConfirmationDelay = new LongAdder();
    private final LongAdder confirmationCount = new LongAdder();

    public ObservedPacket observeOutgoing(Object packet, long tick) {
        // Classifies here and passes the result on, so observe only calls the classifier again
        // when this returned null.
        PacketClassification classification = classifier.classify(packet, ObservedPacket.PacketDirection.OUTGOING);
        return observeOutgoing(packet, classification, tick);
    }

    public ObservedPacket observeIncoming(Object packet, long tick) {
        PacketClassification classification = classifier.classify(packet, ObservedPacket.PacketDirection.INCOMING);
        return observeIncoming(packet, classification, tick);
    }

    public ObservedPacket observeOutgoing(Object packet, PacketClassification classification, long tick) {
        return observe(packet, classification, tick, ObservedPacket.PacketDirection.OUTGOING);
    }

    public ObservedPacket observeIncoming(Object packet, PacketClassification classification, long tick) {
        return observe(packet, classification, tick, ObservedPacket.PacketDirection.INCOMING);
    }

    private ObservedPacket observe(Object packet, PacketClassification classification,
                                   long tick, ObservedPacket.PacketDirection direction) {
        // IDs start at 1 and keep rising across calls, including after clear, since the counter is
        // never reset.
        long id = packetIdCounter.incrementAndGet();
        long now = System.currentTimeMillis();
        PacketClassification cls = classification != null ? classification : classifier.classify(packet, direction);
        ObservedPacket observed = new ObservedPacket(
            id, direction, now, tick, 0L, null, null, null, null, null, cls
        );
        // Appends before trimming so the new entry is counted; once the size passes 10,000 the
        // oldest entries at the head are removed until the cap holds.
        observedPackets.addLast(observed);
        trimQueue();
        diagnostics.updateQueueSize(observedPackets.size());
        return observed;
    }

    public List<ObservedPacket> getObservedPackets() {
        return new ArrayList<>(observedPackets);
    }

    public List<ObservedPacket> getObservedPackets(int limit) {
        List<ObservedPacket> result = new ArrayList<>();
        // Walks from the tail, so the result is newest first; a limit of 0 or less gives an empty
        // list, and a limit of 3 over entries with IDs 1 to 5 gives 5, 4, 3.
        Iterator<ObservedPacket> it = observedPackets.descendingIterator();
        int count = 0;
        while (it.hasNext() && count < limit) {
            result.add(it.next());
            count++;
        }
        return result;
    }

    public long getAverageRtt() {
        long count = rttCount.sum();
        // Integer mean of the samples passed to recordRtt, or 0 before any sample.
        return count > 0 ? totalRtt.sum() / count : 0L;
    }

    public long getConfirmationDelay() {
        long count = confirmationCount.sum();
        return count > 0 ? totalConfirmationDelay.sum() / count : 0L;
    }

    public void recordRtt(long rttNanos) {
        totalRtt.add(rttNanos);
        rttCount.increment();
        diagnostics.recordRtt(rttNanos);
    }

    public void recordConfirmation(long delayNanos) {
        totalConfirmationDelay.add(delayNanos);
        confirmationCount.increment();
        diagnostics.recordConfirmationDelay(delayNanos);
    }

    public NetworkDiagnostics getDiagnostics() {
        return diagnostics;
    }

    public EventClassifier getClassifier() {
        return classifier;
    }

    public int getQueueSize() {
        return observedPackets.size();
    }

    private void trimQueue() {
        while (observedPackets.size() > MAX_OBSERVED_PACKETS) {
            observedPackets.pollFirst();
        }
    }

    /**
     * Empties the history only; the ID counter, timing totals and diagnostics keep their values.
     */
    public void clear() {
        observedPackets.clear();
    }
}
