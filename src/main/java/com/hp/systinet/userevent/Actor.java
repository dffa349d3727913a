package com.hp.systinet.userevent;

/**
 * The user who caused a user event: his login name (id) and display name.
 */
public class Actor {

    private String id;
    private String name;

    /**
     * For Hibernate.
     */
    protected Actor() {
    }

    public Actor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The login name.
     */
    public String getId() {
        return id;
    }

    /**
     * The display name.
     */
    public String getName() {
        return name;
    }
}
