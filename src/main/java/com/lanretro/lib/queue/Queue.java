package com.lanretro.lib.queue;

import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;

import java.util.ArrayDeque;

/**
 * A bounded queue of messages that joins a writing module to a reading one. With a heartbeat
 * period, get() hands an idle reader a HeartbeatMessage after that many milliseconds.
 */
public class Queue implements Source<Message>, Sink<Message> {

    private static final Message Heartbeat = new HeartbeatMessage();

    private final ArrayDeque<Message> items = new ArrayDeque<>();
    private final int capacity;
    private final long heartbeat;

    /**
     * @param heartbeat in milliseconds; 0 or less for none
     */
    public Queue(int capacity, long heartbeat) {
        this.capacity = capacity;
        this.heartbeat = heartbeat;
    }

    @Override
    public synchronized Message get() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        final long deadline = System.currentTimeMillis() + heartbeat;
        while (items.isEmpty()) {
            if (heartbeat <= 0) {
                wait();
            } else {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return Heartbeat;
                }
                wait(left);
            }
        }
        final Message msg = items.remove();
        notifyAll();
        return msg;
    }

    @Override
    public synchronized void put(Message msg) throws InterruptedException {
        while (items.size() >= capacity) {
            wait();
        }
        items.add(msg);
        notifyAll();
    }

    @Override
    public synchronized boolean offer(Message msg) {
        if (items.size() >= capacity) {
            return false;
        }
        items.add(msg);
        notifyAll();
        return true;
    }

    @Override
    public synchronized int remainingCapacity() {
        return capacity - items.size();
    }

    /**
     * Appends Message.Shutdown even when the queue is full, so the writer never blocks here.
     */
    @Override
    public synchronized void close() {
        items.add(Message.Shutdown);
        notifyAll();
    }
}
