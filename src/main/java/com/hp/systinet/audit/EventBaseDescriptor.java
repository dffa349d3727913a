package com.hp.systinet.audit;

/**
 * The category of a family of audit events, e.g. the lifecycle process events; each family's enum
 * hands out its descriptor.
 */
public class EventBaseDescriptor {

    private final String category;

    /**
     * @param category the category stored with each audit record of the family
     */
    public EventBaseDescriptor(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return category;
    }
}
