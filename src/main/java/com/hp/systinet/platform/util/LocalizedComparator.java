package com.hp.systinet.platform.util;

import java.text.Collator;
import java.util.Comparator;

import org.hp.systinet.localization.L10n;

/**
 * Base of comparators that compare text by the rules of the context locale. Each instance has
 * its own {@link #collator}, which subclasses may tune (e.g. its strength).
 *
 * @param <T> type of the compared objects
 */
public abstract class LocalizedComparator<T> implements Comparator<T> {

    /**
     * Collator of the context locale, owned by this comparator.
     */
    protected final Collator collator;

    /**
     * Creates the comparator with a collator of the context locale.
     */
    protected LocalizedComparator() {
        collator = Collator.getInstance(L10n.getContextLocale());
    }
}
