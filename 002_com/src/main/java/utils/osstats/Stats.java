package utils.osstats;

/**
 * Figures of the machine this runs on.
 */
public interface Stats {
}
