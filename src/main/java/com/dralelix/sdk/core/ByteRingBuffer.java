package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

/**
 * Growable byte FIFO over a circular array. One slot always stays unused, so readIndex ==
 * writeIndex means empty and never full.
 */
public class ByteRingBuffer
{
    /**
     * Initial buffer size
     */
    private static final int INITIAL_SIZE_B = 1024;

    /**
     * Minimum buffer size
     */
    private static final int MINIMUM_SIZE_B = 1024;

    /**
     * Maximum buffer size
     */
    private static final int MAXIMUM_SIZE_B = 131072;

    /**
     * Number of samples to check before shrinking
     */
    private static final int OPERATIONS_BEFORE_SHRINK = 100;

    private byte[] buffer;

    private int writeIndex;

    private int readIndex;

    private int shrinkCounter;

    /**
     * Size below which a read counts toward shrinking the buffer
     * (shrinking happens once shrinkCounter >= OPERATIONS_BEFORE_SHRINK)
     */
    private int resizeThreshold;

    public ByteRingBuffer()
    {
        shrinkCounter = 0;
        buffer = new byte[INITIAL_SIZE_B];
        readIndex = 0;
        writeIndex = 0;
        // Starting threshold is 131072 >> 5 = 4096 bytes.
        resizeThreshold = MAXIMUM_SIZE_B >> 5;
    }

    /**
     * Copies data in at the write index, wrapping around the end of the array
     */
    private void writeBytes(byte[] data)
    {
        // Need a wrap-around
        if(buffer.length - writeIndex < data.length)
        {
            // Fills the tail of the array, and the next copy continues at index 0. For example,
            // with length 1024, writeIndex 1000 and 50 bytes: 24 go at the end, 26 at the start,
            // and writeIndex becomes 26.
            System.arraycopy(data, 0, buffer, writeIndex, buffer.length - writeIndex);
            System.arraycopy(data, buffer.length - writeIndex, buffer, 0, data.length - (buffer.length - writeIndex));
            writeIndex = data.length - (buffer.length - writeIndex);
        }
        // Write everything at once
        else
        {
            System.arraycopy(data, 0, buffer, writeIndex, data.length);
            // Modulo sends writeIndex back to 0 when the data exactly fills the tail.
            writeIndex = (writeIndex + data.length) % buffer.length;
        }
    }

    /**
     * Return the free space left
     */
    private int freeSpace()
    {
        // Equals length - size() - 1. For example, with length 1024, readIndex 10 and writeIndex
        // 5: (1024 + 5 - 1) % 1024 = 4, and size() is 1019.
        return (buffer.length - (writeIndex - readIndex) - 1) % buffer.length;
    }

    /**
     * Checks whether this buffer's underlying array should be shrunk (called after a read)
     */
    private boolean shouldShrink()
    {
        // Only a grown array is shrunk. Reads count while size() is below resizeThreshold, and any
        // read at or above it restarts the count.
        if(buffer.length > INITIAL_SIZE_B)
        {
            if(size() < resizeThreshold)
            {
                shrinkCounter++;

                if(shrinkCounter >= OPERATIONS_BEFORE_SHRINK)
                {
                    return true;
                }
            }
            else
            {
                shrinkCounter = 0; // Reset data samples counter
            }
        }
        return false;
    }

    private int nextPowerOfTwo(int n)
    {
        double val = Math.log10(n);
        // Power of two above n, taken as 2 << floor(log2 n). For example, 1500 gives 2 << 10 =
        // 2048.
        return 2 << (int) (val / Math.log10(2));
    }

