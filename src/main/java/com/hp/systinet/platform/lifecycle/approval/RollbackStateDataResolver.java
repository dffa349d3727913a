/*
 * Resolver for the process layer that accepts state definition data only when it is an
 * ApprovalStateData, the same test the approval resolver applies.
 */
package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

public class RollbackStateDataResolver implements ProcessPrivateApi.StateDefinitionDataResolver {
  public boolean isInstanceOf(StateDefinitionData stateDefinitionData) {
    //TODO rollback state data?
    return stateDefinitionData instanceof ApprovalStateData;
  }
}
