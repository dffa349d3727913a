package com.hp.systinet.repository.slices;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Resolves the approved revision of an artifact and its relations at a time slice.
 */
public interface LifecycleSliceResolver {

    /**
     * Restricts a {@code daoRelation} criteria to the relations valid for the approved revision;
     * null when there are none.
     */
    DetachedCriteria getAllRelationsApproval(DetachedCriteria detachedCriteria, Long resourceId, Integer revision,
                                             Date timeSlice);

    /**
     * The approved revision: -1 when governed but nothing approved, null when no process existed then.
     */
    Integer resolveApprovalRevision(Uuid uuid, Integer revision, Date sliceTime);
}
