/*
 * Sorts automatic action metadata so that higher priorities come first, breaking ties by id.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.impl;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionPriority;

import java.util.Comparator;

import org.apache.commons.lang.Validate;

/**
 * Comparator for {@link com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata}. Used for
 * sorting actions in selection lists and automatic executions.
 */
public class AutomaticActionMetadataComparator implements
        Comparator<AutomaticActionMetadata> {

    /**
     * First compare by {@link com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata#getPriority()}
     * then by {@link com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata#getId()}.
     */
    public int compare(AutomaticActionMetadata o1, AutomaticActionMetadata o2) {
        // Null metadata is rejected with an IllegalArgumentException rather than sorted.
        Validate.notNull(o1, "Comparing automatic action meta must not be null.");
        Validate.notNull(o2, "Comparing automatic action meta must not be null.");
        AutomaticActionPriority o1Priority = o1.getPriority();
        // A missing priority counts as the default priority, so it ranks with actions that set it
        // explicitly.
        if (o1Priority == null) {
            o1Priority = AutomaticActionPriority.DEFAULT_PRIORITY;
        }
        AutomaticActionPriority o2Priority = o2.getPriority();
        if (o2Priority == null) {
            o2Priority = AutomaticActionPriority.DEFAULT_PRIORITY;
        }
        // Negating the result reverses the natural order. If priority A compares greater than B,
        // the result is negative and A sorts first.
        int priorityCompare = - o1Priority.compareTo(o2Priority);
        if (priorityCompare != 0) {
            return priorityCompare;
        } else {
            // Equal priorities fall back to ascending id order, which assumes both ids are
            // non-null.
            return o1.getId().compareTo(o2.getId());
        }
    }
}
