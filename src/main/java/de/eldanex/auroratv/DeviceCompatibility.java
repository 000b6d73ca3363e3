/*
 * Decides from the SDK level and Fire TV detection whether the app may run; the shorter overloads
 * fill in a non-internal build and an internal minimum SDK of 28.
 */
package de.eldanex.auroratv;

final class DeviceCompatibility {
    /**
     * A device counts as Fire TV if it reports the official feature, or if the manufacturer is
     * Amazon in any letter case and the model starts with "AFT"; a null model with no feature is
     * false.
     */
    static boolean isFireTv(boolean officialFeature, String manufacturer, String model) {
        return officialFeature || "Amazon".equalsIgnoreCase(manufacturer) && model != null && model.startsWith("AFT");
    }

    static boolean isSupported(int sdkInt, boolean officialFeature, String manufacturer, String model) {
        return isSupported(sdkInt, officialFeature, manufacturer, model, false);
    }

    static boolean isSupported(int sdkInt, boolean officialFeature, String manufacturer, String model,
                               boolean internalBuild) {
        return isSupported(sdkInt, officialFeature, manufacturer, model, internalBuild, 28);
    }

    static boolean isSupported(int sdkInt, boolean officialFeature, String manufacturer, String model,
                               boolean internalBuild, int internalMinimumSdk) {
        // Internal builds accept only a minimum of 25 or 28, and require both that level and a
        // Fire TV device, so other values reject every device; otherwise Fire TV needs SDK 29 and
        // anything else 26, e.g. a Fire TV at SDK 28 fails publicly but passes an internal build
        // with minimum 28.
        return internalBuild
                ? (internalMinimumSdk == 25 || internalMinimumSdk == 28)
                        && sdkInt >= internalMinimumSdk
                        && isFireTv(officialFeature, manufacturer, model)
                : sdkInt >= (isFireTv(officialFeature, manufacturer, model) ? 29 : 26);
    }
}
