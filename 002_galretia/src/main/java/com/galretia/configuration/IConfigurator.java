package com.galretia.configuration;

/**
 * Configurator of a brand / product: sets the identity, the features and the
 * custom properties of the product in SystemProperties.<br>
 * Loaded by Configuration.setConfig() from the package chosen by the QUICKCFG_IDS property.
 */
public interface IConfigurator {

    /**
     * Configure the application for the product.
     */
    public void configure();
}
