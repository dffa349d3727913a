package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * ACL construct offering a parser for ACLs from a string representation
 * as well as producing that string representation from ACL component values.
 */
public final class Acl {
    /**
     * Whole-string pattern: owner letter (u, g, r), action letter (u, r, v), then r, w or rw,
     * joined by hyphens. For example "g-v-rw" gives GROUP, REPLACE, READWRITE. "wr" and upper case
     * are rejected.
     */
    private static final Pattern pattern = Pattern.compile("[ugr]{1}-[urv]{1}-((r)|(w)|(rw))");

    private Owner owner;
    private Action action;
    private Rights rights;

    public Acl(Owner owner, Action action, Rights rights) {
        this.owner = owner;
        this.action = action;
        this.rights = rights;
    }

    public Owner getOwner() {
        return this.owner;
    }

    public Action getAction() {
        return this.action;
    }

    public Rights getRights() {
        return this.rights;
    }

    /**
     * Mapping of the text definition to the owner of the ACL.
     */
    public enum Owner {
        USER, GROUP, ROLE
    }

    /**
     * Mapping of the text definition to the action of the ACL.
     */
    public enum Action {
        UPDATE, REMOVE, REPLACE
    }

    /**
     * Mapping of the text definition to the rights of the ACL.
     */
    public enum Rights {
        READ, WRITE, READWRITE
    }

    /**
     * Parses acl with format e.g. "g-v-rw",
     * first character indicates category(group,user,role)
     * second character action(update,remove,replace)
     * third and 4th character(in case of rw) means read write permissions
     * @throws IllegalArgumentException in case aclString is invalid
     */
    public static Acl parseAcl(String aclString) {
        // A null or empty string fails here with an IllegalArgumentException before the pattern is
        // tried.
        Validate.notEmpty(aclString, "rights");
        Matcher matcher = pattern.matcher(aclString);
        if (matcher.matches()) {
            // After a full match there are exactly two hyphens, so this split always gives three
            // non-empty parts.
            String[] aclParts = aclString.split("-");

            Owner owner;
            if ("u".equals(aclParts[0])) {
                owner = Owner.USER;
            } else if ("g".equals(aclParts[0])) {
                owner = Owner.GROUP;
            } else if ("r".equals(aclParts[0])) {
                owner = Owner.ROLE;
            } else {
                // should never reach. used regular expression already.
                throw new IllegalArgumentException("Unknown rights format.");
            }

            Action action;
            // The same letter means different things by position: "r" is ROLE in the first part
            // but REMOVE in the second.
            if ("u".equals(aclParts[1])) {
                action = Action.UPDATE;
            } else if ("r".equals(aclParts[1])) {
                action = Action.REMOVE;
            } else if ("v".equals(aclParts[1])) {
                action = Action.REPLACE;
            } else {
                // should never reach. used regular expression already.
                throw new IllegalArgumentException("Unknown rights format.");
            }

            Rights rights;
            // The pattern allows only "rw" as a two-letter rights part.
            if (aclParts[2].length() == 2) {
                rights = Rights.READWRITE;
            } else if (aclParts[2].equals("r")) {
                rights = Rights.READ;
            } else if (aclParts[2].equals("w")) {
                rights = Rights.WRITE;
            } else {
                // should never reach. used regular expression already.
                throw new IllegalArgumentException("Unknown rights format.");
            }

            return new Acl(owner, action, rights);
        } else {
            throw new IllegalArgumentException("Unknown rights format.");
        }
    }

    /**
     * Inverse of parseAcl: USER, UPDATE, READ gives "u-u-r", which parses back to the same values.
     * A null argument throws a NullPointerException at its equals call.
     */
    public static String formatToString(Owner owner, Action action, Rights rights) {
        StringBuilder sb = new StringBuilder();

        if (owner.equals(Owner.USER)) {
            sb.append("u-");
        } else if (owner.equals(Owner.GROUP)) {
            sb.append("g-");
        } else if (owner.equals(Owner.ROLE)) {
            sb.append("r-");
        }

        if (action.equals(Action.UPDATE)) {
            sb.append("u-");
        } else if (action.equals(Action.REMOVE)) {
            sb.append("r-");
        } else if (action.equals(Action.REPLACE)) {
            sb.append("v-");
        }

        if (rights.equals(Rights.READ)) {
            sb.append("r");
        } else if (rights.equals(Rights.WRITE)) {
            sb.append("w");
        } else if (rights.equals(Rights.READWRITE)) {
            sb.append("rw");
        }

        return sb.toString();
    }
}
