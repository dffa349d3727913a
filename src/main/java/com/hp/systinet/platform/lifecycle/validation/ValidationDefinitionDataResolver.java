/*
 * Recognises validation definitions among lifecycle state definition data by checking whether the
 * data is a ValidationDefinitionData instance.
 */
package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

public class ValidationDefinitionDataResolver implements ProcessPrivateApi.StateDefinitionDataResolver {

    public boolean isInstanceOf(StateDefinitionData data) {
        return data instanceof ValidationDefinitionData;
    }
}
