/*
 * Wraps a ConcurrentLinkedQueue so one thread can offer items while another polls or drains them.
 * poll returns null instead of throwing when the queue is empty, and drain removes only as many
 * items as the size it read at the start.
 */
package com.prireto.cleanflight_flasher.serial;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteQueue<E> {
    private Queue<E> queue;

    public ByteQueue() {
        queue = new ConcurrentLinkedQueue<>();
    }

    public void clear() {
        queue.clear();
    }

    public E poll() {
        if (queue.isEmpty()) {
            return null;
        }
        try {
            return queue.poll();
        } catch (Exception e) {
            return null;
        }
    }

    public Object[] drain() {
        int size = queue.size();
        Object[] result = new Object[size];
        for (int i = 0; i < size; i++) {
            result[i] = queue.poll();
        }
        // Bytes offered after the size was taken stay queued for the next read.
        return result;
    }

    public int size() {
        return queue.size();
    }

    public void offer(E item) {
        queue.offer(item);
    }

}
