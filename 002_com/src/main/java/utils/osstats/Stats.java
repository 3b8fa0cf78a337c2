package utils.osstats;

/**
 * Figures of the machine this runs on, as of the last update().
 */
public interface Stats {
    public void update();

    public double getCpuUsagePercent();

    public double getDiskUsagePercent();

    public DiskSpaceStatistic[] getDiskSpaceStatistic();

    /** Bytes. */
    public double getMemoryFree();

    /** Bytes. */
    public double getMemoryUsed();

    public ProcessStatistic[] getProcessStatistics();

    public String killProcess(String pid);
}
