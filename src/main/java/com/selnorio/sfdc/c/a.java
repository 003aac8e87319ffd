package com.selnorio.sfdc.c;

import java.util.concurrent.*;

/** The job scheduler: runs queued jobs in order on one daemon thread that a() starts. */
public class a {

    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();

    public void a() {
        Thread thread = new Thread(() -> {
            try {
                while (true) jobs.take().run();
            } catch (InterruptedException e) {
                // An interrupt ends the thread.
            }
        }, "job-scheduler");
        thread.setDaemon(true);
        thread.start();
    }

    public void b(Runnable job) {
        jobs.add(job);
    }
}