    /**
     * Keeps every byte at the same index. Wrapped data from the array start is placed right after
     * the old length. For example, old length 1024, readIndex 1000, writeIndex 20: the head goes
     * to 1024..1043 and writeIndex becomes 1044.
     */
    private void resizeBuffer(int newCapacity)
    {
        byte[] newBuffer = new byte[newCapacity];

        if(readIndex < writeIndex)
        {
            // Easy case, the data is all in one unbroken chunk in the old buffer, just copy it over
            System.arraycopy(buffer, readIndex, newBuffer, readIndex, writeIndex - readIndex);
        }
        else if(writeIndex < readIndex)
        {
            // The data is in two chunks in the old buffer, the first from readIndex to the end, and the second
            // from the start to writeIndex
            try
            {
                System.arraycopy(buffer, readIndex, newBuffer, readIndex, buffer.length - readIndex);
                System.arraycopy(buffer, 0, newBuffer, buffer.length, writeIndex);
                writeIndex += buffer.length;
                writeIndex %= newCapacity;
            }
            catch(ArrayIndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
        }

        // Set the new buffer and update the resizeThreshold
        buffer = newBuffer;
        // After growing, reads start counting toward a shrink once size() drops below a quarter of
        // the new capacity.
        resizeThreshold = newCapacity >> 2;
    }

    /**
     * Decreases this buffer's underlying array capacity
     * @param newCapacity New capacity of the array
     */
    private void shrinkBuffer(int newCapacity)
    {
        // Skips the shrink when the stored data would not fit.
        if(size() > newCapacity)
        {// Sanity check
            return;
        }
        byte[] newBuffer = new byte[newCapacity];
        try
        {
            // Compacts the data to index 0. writeIndex must be set from size() before readIndex
            // and buffer change, since size() depends on all three. An empty buffer makes
            // peekBytes throw, which is caught and leaves the state unchanged.
            System.arraycopy(peekBytes(size()), 0, newBuffer, 0, size());
            writeIndex = size();
            readIndex = 0;
            buffer = newBuffer;

            // Update the resizeThreshold
            resizeThreshold = Math.min(newCapacity >> 2, MINIMUM_SIZE_B);
        }
        catch(IndexOutOfBoundsException ignored)
        {
        }
    }

    /**
     * @return Number of bytes present in the buffer
     */
    public int size()
    {
        // Adding the length keeps the left operand non-negative when writeIndex < readIndex.
        return (writeIndex - readIndex + buffer.length) % buffer.length;
    }

    /**
     * Peeks bytes from the buffer, without removing them
     * @param numOfBytes Number of bytes to peek
     * @return The peeked bytes
     */
    public synchronized byte[] peekBytes(int numOfBytes)
    {
        byte[] retVal;

        // Throws on an empty buffer or a zero request. Otherwise it may return fewer bytes than
        // requested when fewer are stored.
        if((writeIndex == readIndex) || (numOfBytes == 0))
        {
            throw new IndexOutOfBoundsException();
        }

        // Handle easy case
        else if(readIndex < writeIndex)
        {
            int bytesToRead = Math.min(writeIndex - readIndex, numOfBytes);
            retVal = new byte[bytesToRead];
            System.arraycopy(buffer, readIndex, retVal, 0, bytesToRead);
        }

        // Data all available
        else if(buffer.length - readIndex >= numOfBytes)
        {
            retVal = new byte[numOfBytes];
            System.arraycopy(buffer, readIndex, retVal, 0, numOfBytes);
        }

        // Data in two chunks
        else
        {
            // The part from the array start is capped at writeIndex bytes, the amount stored
            // there.
            int availableBytes = Math.min(numOfBytes - (buffer.length - readIndex), writeIndex);
            retVal = new byte[availableBytes + (buffer.length - readIndex)];
            System.arraycopy(buffer, readIndex, retVal, 0, buffer.length - readIndex);
            System.arraycopy(buffer, 0, retVal, buffer.length - readIndex,
                    retVal.length - (buffer.length - readIndex));
        }
        return retVal;
    }

    /**
     * Peeks the first byte in the buffer, i.e. peek(0)
     */
    public byte peekFirst()
    {
        return peekAt(0);
    }

    /**
     * Peeks a single byte in a specific position, relative to readIdex
     * @param pos Index of the byte to chek
     * @return The byte read
     */
    public synchronized byte peekAt(int pos)
    {
        if(isEmpty())
        {
            throw new IndexOutOfBoundsException();
        }
        if(pos >= (buffer.length - freeSpace() - 1))
        {
            throw new IndexOutOfBoundsException();
        }

        return buffer[(readIndex + pos) % buffer.length];
    }

    public boolean isEmpty()
    {
        return readIndex == writeIndex;
    }

    /**
     * Writes a series of bytes into the buffer
     * @param data Bytes to write
     */
    public synchronized void write(byte[] data)
    {
        // Writes of 131072 bytes or more are rejected in every state.
        if(data.length >= MAXIMUM_SIZE_B)
        {
            throw new IllegalArgumentException("Data too large");
        }

        if(freeSpace() < data.length)
        {
            // At maximum capacity the data is written anyway. readIndex moves to one past
            // writeIndex, dropping the oldest bytes so the buffer reads as full.
            if(buffer.length == MAXIMUM_SIZE_B)
            {// I CAN'T TAKE ANYMORE!
                Logger.error("GNOCCA", "Warning!!! GNOCCA (oh yeah) can't take anymore!");
                writeBytes(data);
                readIndex = (1 + writeIndex) % buffer.length;
            }
            else
            {
                // Grows to a power of two above stored plus incoming bytes, at most the maximum. For
                // example, 1000 stored in 1024 plus 100 new gives nextPowerOfTwo(1101) = 2048. The
                // write is then taken again, so data that still does not fit takes the branch above.
                resizeBuffer(Math.min(nextPowerOfTwo(buffer.length - freeSpace() + data.length), MAXIMUM_SIZE_B));
                write(data);
            }
        }
        // Really good case: no padding or resizing needed
        else
        {
            writeBytes(data);
        }
    }

    /**
     * Reset the buffer to initial state
     * @return True for success
     */
    public synchronized boolean reset()
    {
        // shrinkCounter is left as it is.
        buffer = new byte[INITIAL_SIZE_B];
        readIndex = 0;
        writeIndex = 0;
        resizeThreshold = MAXIMUM_SIZE_B >> 5;
        return true;
    }

    /**
     * Reads and consumes the first byte of data from the queue
     * @return The byte read
     */
    public synchronized byte readByte()
    {
        if(isEmpty())
        {
            throw new IndexOutOfBoundsException();
        }

        byte res = buffer[readIndex];
        readIndex = (readIndex + 1) % buffer.length;

        if(shouldShrink())
        {
            // Shrink target is twice the power of two above size(). For example, 300 bytes gives
            // 512 << 1 = 1024.
            shrinkBuffer(nextPowerOfTwo(size()) << 1);
        }
        return res;
    }

    /**
     * Reads and consumes bytes from the queue
     * @param numOfBytes Max number of bytes to read
     * @return The read bytes
     */
    public synchronized byte[] readBytes(int numOfBytes)
    {
        byte[] retVal;

        // Unlike peekBytes, an empty buffer or a zero request throws IllegalStateException here.
        if((writeIndex == readIndex) || (numOfBytes == 0))
        {
            throw new IllegalStateException();
        }

        // Handle easy case
        else if(readIndex < writeIndex)
        {
            int bytesToRead = Math.min(writeIndex - readIndex, numOfBytes);
            retVal = new byte[bytesToRead];
            System.arraycopy(buffer, readIndex, retVal, 0, bytesToRead);
            // No modulo is needed, because readIndex stays at or below writeIndex in this branch.
            readIndex = readIndex + bytesToRead;
        }

        // Data all available
        else if(buffer.length - readIndex >= numOfBytes)
        {
            retVal = new byte[numOfBytes];
            System.arraycopy(buffer, readIndex, retVal, 0, numOfBytes);
            readIndex = (readIndex + numOfBytes) % buffer.length;
        }

        // Data in two chunks
        else
        {
            int availableBytes = Math.min(numOfBytes - (buffer.length - readIndex), writeIndex);
            retVal = new byte[availableBytes + (buffer.length - readIndex)];
            System.arraycopy(buffer, readIndex, retVal, 0, buffer.length - readIndex);
            System.arraycopy(buffer, 0, retVal, buffer.length - readIndex, retVal.length - (buffer.length - readIndex));
            readIndex = (readIndex + retVal.length) % buffer.length;
        }

        if(shouldShrink())
        {
            shrinkBuffer(nextPowerOfTwo(size()) << 1);
        }

        return retVal;
    }
}
