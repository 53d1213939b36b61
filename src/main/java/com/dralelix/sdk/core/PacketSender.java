/*
 * Process-wide sender that holds secure packets to one in flight at a time. The send thread takes
 * from the pending queue, sends, waits up to 2000 ms on lock for notifyAckReceived, records
 * DqError(1) when no ACK came, and passes the packet to sentQueue. The receive thread then reports
 * it to its owner through onRead or onAborted. Both threads start when the enum is first used and
 * loop for the life of the process; non-secure packets skip this path entirely.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public enum PacketSender {
    INSTANCE;

    private volatile Object lock = new Object();
    private volatile DQObjectWrapper currentPacket;
    /**
     * Holds at most 16 waiting packets; enqueue uses offer, so a full queue rejects rather than
     * blocks.
     */
    private LinkedBlockingQueue<DQObjectWrapper> pendingQueue = new LinkedBlockingQueue(16);
    private LinkedBlockingQueue<DQObjectWrapper> sentQueue = new LinkedBlockingQueue();

    private Thread sendThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    DQObjectWrapper next = pendingQueue.take();
                    synchronized (lock) {
                        currentPacket = next;
                        // A packet that is not ready is dropped here with no callback to its
                        // owner.
                        if (!currentPacket.isReady()) {
                            Logger.warn("DraleLixIODataSender", "Packet cannot be sent!");
                        } else {
                            currentPacket.send();
                            // wait releases lock so notifyAckReceived can enter; it returns on
                            // notify or after 2000 ms, so the acknowledged flag, not the wait,
                            // decides the outcome.
                            lock.wait(2000L);
                            if (!currentPacket.acknowledged) {
                                currentPacket.lastError = new DqError(1);
                            }

                            // Reporting happens on the receive thread, so owner callbacks never
                            // hold up the next send.
                            sentQueue.put(currentPacket);
                        }
                        // An ack that comes later, with no packet waiting for it, is ignored.
                        currentPacket = null;
                    }
                } catch (InterruptedException e) {
                    // Interruptions are ignored; the thread keeps serving the queue
                }
            }

        }
    });
    private Thread receiveThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    DQObjectWrapper packet = sentQueue.take();
                    StateCallbacks responseListener = packet.getOwner();
                    if (responseListener != null)
                        if (packet.acknowledged) {
                            responseListener.onRead(packet.getObject(), packet.getRequest());
                        } else {
                            responseListener.onAborted(packet.getObject(), packet.getRequest(), packet.lastError);
                        }
                } catch (InterruptedException e) {
                    // Interruptions are ignored; the thread keeps serving the queue
                }
            }

        }
    });

    private PacketSender() {
        this.sendThread.start();
        this.receiveThread.start();
    }

    /**
     * The packet bytes are not inspected: any ACK marks whatever packet is in flight, and one
     * arriving while none is in flight has no effect.
     */
    void notifyAckReceived(byte[] packet) {
        synchronized (this.lock) {
            if (currentPacket != null) {
                currentPacket.acknowledged = true;
                this.lock.notify();
            }
        }
    }

    /**
     * Sends immediately through the listener's shouldSend, with no queueing or ACK wait.
     */
    void sendData(StateCallbacks responseListener, DQUnit unit, byte[] data) {
        responseListener.shouldSend(unit, data);
    }

    boolean enqueue(DQObjectWrapper packet) {
        // Null or unready packets give false; secure ones return whether the pending queue
        // accepted them, others are sent directly and return send()'s result.
        return packet != null && packet.isReady() ? (packet.isSecure() ?  this.pendingQueue.offer(packet) : packet.send()) : false;
    }
}
