/*
 * Looks up a string resource by id through the context that AppConfig.getContext() returns.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import brinomex.audiocutter.ringtonecutter.AppConfig;

public class ResourceStrings {
    public static String getString2(int resId) {
        return AppConfig.getContext().getString(resId);
    }
}
