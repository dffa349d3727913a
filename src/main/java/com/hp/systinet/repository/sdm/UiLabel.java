package com.hp.systinet.repository.sdm;

/**
 * A UI label of an artifact type or property.
 */
public class UiLabel {

    private final String text;

    /**
     * A label with the given text.
     */
    public UiLabel(String text) {
        this.text = text;
    }

    /**
     * The label text.
     */
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
