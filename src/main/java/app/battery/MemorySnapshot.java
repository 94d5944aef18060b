/*
 * Holds two memory figures in bytes, a RAM value and a JVM value. Both are fixed at construction
 * and readable either directly or through getters.
 */
package app.battery;

public class MemorySnapshot {
    public final long ramBytes;
    public final long jvmBytes;

    public MemorySnapshot(long ramBytes, long jvmBytes) {
        this.ramBytes = ramBytes;
        this.jvmBytes = jvmBytes;
    }

    public final long getRamBytes() {
        return ramBytes;
    }

    public final long getJvmBytes() {
        return jvmBytes;
    }
}
