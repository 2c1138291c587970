/*
 * Declares every call a channel plug-in must answer: lifecycle hooks, login, product queries and
 * payment, subscription status, cloud saves, review, store and share actions. Results come back
 * through the IChannelListener passed to setChannelListener.
 */
package com.ey.sdk.base.plugin.itf.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;

/**
 * A channel plug-in as the SDK core loads and drives it.
 */
public abstract class IBChannel {

    /**
     * The example calls onCreate, then setChannelListener, then init, before login or any query.
     */
    public abstract void onCreate(Activity activity);

    public abstract void init(Context context, EasyParams params);

    public abstract void setChannelListener(IChannelListener channelListener);

    public abstract void login();

    public abstract void onResume();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void pay(EasyOrder easyOrder);

    public abstract void queryProducts();

    public abstract String getProductInfo();

    public abstract String getAllSubInfo();

    public abstract void querySubStatus();

    public abstract void loadSnapshot();

    public abstract void saveSnapshot(String snapshot);

    public abstract void showSnapshot();

    public abstract void showReviewAlert();

    public abstract void skipSub();

    public abstract void startAppStore(String packageName);

    public abstract void shareText(String shareMsg);
}
