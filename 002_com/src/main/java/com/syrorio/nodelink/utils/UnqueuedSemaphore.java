package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

public class UnqueuedSemaphore
{
    Object sem_LOCK = new Object();
    
    // number of available permits minus one
    private int current;

    public UnqueuedSemaphore(int initial)
    {
        this.current = initial-1;
    }
    
    public void acquire(int count)
    {
        try {acquire(count, true);}
        catch (InterruptedException nx) {}
    }

    public void acquire(int count, boolean hideInterrupts) throws InterruptedException
    {synchronized (sem_LOCK)
    {
        InfiniteLoop il = new InfiniteLoop();
        while (count > 0)
        {
            il.LOOP();
            if (current >= 0) 
            {
                if (current < count) 
                {
                    count -= (current+1);
                    current = -1;
                    continue;
                }
                else 
                {
                    current -= count;
                    break;
                }
            }
            
            try {sem_LOCK.wait();}
            catch (InterruptedException ix) 
            {
                if (hideInterrupts)
                {
                    ix.printStackTrace();
                }
                else
                {
                    throw ix;
                }
            }
        }
    }}
    
    public void release(int count)
    {synchronized (sem_LOCK)
    {
        current += count;
        if ((current - count) < 0)
        {
            sem_LOCK.notifyAll();
        }
    }}                
}
