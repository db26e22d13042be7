package beldetia.marvin.util;

/**
 * Receiver of progress reports from long reads.
 */
public interface MProgressMonitor {
}
