/*
 * Holds one shared, replaceable ad keyword, which starts empty and is overwritten by
 * updateKeyword.
 */
package com.ey.sdk.base.ecpm;

// The ad keyword currently in force.
public class AdKeywordStore {

    public static AdKeywordStore instance;
    public String keyword = "";

    /**
     * The first call creates the instance.
     */
    public static AdKeywordStore getInstance() {
        if (instance == null) {
            instance = new AdKeywordStore();
        }
        return instance;
    }

    public void updateKeyword(String keyword) {
        this.keyword = keyword;
    }
}
