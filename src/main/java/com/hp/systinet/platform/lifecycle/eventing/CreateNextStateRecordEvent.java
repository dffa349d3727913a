/*
 * Reacts to the next-stage-selected lifecycle event by writing a NextStateHistoryRecord for the
 * record's current state, valid from when the next state started until GovernanceRecord.MAX_DATE,
 * and handing it to LifecycleDao.finishAndSaveHistoryRecord.
 */
package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

 @LifecycleEventListenerDescriptor(types = {
        LifecycleEventType.NEXT_STAGE_SELECTED
})
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class CreateNextStateRecordEvent implements LifecycleEventListener {


    @Autowired
    LifecycleDao lifecycleDao;

    @Autowired
    ProcessDao processDao;

    public void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord) {

        // Records with no state produce no history entry.
        if (governanceRecord.getState() != null) {

            NextStateHistoryRecord nextStateHistoryRecord = new NextStateHistoryRecord();
            nextStateHistoryRecord.setValidFrom(governanceRecord.getNextStateStarted());
            nextStateHistoryRecord.setValidTo(GovernanceRecord.MAX_DATE);
            nextStateHistoryRecord.setArtifactUuid(governanceRecord.getArtifactUuid());
            nextStateHistoryRecord.setState(governanceRecord.getState());

            // Without a process id the history record keeps no process UUID; with one, the process
            // is loaded only to copy its base UUID.
            if (governanceRecord.getProcessId() != null) {
                GovernanceProcess process = processDao.getProcess(governanceRecord.getProcessId());
                nextStateHistoryRecord.setProcessUuid(process.getBaseUuid());
            }

            lifecycleDao.finishAndSaveHistoryRecord(nextStateHistoryRecord);

        }
    }
}
