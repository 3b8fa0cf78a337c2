package utils.simplegraphs;

/**
 * Timed samples, oldest first, for SimpleBarGraph. Holds at most capacity samples; adding one more
 * drops the oldest. Written by a data thread and read while painting, hence synchronized.
 */
public class TimeValueModel
{
    private long[] times;
    
    private double[] values;
    
    /**
     * Index of the oldest sample in the ring.
     */
    private int first = 0;
    
    private int size = 0;
    
    public TimeValueModel(int capacity)
    {
        times = new long[capacity];
        values = new double[capacity];
    }
    
    public synchronized void addData(long time, double value)
    {
        int index = (first + size) % times.length;
        times[index] = time;
        values[index] = value;
        if (size < times.length)
            size++;
        else
            first = (first + 1) % times.length;
    }
    
    public synchronized int getSize()
    {
        return size;
    }
    
    /**
     * Index 0 is the oldest sample held, getSize()-1 the newest.
     */
    public synchronized long getTime(int index)
    {
        return times[(first + index) % times.length];
    }
    
    public synchronized double getValue(int index)
    {
        return values[(first + index) % times.length];
    }
    
    public synchronized long getLastTime()
    {
        return getTime(size - 1);
    }
}
