/*
 * Unit checks of IPRange matching at CIDR boundaries, of IPv6 and bracketed literals, and of
 * refusing invalid addresses, oversized prefixes and host names.
 */
package com.garletia.module.ip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPRangeTestCase
{
    @Test
    public void cidrEdgesAreInsideAndNeighboursOutside()
    {
        IPRange range = new IPRange("192.168.4.0/22");
        assertTrue(range.inRange("192.168.4.0"));
        assertTrue(range.inRange("192.168.7.255"));
        assertFalse(range.inRange("192.168.3.255"));
        assertFalse(range.inRange("192.168.8.0"));
        assertTrue(new IPRange("0.0.0.0/0").inRange("8.8.8.8"));
        assertTrue(new IPRange("10.0.0.1").inRange("10.0.0.1"));
        assertFalse(new IPRange("10.0.0.1").inRange("10.0.0.2"));
    }

    @Test
    public void ipv6RangesAndBracketedAddresses()
    {
        // /33 includes bit 32, the top bit of the third group: 7fff has that bit clear and
        // matches, while 8000 has it set and does not.
        IPRange range = new IPRange("2001:db8::/33");
        assertTrue(range.inRange("2001:db8:7fff:ffff::1"));
        assertFalse(range.inRange("2001:db8:8000::"));
        assertTrue(new IPRange("::1").inRange("[0:0:0:0:0:0:0:1]"));
        assertFalse("IPv4 never matches an IPv6 range", new IPRange("::/0").inRange("127.0.0.1"));
    }

    @Test
    public void invalidAddressesNeverMatch()
    {
        // An unparsable address is refused even by /0, because validity is checked before any bits
        // are compared.
        assertFalse(new IPRange("0.0.0.0/0").inRange("256.1.1.1"));
        assertFalse(new IPRange("0.0.0.0/0").inRange("localhost"));
        assertFalse(InetAddressUtils.isValidIPAddress("1.2.3"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void prefixLongerThanTheAddressIsRefused()
    {
        new IPRange("10.0.0.0/33");
    }

    @Test(expected = IllegalArgumentException.class)
    public void hostNameIsRefused()
    {
        // Only address literals are accepted, so a host name fails validation before the prefix is
        // read.
        new IPRange("example.com/8");
    }
}
