/*
 * Kinds of ad instance; getAdInstType returns the constant's name, such as IntersVideo.
 */
package com.ey.sdk.base.model;

public enum AdInstType {
    IntersVideo,
    NativeInters;

    public String getAdInstType() {
        return name();
    }
}
