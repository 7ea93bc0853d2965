package com.galretia.utils;

import java.util.Properties;

/**
 * The brand of the product: name and web addresses (register, site, buy) (singleton).
 * <br>Read from <code>getConfigPath() + "brand.properties"</code>; the values of
 * <code>brand_&lt;manufacturer lower-case&gt;.properties</code> in the same folder replace them.
 * Keys: name, registerURL, siteURL, buyURL. The vendor server address is replaced as in UIProperties.
 */
public final class Brand {

    private static Brand instance = null;

    private final Properties properties = new Properties();

    private Brand() {
        String configPath = SystemProperties.getInstance().getConfigPath();
        UIProperties.load(properties, configPath + "brand.properties");
        String manufacturer = SystemProperties.getInstance().getManufacturer();
        if (manufacturer != null && manufacturer.length() > 0) {
            UIProperties.load(properties, configPath + "brand_" + manufacturer.toLowerCase() + ".properties");
        }
    }

    public static synchronized Brand getInstance() {
        if (instance == null) {
            instance = new Brand();
        }
        return instance;
    }

    /**
     * @return the brand name (never null; the manufacturer name when not set)
     */
    public String getName() {
        String name = properties.getProperty("name");
        if (name == null) {
            name = SystemProperties.getInstance().getManufacturerName();
        }
        return name == null ? "" : name;
    }

    /**
     * @return the URL of the register.php script of the register server ("" when none)
     */
    public String getRegisterURL() {
        return UIProperties.replaceServer(properties.getProperty("registerURL", ""));
    }

    public String getSiteURL() {
        return UIProperties.replaceServer(properties.getProperty("siteURL", ""));
    }

    public String getBuyURL() {
        return UIProperties.replaceServer(properties.getProperty("buyURL", ""));
    }
}
