/*
 * Reads the accounts file once in load, keeping the user accounts in memory and collecting group
 * memberships and role assignments, then writes per-login SecCtxAssignments rows in one
 * transaction. findUser answers from memory, while the group and role member queries and
 * createSecurityContext read the stored rows through the current Hibernate session. A role may be
 * given to logins or to groups of the same file, and a group is expanded to its member logins when
 * stored. findUser returns null for every login until load has run.
 */
package com.hp.systinet.security.account;

import com.hp.systinet.security.acl.OwnerNameCodec;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.auth.SecurityContextImpl;
import com.hp.systinet.security.role.RoleDefinitionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The user accounts, groups and role assignments. They are read from a data file of lines
 * <pre>
 * user|&lt;login&gt;|&lt;full name&gt;|&lt;mail address&gt;
 * group|&lt;group&gt;|&lt;login&gt;,&lt;login&gt;...
 * role|&lt;role id&gt;|&lt;domain id&gt;|&lt;login or group:name&gt;,...
 * </pre>
 * At start the group memberships and role assignments of each login are stored as
 * {@link SecCtxAssignments} rows (replacing those of the same logins), which the queries and the
 * answers here read.
 */
@Transactional
public class AccountService {

    private static final Log log = LogFactory.getLog(AccountService.class);

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private RoleDefinitionManager roleDefinitionManager;

    private Resource accounts;

    /**
     * Insertion-ordered accounts by login; a later user line with the same login replaces the
     * earlier one.
     */
    private final Map<String, UserAccount> users = new LinkedHashMap<String, UserAccount>();

    /**
     * The accounts data file.
     */
    public void setAccounts(Resource accounts) {
        this.accounts = accounts;
    }

