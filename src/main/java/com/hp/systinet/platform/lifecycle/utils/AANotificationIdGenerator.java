/*
 * Builds a string id for an automatic-action notification by concatenating parts with no
 * separator. Every id starts with the process id of the governance record. A stage-idle event adds
 * the root artifact UUID, the state name and the configuration's base UUID. A voting-idle event
 * adds the current promotion UUID and the base UUID, or yields null when there is no promotion.
 * Any other event gets just the process id, so process 12 gives "12".
 */
package com.hp.systinet.platform.lifecycle.utils;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.repository.sdm.properties.Uuid;

import org.springframework.beans.factory.annotation.Autowired;

public class AANotificationIdGenerator {

    @Autowired
    private GovernanceApi governanceApi;

    public String generateUniqueId(AutomaticActionEvent event, AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
        StringBuilder sb = new StringBuilder(currentGr.getProcessId().toString());

        //Only idle events get more than the process id appended
        if (AutomaticActionEvent.STAGE_IDLE.equals(event) || AutomaticActionEvent.VOTING_IDLE.equals(event)) {

            if (AutomaticActionEvent.STAGE_IDLE.equals(event)) {
                sb.append(currentGr.getRootArtifactUuid()).append(currentGr.getState().getName()).append(configuration.getBaseUuid());

            } else if (AutomaticActionEvent.VOTING_IDLE.equals(event)) {
                Uuid promotionUuid = governanceApi.getCurrentPromotionUuid(currentGr);
                if (promotionUuid == null) {  //no current promotion, no id
                    return null;
                }
                sb.append(promotionUuid).append(configuration.getBaseUuid());
            }
        }

        return sb.toString();
    }


}
