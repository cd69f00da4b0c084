/*
 * Queues and cancels registration plans and offers a tick call and a pending count; priorities
 * order by ascending level, so CRITICAL (0) sorts before LOW (3).
 */
package com.pridanix.api.scheduler;

import com.pridanix.api.registration.RegistrationPlan;

public interface RegistrationScheduler
{
    Priority CRITICAL = new Priority(0);
    Priority HIGH = new Priority(1);
    Priority NORMAL = new Priority(2);
    Priority LOW = new Priority(3);

    void enqueue(RegistrationPlan plan);
    void cancel(Object entry);
    void tick();
    int pendingCount();

    record Priority(int level) implements Comparable<Priority>
    {
        @Override public int compareTo(Priority o) { return Integer.compare(this.level, o.level); }
    }
}
