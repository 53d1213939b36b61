/*
 * Sends a byte array to the unit in 64-byte chunks and then walks a fixed finishing sequence. The
 * constructor posts the start to its own thread, write hands the loop to an AsyncTask, and that
 * task and the reply callbacks meet on lock and state. Each chunk waits up to 2000 ms; onHello
 * wakes it as an ack and onRawData as a NAK. After the last chunk, three further hellos drive
 * BootloaderStateMessage, ChecksumMessage, HeaderMessage and the return to IdleState.
 */
package com.dralelix.sdk.core;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.util.Logger;

import java.util.Date;

class WritingState extends ProtocolState {
    private int chunkSize;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Monitor for the wait and notify between the background task and the reply callbacks; the
     * task holds it except while waiting.
     */
    private final Object lock;
    private WriteStatus state;

    enum WriteStatus {
        WRITE,
        WRITING,
        WRITE_ERROR,
        WAITING_FOR_WRITE_ACK,
        WRITE_COMPLETED,
        SENDING_BOOTLOADER_STATE,
        PROTECTING,
        DISCONNECTING
    }

    WritingState(ProtocolManager protocolManager, final byte[] data) {
        super(protocolManager);
        this.lock = new Object();
        this.chunkSize = 64;
        CoreRegistry.MAIN_INSTANCE.getMode();
        this.handlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        post(new Runnable() {
            public void run() {
                // state starts null, so the first run starts the write; if a write is already
                // under way the post only wakes the waiting task.
                if (state != WriteStatus.WRITING) {
                    write(data);
                } else {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
                // The state's thread has no other task.
                handlerThread.quit();
            }
        });
    }

    private boolean post(Runnable runnable) {
        if (this.handler != null) {
            return this.handler.post(runnable);
        }
        return false;
    }

    @SuppressLint({"StaticFieldLeak"})
    boolean write(byte[] data) {
        synchronized (this.lock) {
            this.state = WriteStatus.WRITING;
            AsyncTask<byte[], Void, Void> task = new AsyncTask<byte[], Void, Void>() {
                @Override
                protected Void doInBackground(byte[]... params) {
                    // The task can enter only after write leaves its own synchronized block, so
                    // state is already WRITING when the loop first tests it.
                    synchronized (lock) {
                        byte[] payload = params[0];
                        long begun = new Date().getTime();
                        boolean fail = false;
                        int timeout = 2000;
                        int bytesWritten = 0;
                        Error commErr = null;
                        // The loop ends when all bytes are acked, when a wait times out, or on a
                        // second NAK for the same chunk.
                        while (bytesWritten < payload.length && (state == WriteStatus.WRITING || state == WriteStatus.WRITE_ERROR)) {
                            if (state == WriteStatus.WRITE_ERROR) {
                                // The first NAK resends the same chunk, since bytesWritten was not
                                // advanced; the next ack clears fail again, so only two NAKs for
                                // one chunk give up.
                                if (!fail) {
                                    fail = true;
                                    Logger.info("WritingState", "Retransmitting... WRITE_ERROR -> WRITING");
                                    state = WriteStatus.WRITING;
                                } else {
                                    Logger.info("WritingState", "Retransmission error, bailing out! :( WRITE_ERROR -> IDLE");
                                    commErr = new Error("Retransmission error");
                                    manager.setState(new IdleState(manager));
                                    break;
                                }
                            } else {
                                // WRITING STATE
                                int chunkLength = Math.min(payload.length - bytesWritten, chunkSize);
                                // Example: 150 bytes go as chunks of 64, 64 and 22 from offsets 0,
                                // 64 and 128, reporting progress 64, 128 and 150 of 150.
                                FramedMessage message = new FramedMessage(chunkLength, payload, bytesWritten);
                                // Set before the chunk goes out, so an ack that comes at once is
                                // not overwritten. If it is still this value after the wait, no
                                // reply came within 2000 ms.
                                state = WriteStatus.WAITING_FOR_WRITE_ACK;
                                manager.queueMessage(message);
                                try {
                                    lock.wait(timeout);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Any change away from WAITING_FOR_WRITE_ACK other than
                                // WRITE_ERROR counts as an ack, as when onHello sets WRITING.
                                if (state != WriteStatus.WAITING_FOR_WRITE_ACK) {
                                    if (state == WriteStatus.WRITE_ERROR) {
                                        Logger.info("WritingState", "Got NAK while writing");
                                    } else {
                                        bytesWritten += chunkLength;
                                        manager.onProgress(bytesWritten, payload.length);
                                        fail = false;
                                    }
                                } else {
                                    Logger.info("WritingState", "Timeout, aborting...");
                                    commErr = new Error("Timeout");
                                    break;
                                }
                            }
                        }
                        long ended = new Date().getTime();
                        // Fewer bytes than the payload means a timeout or a retransmission
                        // failure, and commErr says which.
                        if (bytesWritten < payload.length) {
                            Logger.info("WritingState", "Error during write! Going IDLE");
                            manager.notifyError(commErr);
                        } else {
                            Logger.info("WritingState", "Write ended correctly! Going IDLE");
                            // Set before queueing the message, so the hello it draws finds
                            // SENDING_BOOTLOADER_STATE and moves on to the checksum.
                            state = WriteStatus.SENDING_BOOTLOADER_STATE;
                            final BootloaderStateMessage finish = new BootloaderStateMessage();
                            manager.queueMessage(finish);


                        }

                        return null;
                    }
                }
            };
            task.execute(data);
            return true;
        }
    }

    @Override
    boolean onHello(ByteArrayMessage rawPacket) {
        WriteStatus current = this.state;
        // A hello counts as the next finishing step when one is under way; otherwise it is a chunk
        // ack that sets WRITING and wakes the task.
        if (current == WriteStatus.SENDING_BOOTLOADER_STATE) {
            ChecksumMessage checksumMessage = new ChecksumMessage();
            this.state = WriteStatus.PROTECTING;
            this.manager.queueMessage(checksumMessage);
        }
        else if ( current == WriteStatus.PROTECTING ) {
            this.state = WriteStatus.DISCONNECTING;
            HeaderMessage headerMessage = new HeaderMessage();
            this.manager.queueMessage(headerMessage);
        }
        else if ( current == WriteStatus.DISCONNECTING) {
            // The third hello after the data ends the write: the manager returns to IdleState and
            // is told it is ready.
            this.manager.setState(new IdleState(this.manager));
            this.manager.notifyReady();
        }
        else {
            this.state = WriteStatus.WRITING;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
        return false;
    }

    @Override
    boolean onRawData(RawMessage rawMessage) {
        // Any RawMessage counts as a NAK for the chunk in flight, and the task resends that chunk
        // once.
        this.state = WriteStatus.WRITE_ERROR;
        synchronized (this.lock) {
            this.lock.notify();
        }
        return false;
    }
}
