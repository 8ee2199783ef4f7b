package com.melsavio.feedbacklib.util;

/**
 * Runs the feedback screen's network work off the main thread, each task on its own worker thread.
 */
public class BackgroundRunner {
    public static void run(Runnable runnable) {
        new Thread(runnable, "feedback-worker").start();
    }
}
