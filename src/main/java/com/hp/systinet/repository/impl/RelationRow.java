package com.hp.systinet.repository.impl;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A stored relation (entity {@code daoRelation}, table {@code ry_docRel}). It exists for the source
 * revisions {@code sourceRevision..sourceRevisionTo} (open ended while not obsolete); {@code rtype} is
 * the relation property; {@code deleted} marks a deleted source, {@code targetDeleted} a deleted target.
 */
class RelationRow {

    static final String STATE_EXACT = "exact";
    static final String STATE_LATEST = "latest";

    Long id;
    Long sourceId;
    Long targetId;
    Integer sourceRevision;
    Integer sourceRevisionTo;
    String targetPath;
    Integer targetRevision;
    Integer targetRevisionTo;
    String rtype;
    String useType;
    String state;
    boolean deleted;
    boolean targetDeleted;
    boolean obsolete;
    long createdOn;
    Long obsoletedOn;
    Uuid targetUuid;
    String extensions;
}
