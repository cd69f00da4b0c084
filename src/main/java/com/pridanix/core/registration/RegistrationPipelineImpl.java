/*
 * Guards an engine's lifecycle: initialize and shutdown run the engine's own start and stop only
 * when the initialized flag changes, and shutdown also clears the transaction manager. A
 * read-write lock makes initialize, shutdown and reload exclusive, while validate holds the shared
 * side so it never sees a half-finished transition.
 */
package com.pridanix.core.registration;

import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RegistrationPipeline;
import com.pridanix.api.registration.TransactionManager;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe pipeline lifecycle with read-write lock.
 */
public class RegistrationPipelineImpl implements RegistrationPipeline {
    private final RegistrationEngine engine;
    private final TransactionManager transactionManager;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private volatile boolean initialized;

    public RegistrationPipelineImpl(RegistrationEngine engine, TransactionManager transactionManager) {
        this.engine = engine;
        this.transactionManager = transactionManager;
    }

    @Override
    public void initialize() {
        lock.writeLock().lock();
        try {
            // Repeat calls do nothing until shutdown resets the flag.
            if (!initialized) {
                engine.initialize();
                initialized = true;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        lock.writeLock().lock();
        try {
            if (initialized) {
                engine.shutdown();
                transactionManager.clear();
                initialized = false;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean validate() {
        lock.readLock().lock();
        try {
            // True only after initialize and while the engine reports itself running.
            return initialized && engine.isRunning();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void reload() {
        lock.writeLock().lock();
        try {
            // Ignores the flag, so it restarts the engine even when never initialized, and leaves
            // initialized unchanged.
            engine.shutdown();
            engine.initialize();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
