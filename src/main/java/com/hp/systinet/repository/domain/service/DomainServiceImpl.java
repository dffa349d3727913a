/*
 * Loads the domain tree and each domain's default access control entries from one XML classpath
 * file into two maps keyed by domain id, then answers every lookup from memory. init must run
 * before any getter, and it fills both maps in document order. A domain may name only a parent
 * read before it. getParentDomains follows parent ids upward through the map, and getDefaultAces
 * returns the list stored at load time. getDomain returns null for an unknown id, while the other
 * lookups throw LocalizedRuntimeException through getExisting.
 */
package com.hp.systinet.repository.domain.service;

import com.hp.systinet.repository.domain.Domain;
import com.hp.systinet.repository.domain.l10n.DomainL10n;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.DefaultAce;
import com.hp.systinet.security.acl.DefaultAceCondition;
import com.hp.systinet.security.acl.PrincipalCategory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.LocalizedRuntimeException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Domains read from a data file (default classpath:data/domains.xml): each &lt;domain id parent&gt;
 * element may hold &lt;defaultAce category name action&gt; entries with &lt;condition category operator
 * taxUri value&gt; children.
 */
public class DomainServiceImpl implements DomainService {

    private static final Log logger = LogFactory.getLog(DomainServiceImpl.class);

    /**
     * Resolved through the class loader, so the path is relative to the classpath root and has no
     * leading slash.
     */
    private String dataFile = "data/domains.xml";

    /**
     * Keeps document order. A repeated id replaces the earlier entry.
     */
    private final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();

    private final Map<String, List<DefaultAce>> defaultAces = new LinkedHashMap<String, List<DefaultAce>>();

    /**
     * Sets the classpath location of the domains data file.
     */
    public void setDataFile(String dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Reads the data file; a parent must be declared before its children.
     */
    public void init() throws Exception {
        InputStream in = getClass().getClassLoader().getResourceAsStream(dataFile);
        if (in == null) {
            throw new IllegalStateException("Domains data file " + dataFile + " not found");
        }
        NodeList list;
        try {
            // Matches domain elements at any depth in document order, nested ones included.
            list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("domain");
        } finally {
            in.close();
        }
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            String id = element.getAttribute("id");
            // No parent attribute makes the domain a root of the tree.
            String parent = element.hasAttribute("parent") ? element.getAttribute("parent") : null;
            // The parent must be declared earlier in the file; otherwise init fails.
            if (parent != null && !domains.containsKey(parent)) {
                throw new IllegalStateException("Domain " + id + " names unknown parent " + parent);
            }
            domains.put(id, new Domain(id, parent));
            defaultAces.put(id, readAces(element));
        }
        logger.debug("Domains read: " + domains.keySet());
    }

    private List<DefaultAce> readAces(Element domain) {
        List<DefaultAce> aces = new ArrayList<DefaultAce>();
        // Includes defaultAce elements at any depth below this domain element.
        NodeList list = domain.getElementsByTagName("defaultAce");
        for (int i = 0; i < list.getLength(); i++) {
            Element ace = (Element) list.item(i);
            List<DefaultAceCondition> conditions = new ArrayList<DefaultAceCondition>();
            NodeList cnds = ace.getElementsByTagName("condition");
            for (int j = 0; j < cnds.getLength(); j++) {
                Element cnd = (Element) cnds.item(j);
                // valueOf throws IllegalArgumentException for a name that is not a constant, which
                // fails init. taxUri is optional and becomes null.
                conditions.add(new DefaultAceCondition(
                        DefaultAceCondition.ConditionCategory.valueOf(cnd.getAttribute("category")),
                        DefaultAceCondition.Operator.valueOf(cnd.getAttribute("operator")),
                        cnd.hasAttribute("taxUri") ? cnd.getAttribute("taxUri") : null, cnd.getAttribute("value")));
            }
            aces.add(new DefaultAce(PrincipalCategory.valueOf(ace.getAttribute("category")), ace.getAttribute("name"),
                    Action.valueOf(ace.getAttribute("action")), conditions));
        }
        // Callers get a read-only list, so the stored entries cannot be changed through it.
        return Collections.unmodifiableList(aces);
    }

    /**
     * {@inheritDoc}
     */
    public Domain getDomain(String domainId) {
        return domains.get(domainId);
    }

    /**
     * {@inheritDoc}
     */
    public Iterable<Domain> getParentDomains(String domainId) {
        List<Domain> parents = new ArrayList<Domain>();
        // For domain c with parent b, whose parent is topLevelDomain, the result is b,
        // topLevelDomain. It is empty when the domain has no parent.
        for (Domain d = getExisting(domainId); d.getParentDomainId() != null; ) {
            d = domains.get(d.getParentDomainId());
            parents.add(d);
        }
        return parents;
    }

    /**
     * {@inheritDoc}
     */
    public List<DefaultAce> getDefaultAces(String domainId) {
        // Called only for its check: it throws for an unknown id before the map lookup.
        getExisting(domainId);
        return defaultAces.get(domainId);
    }

    private Domain getExisting(String domainId) {
        Domain domain = domains.get(domainId);
        if (domain == null) {
            throw new LocalizedRuntimeException(new DomainL10n("UNKNOWN_DOMAIN", new Object[] {domainId}));
        }
        return domain;
    }
}
