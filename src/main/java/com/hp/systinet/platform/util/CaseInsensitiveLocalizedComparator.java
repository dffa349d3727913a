package com.hp.systinet.platform.util;

import java.text.Collator;

/**
 * A localized comparator whose collator ignores case (secondary strength: accents still count).
 *
 * @param <T> type of the compared objects
 */
public abstract class CaseInsensitiveLocalizedComparator<T> extends LocalizedComparator<T> {

    /**
     * Creates the comparator with a case-insensitive collator of the context locale.
     */
    protected CaseInsensitiveLocalizedComparator() {
        collator.setStrength(Collator.SECONDARY);
    }
}
