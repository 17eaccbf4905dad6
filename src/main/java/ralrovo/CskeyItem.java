package ralrovo;

import java.io.Serializable;

/**
 * One key of the sensor's configuration (CS) block, as listed in raw/cskey_db: where it sits and,
 * once read from the sensor, its value. Persisted inside SensorUpgradeOptions.
 */
public class CskeyItem implements Serializable {

    /**
     * Saved SensorUpgradeOptions hold these items, so changing this makes their deserialization
     * fail.
     */
    private static final long serialVersionUID = 1L;

    public final String name;
    public final int id;
    /** Offset of the key in the CS block, in 16-bit words. */
    public final int offset;
    /** Length of the key in 16-bit words. */
    public final int length;
    /** The key's bytes as the sensor sends them: each word little-endian. */
    public final byte[] value;

    /**
     * value starts as zeros, two bytes for each word of length, until it is read from the sensor.
     */
    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        // A key with no LENGTH in cskey_db (-1) gets no room.
        this.value = new byte[Math.max(length, 0) * 2];
    }
}
