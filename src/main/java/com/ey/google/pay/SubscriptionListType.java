package com.ey.google.pay;

import com.ey.google.pay.core.internal.SubscriptionRecord;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;

// Gson type of the subscription records that getAllSubInfo returns.
class SubscriptionListType extends TypeToken<Collection<SubscriptionRecord>> {
}
