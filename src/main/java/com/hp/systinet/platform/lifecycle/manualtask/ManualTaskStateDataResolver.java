package com.hp.systinet.platform.lifecycle.manualtask;

import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

/**
 * Recognizes state definition data that belongs to manual tasks.
 */
public class ManualTaskStateDataResolver implements ProcessPrivateApi.StateDefinitionDataResolver {

    public boolean isInstanceOf(StateDefinitionData data) {
        return data instanceof ManualTaskStateData;
    }

}
