/*
 * Tells the process API which state definition data belong to automatic actions, using a type
 * check.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.domain;

import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

public class AutomaticActionDefinitionDataResolver implements ProcessPrivateApi.StateDefinitionDataResolver {

    public boolean isInstanceOf(StateDefinitionData data) {
        // A null argument yields false.
        return data instanceof AutomaticActionDefinitionData;
    }

}
