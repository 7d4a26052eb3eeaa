/*
 * Decides whether a resolved address is an unsafe destination under two policies, external
 * requests and local relaying; matchesEitherForm runs each policy's predicate on the address and,
 * for an IPv4-compatible IPv6 address, also on its embedded IPv4 form.
 */
package com.adobe.pms.security;

import com.google.common.net.InetAddresses;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.function.Predicate;

public final class NetworkUtil {
    private static final String CLOUD_METADATA_ADDRESS = "169.254.169.254";

    private NetworkUtil() {
    }

    public static boolean isUnsafeExternalDestination(InetAddress addr) {
        // Null counts as unsafe under both policies.
        if (addr == null) {
            return true;
        }
        return matchesEitherForm(addr,
                a -> a.isAnyLocalAddress() || a.isLoopbackAddress()
                        || a.isLinkLocalAddress() || a.isSiteLocalAddress() || isUniqueLocalAddress(a)
                        || a.isMulticastAddress());
    }

    public static boolean isUnsafeLocalRelayDestination(InetAddress addr) {
        if (addr == null) {
            return true;
        }
        // Unlike the external check, loopback and private addresses pass here.
        return matchesEitherForm(addr,
                a -> a.isAnyLocalAddress()
                        || isCloudMetadataAddress(a)
                        || a.isMulticastAddress());
    }

    // IPv6 private addresses (fc00::/7), which isSiteLocalAddress does not cover.
    private static boolean isUniqueLocalAddress(InetAddress a) {
        // Keeps the top seven bits of the first byte, e.g. fd00:: gives 0xfd & 0xfe = 0xfc.
        return a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
    }

    private static boolean isCloudMetadataAddress(InetAddress a) {
        // Compares text, so only the exact constant string matches.
        return CLOUD_METADATA_ADDRESS.equals(a.getHostAddress());
    }

    private static boolean matchesEitherForm(InetAddress addr, Predicate<InetAddress> check) {
        if (check.test(addr)) {
            return true;
        }
        // Without this, an IPv6 wrapper could hide an IPv4 address the check would reject.
        InetAddress embedded = extractEmbeddedIpv4(addr);
        return embedded != null && check.test(embedded);
    }

    private static InetAddress extractEmbeddedIpv4(InetAddress addr) {
        if (!(addr instanceof Inet6Address)) {
            return null;
        }
        Inet6Address v6 = (Inet6Address) addr;
        // Only the ::a.b.c.d form yields an embedded address; other IPv6 addresses give null.
        return InetAddresses.isCompatIPv4Address(v6) ? InetAddresses.getCompatIPv4Address(v6) : null;
    }
}
