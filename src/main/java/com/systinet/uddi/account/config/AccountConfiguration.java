package com.systinet.uddi.account.config;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Account settings: whether login names are compared case-insensitively. Read once from the setting
 * {@value #CASE_INSENSITIVE_KEY} of settings.properties; a JVM system property of that name overrides it.
 */
public final class AccountConfiguration {

    private static final Log logger = LogFactory.getLog(AccountConfiguration.class);

    /** Settings key of the flag; false when absent. */
    public static final String CASE_INSENSITIVE_KEY = "account.caseInsensitiveLoginName";

    private static Boolean caseInsensitive;

    private AccountConfiguration() {
    }

    /**
     * Returns true when login names are compared case-insensitively.
     */
    public static synchronized boolean isCaseInsensitiveLoginName() {
        if (caseInsensitive == null) {
            String value = System.getProperty(CASE_INSENSITIVE_KEY);
            if (value == null) {
                Properties settings = new Properties();
                InputStream in = AccountConfiguration.class.getResourceAsStream("/settings.properties");
                try {
                    if (in != null) {
                        settings.load(in);
                        in.close();
                    }
                } catch (java.io.IOException e) {
                    logger.warn("Cannot read settings.properties", e);
                }
                value = settings.getProperty(CASE_INSENSITIVE_KEY);
            }
            caseInsensitive = Boolean.valueOf(value != null && Boolean.parseBoolean(value.trim()));
        }
        return caseInsensitive.booleanValue();
    }
}
