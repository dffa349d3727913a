/*
 * Tells the process layer whether a state definition's data is approval data.
 */
package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

public class ApprovalStateDataResolver implements ProcessPrivateApi.StateDefinitionDataResolver {
  public boolean isInstanceOf(StateDefinitionData stateDefinitionData) {
    // Null input gives false, as instanceof never matches null.
    return stateDefinitionData instanceof ApprovalStateData;
  }
}
