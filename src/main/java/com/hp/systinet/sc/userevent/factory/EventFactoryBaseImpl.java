package com.hp.systinet.sc.userevent.factory;

import com.hp.systinet.security.account.AccountService;
import com.hp.systinet.security.account.UserAccount;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.userevent.Actor;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the user-event factories.
 */
public abstract class EventFactoryBaseImpl {

    @Autowired
    private AccountService accountService;

    /**
     * The current user as the event's actor: his login name, and his full name from the accounts
     * (the login name when he has none).
     */
    protected Actor createActor() {
        String login = SecurityContext.current().getName();
        UserAccount account = login == null ? null : accountService.findUser(login);
        String name = account != null && account.getFullName() != null && account.getFullName().length() > 0
                ? account.getFullName() : login;
        return new Actor(login, name);
    }
}
