// Stand-in for the SDK's ad control, which fronts ad networks that are not here: no ad type is
// ready until a test marks it ready.
package com.ey.sdk.base.control;

import com.ey.sdk.base.model.AdType;

import java.util.HashSet;
import java.util.Set;

public class UgAdControl {

    public static UgAdControl instance;
    public final Set<AdType> readyTypes = new HashSet<>();

    public static UgAdControl getInstance() {
        if (instance == null) {
            instance = new UgAdControl();
        }
        return instance;
    }

    public boolean getAdReady(AdType adType) {
        return readyTypes.contains(adType);
    }
}
