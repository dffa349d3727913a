/*
 * Orders automatic action definitions for execution and listing. It sorts first by when each
 * action applies, then by its metadata, which is looked up through the listing API.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.impl;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;

import java.util.Comparator;

/**
 * @see AutomaticActionMetadataComparator
 */
public class AutomaticActionDefinitionDataComparator implements
        Comparator<AutomaticActionDefinitionData> {

    /**
     * Resolves action ids to metadata. The constructor requires it to be non-null.
     */
    private final AutomaticActionListingApi aaListingApi;

    /**
     * Constructor.
     * @param aaListingApi must not be null.
     */
    public AutomaticActionDefinitionDataComparator(AutomaticActionListingApi aaListingApi) {
        this.aaListingApi = aaListingApi;
    }

    /**
     * The metadata comparator keeps no state, so one static instance serves every comparator.
     */
    private static final AutomaticActionMetadataComparator metadataComparator = new AutomaticActionMetadataComparator();

    /**
     * First compare by the execution order of the apply event, then by the action metadata
     * (see {@link AutomaticActionMetadataComparator}).
     */
    public int compare(AutomaticActionDefinitionData o1, AutomaticActionDefinitionData o2) {
        // Metadata is looked up only when both definitions apply on events of equal order.
        int eventCompare = compareByEvent(o1, o2);
        if (eventCompare != 0) {
            return eventCompare;
        } else {
            return compareByMetadata(o1, o2);
        }
    }

    private int compareByEvent(AutomaticActionDefinitionData o1, AutomaticActionDefinitionData o2) {
        // Both definitions must have a configuration, or this line throws a NullPointerException.
        AutomaticActionEvent applyO1 = o1.getAutomaticActionConfiguration().getApplyWhen();
        AutomaticActionEvent applyO2 = o2.getAutomaticActionConfiguration().getApplyWhen();

        // The event enum supplies its own ordering, so the sort follows execution order rather
        // than declaration order.
        return AutomaticActionEvent.EXECUTION_ORDER.compare(applyO1, applyO2);
    }

    private int compareByMetadata(AutomaticActionDefinitionData o1,
            AutomaticActionDefinitionData o2) {
        // If an id has no registered metadata, this returns null, and the metadata comparator then
        // rejects it with an IllegalArgumentException.
        AutomaticActionMetadata metadata1 = aaListingApi
                .getAutomaticActionMetadata(o1.getAutomaticActionId());
        AutomaticActionMetadata metadata2 = aaListingApi
                .getAutomaticActionMetadata(o2.getAutomaticActionId());

        return metadataComparator.compare(metadata1, metadata2);
    }
}
