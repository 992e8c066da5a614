/*
 * Checked exception for a broken limit, caught within accept.
 */
package com.garletia.module.threat;

public class ThreatProtectionViolationException extends Exception
{
    public ThreatProtectionViolationException(String message)
    {
        super(message);
    }
}
