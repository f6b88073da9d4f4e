/* Stand-in for the designer runtime's work thread: one thread that runs queued work in order. */
package com.teradyne.ds.gradex.base;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class WorkUtilities {
    private static final WorkUtilities INSTANCE = new WorkUtilities();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread thread;

    private WorkUtilities() {
        thread = new Thread(() -> {
            while (true) {
                try {
                    runOne(queue.take());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Work Thread");
        thread.setDaemon(true);
        thread.start();
    }

    public static WorkUtilities getInstance() {
        return INSTANCE;
    }

    public static void runLater(Runnable work) {
        INSTANCE.queue.add(work);
    }

    public static boolean isWorkThread() {
        return Thread.currentThread() == INSTANCE.thread;
    }

    public static void checkWorkThread() {
        if (!isWorkThread()) {
            throw new IllegalStateException("Not on the work thread: " + Thread.currentThread().getName());
        }
    }

    public void runAndWait(Runnable work, boolean unused) throws InvocationTargetException, InterruptedException {
        FutureTask<Void> task = new FutureTask<>(work, null);
        if (isWorkThread()) {
            task.run();
        } else {
            queue.add(task);
        }
        try {
            task.get();
        } catch (ExecutionException e) {
            throw new InvocationTargetException(e.getCause());
        }
    }

    /** Runs queued work on the work thread while it waits, for at most the given time per call. */
    public void runPending(long millis) {
        try {
            Runnable work = queue.poll(millis, TimeUnit.MILLISECONDS);
            if (work != null) {
                runOne(work);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void wake() {
        queue.add(() -> {
        });
    }

    private static void runOne(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
