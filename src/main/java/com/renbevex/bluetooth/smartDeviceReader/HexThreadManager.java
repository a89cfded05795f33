/*
 * Process-wide pair of executors for reader work: a cached pool that adds threads as tasks arrive
 * and reuses idle ones, and a one-thread scheduled pool, so delayed or periodic tasks run one at a
 * time.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 蓝牙读头的线程池
 */
public class HexThreadManager {
    private static final HexThreadManager instance = new HexThreadManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);

    public static HexThreadManager getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return scheduledThreadPool;
    }
}
