/*
 * Stores taxonomy XML documents as artifacts and answers category queries by parsing the stored
 * XML again on every read. Each taxonomy key maps to one fixed artifact uuid through toUuid, so
 * lookup, startup import and update all reach the same artifact without a search. Queries go
 * through categories(), which loads and parses the stored document; collect or findPath then walk
 * the nested category elements depth-first. updateTaxonomy checks the new document before it
 * fetches and replaces the stored one. Each security context push is paired with a pop in a
 * finally block, so the thread's context stack is restored even when a call fails.
 */
package com.hp.systinet.repository;

import com.google.common.io.ByteStreams;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.generated.artifacts.sys.TaxonomyArtifact;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactData;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.auth.SecurityContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Taxonomies stored as taxonomy artifacts. At start, each taxonomy data file (by default
 * classpath*:data/taxonomies/*.xml) whose taxonomy is not stored yet is stored, as the
 * administrator, in the top-level domain. The artifact of a taxonomy has a uuid derived from its key.
 * Reads run as the administrator, as taxonomies are public; updates run as the caller.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class TaxonomyServiceImpl implements TaxonomyService {

    private static final Log logger = LogFactory.getLog(TaxonomyServiceImpl.class);

    /** Domain the taxonomy artifacts are created in. */
    public static final String TAXONOMY_DOMAIN = "topLevelDomain";

    /**
     * SDM type name given to artifactRegistry.newArtifact; the result is cast to TaxonomyArtifact,
     * so this name must produce that class.
     */
    private static final String TAXONOMY_TYPE = "taxonomyArtifact";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Autowired
    private RepositoryService repository;

    @Autowired
    private ArtifactRegistry artifactRegistry;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Pushed onto the thread's security context stack around repository reads and the startup
     * import.
     */
    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext adminContext;

    /**
     * With Spring's classpath*: prefix the pattern is matched in every classpath root, so several
     * jars can each supply taxonomy files.
     */
    private String dataFiles = "classpath*:data/taxonomies/*.xml";

    /**
     * Sets the location pattern of the taxonomy data files.
     */
    public void setDataFiles(String dataFiles) {
        this.dataFiles = dataFiles;
    }

    /**
     * Stores the taxonomies of the data files that are not stored yet.
     */
    public void init() throws IOException {
        // Reading and parsing happen before the transaction starts. A file that cannot be read or
        // parsed stops init with an exception, leaving the files already handled committed.
        for (final Resource resource : new PathMatchingResourcePatternResolver().getResources(dataFiles)) {
            final byte[] content = read(resource.getInputStream());
            final Element root = parse(content);
            // A new template per file gives each file its own transaction, so a failure on a later
            // file does not roll back earlier stored taxonomies.
            new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    String key = root.getAttribute("tModelKey");
                    SecurityManagerImpl.instance().pushSecurityContext(adminContext);
                    try {
                        // An already stored taxonomy is never overwritten from its file, so
                        // running init again stores nothing new and keeps content replaced through
                        // updateTaxonomy.
                        if (repository.getArtifact(toUuid(key), ArtifactPartSelector.NO_PROPERTIES) == null) {
                            TaxonomyArtifact taxonomy = (TaxonomyArtifact) artifactRegistry.newArtifact(TAXONOMY_TYPE);
                            taxonomy.set_uuid(toUuid(key));
                            taxonomy.set_domainId(TAXONOMY_DOMAIN);
                            // The key doubles as the artifact name when the document has no name
                            // attribute.
                            taxonomy.setName(root.hasAttribute("name") ? root.getAttribute("name") : key);
                            // The file's bytes are stored unchanged, and later reads parse exactly
                            // this content.
                            taxonomy.setContent(content);
                            repository.createArtifact(taxonomy);
                            logger.info("Taxonomy " + key + " stored from " + resource);
                        }
                    } finally {
                        SecurityManagerImpl.instance().popSecurityContext();
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<Category> getFlatCategoryList(String taxonomyKey) {
        List<Category> result = new ArrayList<Category>();
        // Deep walk in document order, parents first: categories A(B, C), D gives A, B, C, D.
        collect(categories(taxonomyKey), taxonomyKey, result, true);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<Category> getRootCategories(String taxonomyKey) {
        List<Category> result = new ArrayList<Category>();
        // Only the direct category children of the categories element: for A(B, C), D this is A,
        // D.
        collect(categories(taxonomyKey), taxonomyKey, result, false);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<Category> getCategoryPath(String taxonomyKey, String value) {
        List<Category> path = new ArrayList<Category>();
        // findPath leaves only the matching branch in the list: for A(B, C), D and value C the
        // result is A, C. With no match every added entry has been removed again, so the list is
        // empty.
        findPath(categories(taxonomyKey), taxonomyKey, value, path);
        return path;
    }

    /**
     * {@inheritDoc}
     */
    public Uuid getTaxonomyArtifactUuid(String taxonomyKey) {
        Uuid uuid = toUuid(taxonomyKey);
        SecurityManagerImpl.instance().pushSecurityContext(adminContext);
        try {
            // Checked as the administrator, so the answer does not depend on the caller's rights.
            return repository.existsArtifact(uuid) ? uuid : null;
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void updateTaxonomy(String taxonomyKey, InputStream taxonomyXml) {
        byte[] content;
        try {
            // read closes the stream whether or not reading succeeds.
            content = read(taxonomyXml);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the document of taxonomy " + taxonomyKey, e);
        }
        Element root = parse(content);
        // The key check applies only when the document names a key; a document without tModelKey
        // is accepted under the key given.
        if (root.hasAttribute("tModelKey") && !taxonomyKey.equals(root.getAttribute("tModelKey"))) {
            throw new IllegalArgumentException("The document is the taxonomy " + root.getAttribute("tModelKey")
                    + ", not " + taxonomyKey);
        }
        // Called only for its check: a document without a categories element fails here, before
        // anything is fetched or changed.
        categoriesOf(root, taxonomyKey);
        // Fetched under the caller's security context, not the administrator's, and a null result
        // is reported as an unknown taxonomy.
        TaxonomyArtifact taxonomy = (TaxonomyArtifact) repository.getArtifact(toUuid(taxonomyKey),
                ArtifactPartSelector.NO_PROPERTIES);
        if (taxonomy == null) {
            throw new IllegalArgumentException("No taxonomy " + taxonomyKey);
        }
        taxonomy.setContent(content);
        // false asks for a new revision instead of overwriting the current one in place.
        repository.updateArtifact(new UpdateCommand(taxonomy, false));
    }

    /**
     * Returns the uuid of the artifact of the taxonomy with the key.
     */
    private static Uuid toUuid(String taxonomyKey) {
        // UUID.nameUUIDFromBytes is deterministic, so the same key always yields the same uuid.
        // The prefix keeps these names apart from plain keys hashed elsewhere.
        return new Uuid(UUID.nameUUIDFromBytes(("taxonomy:" + taxonomyKey).getBytes(UTF8)).toString());
    }

    /**
     * Returns the categories element of the stored taxonomy.
     */
    private Element categories(String taxonomyKey) {
        ArtifactData data;
        SecurityManagerImpl.instance().pushSecurityContext(adminContext);
        try {
            Uuid uuid = toUuid(taxonomyKey);
            // Existence is checked first, and a missing taxonomy leaves data null.
            data = repository.existsArtifact(uuid) ? repository.getArtifactData(uuid) : null;
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
        if (data == null) {
            throw new IllegalArgumentException("No taxonomy " + taxonomyKey);
        }
        try {
            // There is no cache, so an update is visible to the next query. A read failure of
            // stored content becomes IllegalStateException, unlike the IllegalArgumentException of
            // an unknown key.
            return categoriesOf(parse(read(data.getInputStream())), taxonomyKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element categoriesOf(Element root, String taxonomyKey) {
        // getElementsByTagName searches all descendants in document order; the first categories
        // element found is used.
        Element categories = (Element) root.getElementsByTagName("categories").item(0);
        if (categories == null) {
            throw new IllegalArgumentException("The document of taxonomy " + taxonomyKey + " has no categories");
        }
        return categories;
    }

    private static void collect(Element parent, String key, List<Category> result, boolean deep) {
        // Only direct children are visited, and recursion depth equals the nesting depth of
        // categories.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isCategory(n)) {
                result.add(toCategory((Element) n, key));
                if (deep) {
                    collect((Element) n, key, result, true);
                }
            }
        }
    }

    private static boolean findPath(Element parent, String key, String value, List<Category> path) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isCategory(n)) {
                path.add(toCategory((Element) n, key));
                // Returns at the first match in document order, so with a repeated keyValue the
                // path leads to the first one.
                if (value.equals(((Element) n).getAttribute("keyValue")) || findPath((Element) n, key, value, path)) {
                    return true;
                }
                // Backtracks: the category is dropped when neither it nor any descendant matches.
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    private static boolean isCategory(Node n) {
        // Text nodes, including whitespace between elements, and elements with other names are
        // skipped.
        return n.getNodeType() == Node.ELEMENT_NODE && "category".equals(n.getNodeName());
    }

    private static Category toCategory(Element e, String key) {
        return new Category(key, e.getAttribute("keyName"), e.getAttribute("keyValue"));
    }

    private static Element parse(byte[] content) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration is rejected. If the parser lacks this feature,
            // setFeature throws, and that error is also turned into IllegalArgumentException
            // below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a taxonomy document: " + e.getMessage(), e);
        }
    }

    /**
     * Takes ownership of the stream and always closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
