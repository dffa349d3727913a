package com.hp.systinet.configuration.refresh;

/**
 * Marks a bean whose {@link com.hp.systinet.configuration.annotation.ConfigurationPropertyNameAware}
 * fields follow the configuration: they are read from the settings rather than fixed in code.
 */
public interface ConfigurationRefreshable {
}
