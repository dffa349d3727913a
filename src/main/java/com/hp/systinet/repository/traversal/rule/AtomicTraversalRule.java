package com.hp.systinet.repository.traversal.rule;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;

/**
 * One traversal rule: from artifacts of a source type, follow relations of a name in a direction to
 * artifacts of a target type. A type matches its subtypes too; "artifactBase" or null matches any
 * type, a null relation name any relation.
 */
public class AtomicTraversalRule {

    /** Type name that matches every artifact type. */
    public static final String ANY_TYPE = "artifactBase";

    private final String sourceSdmName;
    private final String relationName;
    private final String targetSdmName;
    private final RelationshipDirection direction;

    /**
     * Creates the rule.
     */
    public AtomicTraversalRule(String sourceSdmName, String relationName, String targetSdmName,
            RelationshipDirection direction) {
        this.sourceSdmName = sourceSdmName;
        this.relationName = relationName;
        this.targetSdmName = targetSdmName;
        this.direction = direction;
    }

    /**
     * Tells whether this rule follows the relation of the given name, in the given direction, from
     * an artifact of the source type to one of the target type (null target type: not known yet).
     */
    public boolean matches(ArtifactDescriptor source, String relation, ArtifactDescriptor target,
            RelationshipDirection relationDirection) {
        return direction == relationDirection && isOfType(source, sourceSdmName)
                && (relationName == null || relationName.equals(relation))
                && (target == null || isOfType(target, targetSdmName));
    }

    private static boolean isOfType(ArtifactDescriptor descriptor, String sdmName) {
        return sdmName == null || ANY_TYPE.equals(sdmName) || descriptor.isInstanceOf(sdmName);
    }

    @Override
    public String toString() {
        return sourceSdmName + " -" + relationName + "-> " + targetSdmName + " (" + direction + ")";
    }
}
