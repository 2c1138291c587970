/*
 * Both fields start as empty strings, not null, and the Play Games player fetch fills them.
 */
package com.ey.sdk.base.model;

// The signed-in player; both stay empty when the channel has no sign-in.
public class UserInfo {

    public String userID = "";
    public String userName = "";

    @Override
    public String toString() {
        return "UserInfo{userID=" + userID + ", userName=" + userName + "}";
    }
}
