/*
 * Looks up strings by resource name and shows short toasts.
 */
package com.ey.sdk.base.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ResourceUtils {

    /**
     * Resolves a name such as "R.string.please_sign_in" through the app's resources; "" when the
     * app has no such string.
     */
    public static String getString(Context context, String name) {
        String[] parts = name.split("\\.");
        // The last two dot-separated parts give the name and the type, so R.string.please_sign_in
        // looks up type string, name please_sign_in. The name needs at least one dot.
        int id = context.getResources().getIdentifier(parts[parts.length - 1], parts[parts.length - 2], context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static void showTipStr(Context context, String tip) {
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }
}
