package utils.osstats;

/**
 * Space on one disk, in bytes.
 */
public class DiskSpaceStatistic {
    public String name;
    public long free;
    public long used;
}