    /**
     * Reads the data file and stores the assignments of its logins (the bean's init method).
     */
    public void load() throws IOException {
        final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
        final List<String[]> roles = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(accounts.getInputStream(), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a user line ending in an empty mail
                // field still splits into four fields and stores a null mail; without it that line
                // would have three fields and be rejected.
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                // Field counts must match exactly; any other shape, including an unknown keyword,
                // aborts load with IllegalArgumentException before anything is stored.
                if ("user".equals(f[0]) && f.length == 4) {
                    users.put(f[1], new UserAccount(f[1], f[2], f[3].length() == 0 ? null : f[3]));
                } else if ("group".equals(f[0]) && f.length == 3) {
                    groups.put(f[1], split(f[2]));
                } else if ("role".equals(f[0]) && f.length == 4) {
                    // An undefined role only logs a warning; it is still stored.
                    if (roleDefinitionManager.findRole(f[1]) == null) {
                        log.warn("Accounts assign an undefined role: " + line);
                    }
                    roles.add(f);
                } else {
                    throw new IllegalArgumentException("Bad line in " + accounts + ": " + line);
                }
            }
        } finally {
            reader.close();
        }
        // Storing runs in an explicit transaction so that getCurrentSession in store and find has
        // one bound; the parsing above runs outside it.
        new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                store(groups, roles);
            }
        });
    }

    /**
     * Replaces the stored assignments of every login the file names.
     */
    private void store(Map<String, Set<String>> groups, List<String[]> roles) {
        Map<String, Set<SecCtxPrincipalMapping>> byLogin = new LinkedHashMap<String, Set<SecCtxPrincipalMapping>>();
        // Every defined user gets an entry even without groups or roles, so his stored mappings
        // are cleared below.
        for (String login : users.keySet()) {
            mappings(byLogin, login);
        }
        for (Map.Entry<String, Set<String>> group : groups.entrySet()) {
            for (String login : group.getValue()) {
                mappings(byLogin, login).add(new SecCtxPrincipalMapping(PrincipalCategory.GROUP, group.getKey(), null));
            }
        }
        for (String[] role : roles) {
            for (String member : split(role[3])) {
                Set<String> logins = new LinkedHashSet<String>();
                // A group member must name a group defined in this file; stored groups are not
                // consulted, and an unknown one fails the whole load.
                if (member.startsWith(OwnerNameCodec.GROUP_PREFIX)) {
                    Set<String> groupMembers = groups.get(member.substring(OwnerNameCodec.GROUP_PREFIX.length()));
                    if (groupMembers == null) {
                        throw new IllegalArgumentException("Role " + role[1] + " is assigned to an undefined " + member);
                    }
                    logins.addAll(groupMembers);
                } else {
                    logins.add(member);
                }
                for (String login : logins) {
                    mappings(byLogin, login).add(new SecCtxPrincipalMapping(PrincipalCategory.ROLE, role[1], role[2]));
                }
            }
        }
        // Logins that appear only in group or role lines still get rows, with a warning.
        for (Map.Entry<String, Set<SecCtxPrincipalMapping>> e : byLogin.entrySet()) {
            if (!users.containsKey(e.getKey())) {
                log.warn("Accounts name an undefined user: " + e.getKey());
            }
            SecCtxAssignments assignments = find(e.getKey());
            if (assignments == null) {
                assignments = new SecCtxAssignments();
                assignments.setName(e.getKey());
            }
            // Replaces the whole set for each login named in the file; rows of logins absent from
            // the file are left as they are.
            assignments.getPrincipalMappings().clear();
            for (SecCtxPrincipalMapping m : e.getValue()) {
                // Equal mappings are skipped by category, name and domain, so a role given both
                // directly and through a group yields one mapping.
                if (!contains(assignments.getPrincipalMappings(), m)) {
                    assignments.getPrincipalMappings().add(m);
                }
            }
            sessionFactory.getCurrentSession().saveOrUpdate(assignments);
        }
        log.info("Stored the assignments of " + byLogin.size() + " logins from " + accounts);
    }

    /**
     * Returns the account of the login name, or null if there is none.
     */
    @Transactional(readOnly = true)
    public UserAccount findUser(String loginName) {
        // Answered from memory, not the database.
        return users.get(loginName);
    }

    /**
     * Returns the login names of the members of the group.
     */
    @Transactional(readOnly = true)
    public Set<String> getGroupMembers(String group) {
        return names(sessionFactory.getCurrentSession().createQuery(
                "select distinct sec.name from SecCtxAssignments sec join sec.principalMappings pm"
                + " where pm.category = 'GROUP' and pm.name = :name").setParameter("name", group));
    }

    /**
     * Returns the login names of those who hold the role in the domain (in any domain if
     * domainId is null).
     */
    @Transactional(readOnly = true)
    public Set<String> getRoleMembers(String role, String domainId) {
        // The domain condition is added and bound only for a non-null domainId, so null matches
        // the role in every domain.
        Query q = sessionFactory.getCurrentSession().createQuery(
                "select distinct sec.name from SecCtxAssignments sec join sec.principalMappings pm"
                + " where pm.category = 'ROLE' and pm.name = :name"
                + (domainId == null ? "" : " and pm.domainId = :domainId")).setParameter("name", role);
        // setParameter for domainId is called only when the query text contains that parameter.
        return names(domainId == null ? q : q.setParameter("domainId", domainId));
    }

    /**
     * Returns a security context of the login name with its stored groups and roles, ready to be
     * pushed by {@code SecurityManagerImpl.instance().pushSecurityContext}.
     */
    @Transactional(readOnly = true)
    public SecurityContextImpl createSecurityContext(String loginName) {
        SecurityContextImpl ctx = new SecurityContextImpl(loginName);
        SecCtxAssignments assignments = find(loginName);
        if (assignments != null) {
            for (SecCtxPrincipalMapping m : assignments.getPrincipalMappings()) {
                // Mappings of any other category are ignored; a login with no stored row gets a
                // context with no groups or roles.
                if (PrincipalCategory.GROUP.getCategory().equals(m.getCategory())) {
                    ctx.addGroup(m.getName());
                } else if (PrincipalCategory.ROLE.getCategory().equals(m.getCategory())) {
                    ctx.addRole(m.getName(), m.getDomainId());
                }
            }
        }
        return ctx;
    }

    /**
     * One row per login is expected: store reuses the found row instead of adding another.
     */
    private SecCtxAssignments find(String loginName) {
        return (SecCtxAssignments) sessionFactory.getCurrentSession()
                .createQuery("from SecCtxAssignments sec where sec.name = :name")
                .setParameter("name", loginName).uniqueResult();
    }

    /**
     * Keeps the query's order and drops repeats.
     */
    private static Set<String> names(Query q) {
        Set<String> result = new LinkedHashSet<String>();
        for (Object name : q.list()) {
            result.add((String) name);
        }
        return result;
    }

    /**
     * Returns the login's set, creating and registering an empty one on first use.
     */
    private static Set<SecCtxPrincipalMapping> mappings(Map<String, Set<SecCtxPrincipalMapping>> byLogin, String login) {
        Set<SecCtxPrincipalMapping> set = byLogin.get(login);
        if (set == null) {
            set = new LinkedHashSet<SecCtxPrincipalMapping>();
            byLogin.put(login, set);
        }
        return set;
    }

    private static boolean contains(Set<SecCtxPrincipalMapping> set, SecCtxPrincipalMapping m) {
        for (SecCtxPrincipalMapping o : set) {
            if (o.getCategory().equals(m.getCategory()) && o.getName().equals(m.getName())
                    && (o.getDomainId() == null ? m.getDomainId() == null : o.getDomainId().equals(m.getDomainId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims and drops empty items; for example " a, ,b " gives a and b, and an empty string gives
     * an empty set.
     */
    private static Set<String> split(String list) {
        Set<String> result = new LinkedHashSet<String>();
        for (String s : list.split(",")) {
            if (s.trim().length() > 0) {
                result.add(s.trim());
            }
        }
        return result;
    }
}
