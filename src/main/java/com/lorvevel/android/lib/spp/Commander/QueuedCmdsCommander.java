package com.lorvevel.android.lib.spp.Commander;

import java.util.LinkedList;

/**
 * The FIFO of commands waiting for the previous command's response. isResponded is true when no
 * command is outstanding.
 */
public class QueuedCmdsCommander
{
    public boolean isResponded = true;

    private final LinkedList<byte[]> mQueue = new LinkedList<byte[]>();

    public synchronized boolean isQueueEmpty()
    {
        return mQueue.isEmpty();
    }

    public synchronized void enqueneCmd(byte[] cmd)
    {
        mQueue.addLast(cmd);
    }

    /**
     * Takes the oldest command off the queue to be sent, so it is the outstanding one; returns
     * null when the queue is empty.
     */
    public synchronized byte[] getNextCmd()
    {
        byte[] cmd = mQueue.pollFirst();
        if (cmd != null)
            isResponded = false;
        return cmd;
    }

    public synchronized void clearQueue()
    {
        mQueue.clear();
    }
}
