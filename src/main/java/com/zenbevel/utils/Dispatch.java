package com.zenbevel.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs blocks of work later, each numbered queue in order on a background thread of its own. The
 * threads have loopers, so a MediaPlayer made on one gets its events there.
 */
public class Dispatch {

    public interface Runnable {
        public void run();
    }

    private static Dispatch instance = new Dispatch();

    private final Map<Integer, Handler> queues = new HashMap<Integer, Handler>();

    public static Dispatch getInstance() {
        return instance;
    }

    public void runBlock(final Runnable block, int queue) {
        queueHandler(queue).post(new java.lang.Runnable() {
            @Override
            public void run() {
                block.run();
            }
        });
    }

    private synchronized Handler queueHandler(int queue) {
        Handler handler = queues.get(queue);
        if (handler == null) {
            HandlerThread thread = new HandlerThread("Dispatch queue " + queue);
            thread.start();
            handler = new Handler(thread.getLooper());
            queues.put(queue, handler);
        }
        return handler;
    }
}
