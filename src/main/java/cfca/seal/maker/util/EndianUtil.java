/*
 * Converts ints and longs to and from little-endian byte arrays, lowest byte first, so 0x01020304
 * becomes {4, 3, 2, 1}; doubles go out through their long bit pattern, and the decoders read only
 * the first four or eight bytes.
 */
package cfca.seal.maker.util;

public class EndianUtil {

	public static byte[] intToBytes(int number) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xff & (number >> 0));
		bytes[1] = (byte) (0xff & (number >> 8));
		bytes[2] = (byte) (0xff & (number >> 16));
		bytes[3] = (byte) (0xff & (number >> 24));
		return bytes;
	}

	public static byte[] doubleToByte(double d) {
		return longToBytes(Double.doubleToLongBits(d));
	}

	public static byte[] longToBytes(long number) {
		byte[] bytes = new byte[8];

		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (0xff & (number >> (i * 8)));
		}

		return bytes;
	}

	public static int bytesToInt(byte[] data) {
		int num = 0;
		// Masking with 0xff stops sign extension, so byte -1 adds 255, not -1.
		int temp = (0xff & data[0]) << (0);
		num |= temp;

		temp = (0xff & data[1]) << (8 * 1);
		num |= temp;

		temp = (0xff & data[2]) << (8 * 2);
		num |= temp;

		temp = (0xff & data[3]) << (8 * 3);
		num |= temp;
		return num;
	}

	public static long bytesToLong(byte[] data) {
		long num = 0;
		for (int i = 0; i < 8; i++) {
			// The long mask widens the value before the shift, since an int shift of 32 or more
			// would wrap around.
			long temp = (0xffL & data[i]) << (8 * i);
			num |= temp;
		}
		return num;
	}
}
