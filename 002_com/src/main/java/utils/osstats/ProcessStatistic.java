package utils.osstats;

/**
 * One running process; the percentages are of all processor time and of physical memory.
 */
public class ProcessStatistic {
    public String id;
    public String name;
    public String cmdLine;
    public String user;
    public byte cpuPercentage;
    public byte memPercentage;
}
