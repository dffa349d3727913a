package com.hp.systinet.repository.sdm.properties.support;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A relation value as stored by the repository, or as added by a caller (outgoing, to a target).
 */
public class RelationImpl extends AbstractRelation {

    private final Uuid sourceId;
    private final String name;
    private final boolean outgoing;
    private final boolean targetDeleted;
    private final Integer exactTargetRevision;

    /**
     * A new outgoing relation of the named property to the target; the source is set on store.
     */
    public RelationImpl(String name, Uuid targetId) {
        this(null, name, targetId, true, false, null);
    }

    /**
     * A relation with all its attributes; {@code exactTargetRevision} is null for a non-exact one.
     */
    public RelationImpl(Uuid sourceId, String name, Uuid targetId, boolean outgoing, boolean targetDeleted,
                        Integer exactTargetRevision) {
        super(targetId);
        this.sourceId = sourceId;
        this.name = name;
        this.outgoing = outgoing;
        this.targetDeleted = targetDeleted;
        this.exactTargetRevision = exactTargetRevision;
    }

    @Override
    public Uuid getSourceId() {
        return sourceId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOutgoing() {
        return outgoing;
    }

    @Override
    public boolean isTargetDeleted() {
        return targetDeleted;
    }

    @Override
    public boolean isExact() {
        return exactTargetRevision != null;
    }

    @Override
    public Integer getTargetRevision() {
        return exactTargetRevision;
    }
}
