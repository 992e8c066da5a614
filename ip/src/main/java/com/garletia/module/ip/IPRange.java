/*
 * Parses the range text once into the network address bytes and a prefix length. It then tests a
 * candidate address by comparing whole bytes of the prefix and masking the remaining bits of the
 * next byte. Address families are told apart by byte length: 4 bytes for IPv4, 16 for IPv6.
 */
package com.garletia.module.ip;

import java.net.InetAddress;
import java.util.Arrays;

import com.google.common.net.InetAddresses;

/**
 * A single address or a CIDR range ({@code address/prefix}), IPv4 or IPv6. An address matches when
 * it is of the same family and shares the range's first {@code prefix} bits.
 */
public class IPRange
{
    private final String range;
    private final byte[] network;
    private final int prefix;

    public IPRange(String range)
    {
        this.range = range.trim();
        // The limit of 2 splits only at the first slash, so any later slash stays in the prefix
        // text and makes parseInt fail.
        String[] parts = this.range.split("/", 2);
        if (!InetAddressUtils.isValidIPAddress(parts[0]))
        {
            throw new IllegalArgumentException("Invalid IP address in range: " + range);
        }
        this.network = parse(parts[0]);
        int bits = network.length * 8;
        try
        {
            // Without a slash the range is a single address, and the prefix is the full width: 32
            // or 128 bits.
            this.prefix = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : bits;
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid prefix length in range: " + range, e);
        }
        // A prefix of 0 matches every address of the family, while 33 on IPv4 is refused.
        if (prefix < 0 || prefix > bits)
        {
            throw new IllegalArgumentException("Invalid prefix length in range: " + range);
        }
    }

    private static byte[] parse(String ipAddress)
    {
        InetAddress address = InetAddresses.forString(InetAddressUtils.stripBrackets(ipAddress.trim()));
        return address.getAddress();
    }

    public boolean inRange(String ipAddress)
    {
        if (!InetAddressUtils.isValidIPAddress(ipAddress))
        {
            return false;
        }
        byte[] address = parse(ipAddress);
        // An IPv4 address never matches an IPv6 range, and the reverse also holds, whatever the
        // prefix.
        if (address.length != network.length)
        {
            return false;
        }
        // For /22, fullBytes is 2 and rest is 6, so bytes 0 and 1 must be equal and only the top 6
        // bits of byte 2 are compared.
        int fullBytes = prefix / 8;
        for (int i = 0; i < fullBytes; i++)
        {
            if (address[i] != network[i])
            {
                return false;
            }
        }
        int rest = prefix % 8;
        if (rest == 0)
        {
            return true;
        }
        int mask = (0xFF << (8 - rest)) & 0xFF;
        return (address[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof IPRange && prefix == ((IPRange) other).prefix && Arrays.equals(network, ((IPRange) other).network);
    }

    @Override
    public int hashCode()
    {
        return 31 * Arrays.hashCode(network) + prefix;
    }

    @Override
    public String toString()
    {
        // Returns the trimmed text as given, not a normalised form.
        return range;
    }
}
