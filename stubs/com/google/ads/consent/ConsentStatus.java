/*
 * Stand-in for Google's consent SDK: the consent status, which the stand-in never learns.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
