package com.hp.systinet.license.limits;

/**
 * The limits of the installed licence. No licence is installed in this program, so it enables
 * no licensed feature.
 */
public class ApplicationLimitsHolder {

    /**
     * @return false: without a licence, Policy Management is not enabled
     */
    public boolean isPolicyManagementEnabled() {
        return false;
    }
}
