/*
 * Lists the ad types, of which there is only Inters.
 */
package com.ey.sdk.base.model;

public enum AdType {
    Inters
}
