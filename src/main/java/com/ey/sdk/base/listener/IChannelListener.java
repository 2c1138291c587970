/*
 * Callbacks that a channel plug-in uses to report login, product queries, payments and loaded
 * saves back to its host.
 */
package com.ey.sdk.base.listener;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

/**
 * What a channel reports to the SDK core, which hands its own implementation in.
 */
public interface IChannelListener {

    /**
     * Play Games sign-in calls this even when the player fetch fails, with the fields left empty.
     */
    void onLoginResult(UserInfo userInfo);

    void onQueryResult(String productType, boolean success);

    void onPaySuccess(EasyOrder order);

    void onPayFailed(EasyOrder order, String msg);

    // The saved-game data that was loaded, handed on to the game.
    void onSnapshotLoaded(String snapshot);
}
