/*
 * Adds a low-memory flag to a memory snapshot. Every value is fixed at construction, and the class
 * is final, so it cannot be subclassed.
 */
package app.battery;

public final class MemoryStatus extends MemorySnapshot {
    public final boolean lowMemory;

    public MemoryStatus(long ramBytes, long jvmBytes, boolean lowMemory) {
        super(ramBytes, jvmBytes);
        this.lowMemory = lowMemory;
    }

    public final boolean isLowMemory() {
        return lowMemory;
    }
}
