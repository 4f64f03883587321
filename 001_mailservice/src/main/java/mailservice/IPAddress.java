/*
 * Holds an IP address as trimmed raw text, normalized text and, when parsing succeeds, its 4 or 16
 * bytes. For IPv6 the "%" zone is stripped before the address is canonicalized, and the bytes stay
 * null when parsing fails. getInetAddress uses the bytes to skip the name lookup. isPublicIP
 * classifies the bytes and judges ::ffff:a.b.c.d addresses by the IPv4 rules. Equality and hashing
 * use only the normalized text, so the same IPv6 address with different zones compares equal.
 */
package mailservice;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Eine IPv4- oder IPv6-Adresse (Text in kanonischer Form und die Bytes).
 */
public class IPAddress {

	/**
	 * Normalized text used by equals, hashCode and toString; for IPv6 it is without the zone.
	 */
	private FBMSString ipAddressStr = FBMSString.emptyString;
	// the address as given (IPv6 possibly with zone "%...")
	private FBMSString rawIPAddressStr = FBMSString.emptyString;
	// null if the text is no valid address
	private byte[] addressBytes = null;

	public static IPAddress construct(FBMSString ipAddress, boolean isIPv6) {
		if (isIPv6)
			return constructIPV6Address(ipAddress);
		return constructIPV4Address(ipAddress);
	}

	public static IPAddress constructIPV4Address(FBMSString ipAddress) {
		IPAddress ip = new IPAddress();
		// IPv4 has no zone, so the raw and normalized fields share the same trimmed string.
		ip.rawIPAddressStr = ip.ipAddressStr = FBMSString.trim(ipAddress);
		ip.addressBytes = parseIPv4(ip.ipAddressStr);
		return ip;
	}

	public static IPAddress constructIPV6Address(FBMSString ipAddress) {
		IPAddress ip = new IPAddress();
		ip.rawIPAddressStr = FBMSString.trim(ipAddress);
		FBMSString withoutZone = ip.rawIPAddressStr;
		int index = FBMSString.indexOf(withoutZone, '%');
		if (index >= 0)
			withoutZone = FBMSString.substring(withoutZone, 0, index);
		// If canonicalizing or parsing throws (for instance Integer.parseInt on a non-hex block),
		// the address is kept as lower-case text without bytes. It stays comparable, but
		// isPublicIP returns false for it.
		try {
			ip.ipAddressStr = FBMSString.getCanonicalIPv6Address(withoutZone, FBMSStringBuilder.construct(40));
			ip.addressBytes = parseCanonicalIPv6(ip.ipAddressStr);
		}
		catch (Throwable t) {
			ip.ipAddressStr = FBMSString.toLowerCase(withoutZone);
			ip.addressBytes = null;
		}
		return ip;
	}

	private static byte[] parseIPv4(FBMSString ipAddress) {
		ArrayList<FBMSString> parts = FBMSString.nonRegexSplit(ipAddress, ".");
		// "1.2.3" or "1.2.3.4.5" give the wrong count and null; a non-numeric part or one outside
		// 0 to 255 also gives null.
		if (parts.size() != 4)
			return null;
		byte[] bytes = new byte[4];
		try {
			for (int i = 0; i < 4; i++) {
				int value = FBMSString.toInt(parts.get(i));
				if (value < 0 || value > 255)
					return null;
				bytes[i] = (byte) value;
			}
		}
		catch (Throwable t) {
			return null;
		}
		return bytes;
	}

	private static byte[] parseCanonicalIPv6(FBMSString canonical) {
		ArrayList<FBMSString> blocks = FBMSString.nonRegexSplit(canonical, ":");
		if (blocks.size() != 8)
			return null;
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++) {
			FBMSString block = blocks.get(i);
			// Each of the eight blocks must hold one to four hex digits, stored high byte first:
			// "2001:db8:0:0:0:0:0:1" becomes 20 01 0d b8 … 00 01.
			if (block.isEmpty() || block.length() > 4)
				return null;
			int value = Integer.parseInt(block.toString(), 16);
			bytes[2 * i] = (byte) (value >>> 8);
			bytes[2 * i + 1] = (byte) value;
		}
		return bytes;
	}

	public static FBMSString getIPAddressStr(IPAddress ip) {
		return ip.ipAddressStr;
	}

	/**
	 * Returns the InetAddress to connect to (no DNS lookup for a valid address).
	 */
	public static InetAddress getInetAddress(IPAddress ip) throws Exception {
		// Only the name-based lookup of the raw text keeps a zone, so the bytes are used only when
		// there is no "%".
		if (ip.addressBytes != null && FBMSString.indexOf(ip.rawIPAddressStr, '%') < 0)
			return InetAddress.getByAddress(ip.addressBytes);
		return InetAddress.getByName(ip.rawIPAddressStr.toString());
	}

	/**
	 * Returns false for invalid, unspecified, loopback, private, link-local, shared (CGN),
	 * unique local, multicast and reserved addresses.
	 */
	public static boolean isPublicIP(IPAddress ip) {
		if (ip == null || ip.addressBytes == null)
			return false;
		byte[] b = ip.addressBytes;
		if (b.length == 4)
			return isPublicIPv4(b[0] & 0xff, b[1] & 0xff);
		// IPv4-mapped ::ffff:a.b.c.d
		boolean mapped = true;
		for (int i = 0; i < 10; i++) {
			if (b[i] != 0) {
				mapped = false;
				break;
			}
		}
		// Ten zero bytes followed by ff ff mark an IPv4-mapped address; its last four bytes are
		// judged like plain IPv4.
		if (mapped && (b[10] & 0xff) == 0xff && (b[11] & 0xff) == 0xff)
			return isPublicIPv4(b[12] & 0xff, b[13] & 0xff);
		boolean allZeroUpTo15 = true;
		for (int i = 0; i < 15; i++) {
			if (b[i] != 0) {
				allZeroUpTo15 = false;
				break;
			}
		}
		if (allZeroUpTo15)
			return false; // :: and ::1
		int b0 = b[0] & 0xff, b1 = b[1] & 0xff;
		if ((b0 & 0xfe) == 0xfc)
			return false; // fc00::/7 unique local
		if (b0 == 0xfe && (b1 & 0xc0) == 0x80)
			return false; // fe80::/10 link-local
		if (b0 == 0xff)
			return false; // multicast
		if (b0 == 0x20 && b1 == 0x01 && b[2] == 0x0d && (b[3] & 0xff) == 0xb8)
			return false; // 2001:db8::/32 documentation
		return true;
	}

	/**
	 * The first two octets are enough for every range checked. For example, 172.20.x.x lies in
	 * 172.16 to 172.31 and is private, while 172.32.x.x is public; 100.64 to 100.127 is shared
	 * space.
	 */
	private static boolean isPublicIPv4(int b0, int b1) {
		if (b0 == 0 || b0 == 10 || b0 == 127)
			return false;
		if (b0 == 169 && b1 == 254)
			return false;
		if (b0 == 172 && b1 >= 16 && b1 <= 31)
			return false;
		if (b0 == 192 && b1 == 168)
			return false;
		if (b0 == 100 && b1 >= 64 && b1 <= 127)
			return false;
		if (b0 >= 224)
			return false; // multicast and reserved
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IPAddress))
			return false;
		return ipAddressStr.equals(((IPAddress) o).ipAddressStr);
	}

	@Override
	public int hashCode() {
		return ipAddressStr.hashCode();
	}

	@Override
	public String toString() {
		return ipAddressStr.toString();
	}
}
