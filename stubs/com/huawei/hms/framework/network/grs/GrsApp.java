// Stand-in for Huawei's GRS GrsApp: the app's brand, whose assets sit under the brand's folder.
// This build has the default brand, whose assets sit at the root of the assets.
package com.huawei.hms.framework.network.grs;

public class GrsApp {
    private static final GrsApp INSTANCE = new GrsApp();

    private final String brand = "";

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    /** The brand's asset folder and the separator, or "" for the default brand. */
    public String getBrand(String separator) {
        return brand.isEmpty() ? "" : brand + separator;
    }
}
