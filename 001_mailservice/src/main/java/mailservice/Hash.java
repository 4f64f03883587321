package mailservice;

/**
 * Hilfsmethoden fuer Byte-Daten.
 */
public class Hash {

	/**
	 * Called at program exit; nothing to finish.
	 */
	public static void exit() {
	}

	/**
	 * Returns the little-endian int of the 4 bytes at offset.
	 */
	public static int getIntLE(byte[] b, int offset) {
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
	}
}
