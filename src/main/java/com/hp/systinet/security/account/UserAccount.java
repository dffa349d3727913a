package com.hp.systinet.security.account;

/**
 * A user account: login name, full name and mail address.
 */
public class UserAccount {

    private final String loginName;
    private final String fullName;
    private final String email;

    /**
     * Creates an account.
     */
    public UserAccount(String loginName, String fullName, String email) {
        this.loginName = loginName;
        this.fullName = fullName;
        this.email = email;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The mail address; may be null.
     */
    public String getEmail() {
        return email;
    }
}
