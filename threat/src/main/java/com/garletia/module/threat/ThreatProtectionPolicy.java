/*
 * Mule Filter type for policies plugged into ThreatProtection.
 */
package com.garletia.module.threat;

import org.mule.api.routing.filter.Filter;

public interface ThreatProtectionPolicy extends Filter
{
}
