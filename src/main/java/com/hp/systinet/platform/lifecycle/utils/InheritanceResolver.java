/*
 * Builds an in-memory tree of artifact types from the SDM category hierarchy, keyed by each type's
 * local element name. It then answers ancestry questions over that tree: descendant checks,
 * descendant sets and parent chains. init must run once before any query, because every query
 * reads the map and root node it builds. A type's id is looked up as a local name, and
 * "artifactBase" is redirected to the root type. An unknown name throws IllegalArgumentException
 * listing every known name in sorted order.
 */
package com.hp.systinet.platform.lifecycle.utils;

import com.hp.systinet.repository.structures.ArtifactType;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.sdm.SdmReflection;
import com.systinet.platform.sdm.xsd.Categories;
import com.systinet.platform.sdm.xsd.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.Validate;

public class InheritanceResolver {

    /**
     * Each node is stored as both key and value. A plain key built from a name finds its node
     * because the key's equals accepts any instance of its class or a subclass, and HashMap calls
     * equals on the lookup key.
     */
    private Map<ArtifactTypeKey, ArtifactTypeNode> artifactTypeMap;

    private RootArtifactTypeNode rootArtifactType;

    private static class ArtifactTypeKey {
        final String keyName;

        ArtifactTypeKey(String localName) {
            this.keyName = localName;
            Validate.notNull(this.keyName, "keyName");
        }

        public String getArtifactLocalName() {
            return keyName;
        }

        boolean matches(String localName) {
            return keyName.equals(localName);
        }

        public void addLocalNamesTo(Collection<String> collection) {
            collection.add(getArtifactLocalName());
        }

        @Override
        public String toString() {
            return keyName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Accepts the receiver's own class or a subclass, so a node compares equal to a
            // same-named plain key only when the key is the receiver.
            if (o == null || !getClass().isInstance(o)) {
                return false;
            }

            ArtifactTypeKey that = (ArtifactTypeKey) o;
            return this.matches(that.keyName);
        }

        @Override
        public int hashCode() {
            // Hash by name only; an "artifactBase" key therefore hashes apart from the root node,
            // which is why lookups translate it first.
            return keyName.hashCode();
        }
    }

    private static class ArtifactTypeNode extends ArtifactTypeKey{
        final ArtifactTypeNode parent;
        final Set<ArtifactTypeNode>children;

        /**
         * Building a node also attaches it to its parent's children. The parent's set already
         * exists because the parent was fully constructed earlier.
         */
        ArtifactTypeNode(ArtifactTypeNode parent, String localName) {
            super(localName);
            this.parent = parent;
            if (this.parent != null) {
                this.parent.children.add(this);
            }
            this.children = new HashSet<ArtifactTypeNode>();
        }
    }

    /**
     * Root node of the artifact type tree. It also matches the name "artifactBase".
     */
    private static class RootArtifactTypeNode extends ArtifactTypeNode {
        RootArtifactTypeNode(String localName) {
            super(null, localName);
        }

        @Override
        public boolean matches(String localName) {
            return super.matches(localName) || "artifactBase".equals(localName);
        }

        @Override
        public void addLocalNamesTo(Collection<String> collection) {
            // Adds "artifactBase" as well as the root's own name, so a set-based ancestor match
            // naming the root accepts either name.
            super.addLocalNamesTo(collection);

            collection.add("artifactBase");
        }
    }


    /**
     * The map must be built before the root is searched, since findRootArtifactType reads it.
     */
    public void init()  throws RepositoryException{
        this.artifactTypeMap = prepareArtifactTypeHash();
        this.rootArtifactType = findRootArtifactType();
    }


    private RootArtifactTypeNode findRootArtifactType() {
        // With no types the root stays null; a later "artifactBase" lookup then finds nothing and
        // throws IllegalArgumentException.
        if (artifactTypeMap.isEmpty()) {
            return null;
        }

        // take any ArtifactType
        ArtifactTypeNode startNode = artifactTypeMap.values().iterator().next();

        // walk up to the root node
        for (; startNode.parent != null; startNode= startNode.parent) {
            // Nothing
        }
        // The cast holds because createArtifactTypeNode makes the only parentless node a
        // RootArtifactTypeNode.
        return (RootArtifactTypeNode) startNode;
    }


    private Map<ArtifactTypeKey, ArtifactTypeNode> prepareArtifactTypeHash() throws RepositoryException {
        Map<ArtifactTypeKey, ArtifactTypeNode> result = new HashMap<ArtifactTypeKey, ArtifactTypeNode>();

        SdmReflection sdmReflection = SdmReflection.getInstance();

        //get top level category
        Categories categories = sdmReflection.getArtifactsHierachy().getCategories();
        Category rootCategory = categories.getCategory();

        // A null parent marks the top category as the root of the tree.
        findChildrenFor(null, rootCategory, result, sdmReflection);

        return result;
    }


    /**
     * Depth-first: creates the node for parentCategory under the node passed as grandparent, then
     * recurses into each child category with the new node as parent.
     */
    private void findChildrenFor(ArtifactTypeNode grandparent, Category parentCategory, Map<ArtifactTypeKey, ArtifactTypeNode> addAllTo, SdmReflection sdmReflection) throws RepositoryException{
        ArtifactTypeNode newNode = createArtifactTypeNode(grandparent, getLocalName(parentCategory, sdmReflection), addAllTo);

        // A null child list marks a leaf category.
        if (parentCategory.getCategory() != null) {
            for (Category childCategory : parentCategory.getCategory()) {
                findChildrenFor(newNode, childCategory, addAllTo, sdmReflection);
            }

        }
    }

    private ArtifactTypeNode createArtifactTypeNode(ArtifactTypeNode grandparent, String localName, Map<ArtifactTypeKey, ArtifactTypeNode> addAllTo) {
        ArtifactTypeNode newNode;

        //only the first created node may be the root
        if (grandparent == null) {
            // A second parentless node would mean a second tree, so it is rejected.
            if (! addAllTo.isEmpty()) {
                throw new IllegalStateException();
            }
            newNode = new RootArtifactTypeNode(localName);
        } else {
            newNode = new ArtifactTypeNode(grandparent, localName);
        }

        addToResults(addAllTo, newNode);
        return newNode;
    }
    private String getLocalName(Category parentCategory, SdmReflection sdmReflection) {
        return sdmReflection.getArtifact(parentCategory.getArtifactUri()).getElement().getLocalName();
    }

    private void addToResults(Map<ArtifactTypeKey, ArtifactTypeNode> addAllTo, ArtifactTypeNode newNode) {
        // Local names must be unique across the whole taxonomy; a repeat aborts init.
        if (addAllTo.containsKey(newNode)) {
            throw new IllegalStateException("Duplicated artifact type " + newNode + " in artifact taxonomy ");
        }
        addAllTo.put(newNode, newNode);
    }

    public boolean isDescendant(ArtifactType potentialChild, ArtifactType ancestor) {
        // A type counts as its own descendant, because searchTreeUp tests the start node first, so
        // isDescendant(X, X) is true.
        return isDescendantCommon(potentialChild, new OneTypeMatchingWrapper(ancestor));
    }

    /** Checks whether {@code potentialChild} is descendant of any type among {@code ancestors} parameter.
     */
    public boolean isDescendantOfAny(ArtifactType potentialChild, Collection<ArtifactType> ancestors) {
        // The ancestors are resolved when the wrapper is built, so an unknown ancestor throws
        // before the child is looked up.
        return isDescendantCommon(potentialChild, new MultipleTypeMatchingWrapper(ancestors));
    }

    private boolean isDescendantCommon(ArtifactType potentialChild, ArtifactTypeMatchingWrapper parentSpecification) {
        ArtifactTypeNode typeNode = getNodeForType(potentialChild);

        return searchTreeUp(typeNode, parentSpecification);
    }

    private ArtifactTypeNode getNodeForType(ArtifactType potentialChild) {
        // The ArtifactType id is used as the local name.
        ArtifactTypeKey searchKey = new ArtifactTypeKey(potentialChild.getId());
        searchKey = translateArtifactBaseToArtifact(searchKey);

        ArtifactTypeNode typeNode = artifactTypeMap.get(searchKey);
        if (typeNode == null) {
            throw new IllegalArgumentException(potentialChild.getId() + " is an unknown type. Known types are " + getSortedAllKnownArtifactTypes());
        }
        return typeNode;
    }

    private static ArtifactTypeKey ARTIFACT_BASE_KEY = new ArtifactTypeKey("artifactBase");

    /*
    * Maps a lookup of artifactBase to the root artifact type.
    */
    private ArtifactTypeKey translateArtifactBaseToArtifact(ArtifactTypeKey searchKey) {
        // Replaces an "artifactBase" key with the root node itself, since a plain key of that name
        // has a different hash from the root.
        if (ARTIFACT_BASE_KEY.equals(searchKey)) {
            searchKey = rootArtifactType;
        }
        return searchKey;
    }

    private TreeSet<ArtifactTypeKey> getSortedAllKnownArtifactTypes() {
        TreeSet<ArtifactTypeKey> sortedSet = new TreeSet<ArtifactTypeKey>(new Comparator<ArtifactTypeKey>() {

            public int compare(ArtifactTypeKey key1, ArtifactTypeKey key2) {
                return key1.getArtifactLocalName().compareTo(key2.getArtifactLocalName());
            }
        });
        sortedSet.addAll(artifactTypeMap.keySet());
        return sortedSet;
    }

    private boolean searchTreeUp(ArtifactTypeNode typeNode, ArtifactTypeMatchingWrapper parentSpecification) {
        // Walks from the node up to the root inclusive and stops at the first match.
        for (; typeNode != null ; typeNode = typeNode.parent) {
            if (parentSpecification.isSpecifiedType(typeNode)) {
                return true;
            }
        }
        return false;
    }

    private interface ArtifactTypeMatchingWrapper {
        boolean isSpecifiedType(ArtifactTypeNode candidateType);
    }

    private final class OneTypeMatchingWrapper implements ArtifactTypeMatchingWrapper {
        private ArtifactTypeKey artifactType;

        OneTypeMatchingWrapper(ArtifactType parentType) {
            // Resolving through getNodeForType applies the "artifactBase" translation and rejects
            // unknown types up front.
            this.artifactType = getNodeForType(parentType);
        }

        public boolean isSpecifiedType(ArtifactTypeNode candidateType) {
            return artifactType.equals(candidateType);
        }
    }

    private class MultipleTypeMatchingWrapper implements ArtifactTypeMatchingWrapper {
        private Set<String> parentTypeLocalNames;

        MultipleTypeMatchingWrapper(Collection<ArtifactType> parentTypes) {
            constructLocalNames(parentTypes);
        }

        private void constructLocalNames(Collection<ArtifactType> parentTypes) {
            // Initial capacity is scaled from the number of ancestors against the default load
            // factor; the root adds one extra name.
            parentTypeLocalNames = new HashSet<String>(parentTypes.size() * 4 / 3);
            for (ArtifactType type : parentTypes) {
                ArtifactTypeKey key = getNodeForType(type);

                key.addLocalNamesTo(parentTypeLocalNames);
            }
        }

        public boolean isSpecifiedType(ArtifactTypeNode candidateType) {
            // Matches by name against every name gathered from the ancestors, including
            // "artifactBase" when the root is among them.
            return parentTypeLocalNames.contains(candidateType.getArtifactLocalName());
        }
    }

    /**
     * Get all descendants of this artifact type. Including indirect descendants.
     * Includes also parameter artifact type itself.
     */
    public Set<ArtifactType> getAllDescendants(ArtifactType artifactType) {
        Set<ArtifactType> result = new HashSet<ArtifactType>();

        getAllDescendantsInternal(artifactType, result);

        return result;
    }

    private void getAllDescendantsInternal(ArtifactType artifactType, Set<ArtifactType> result) {
        // The argument itself is added as given; descendants are added as newly built types.
        result.add(artifactType);
        ArtifactTypeNode typeNode = getNodeForType(artifactType);
        collectDownTree(typeNode, result);
    }

    private void collectDownTree(ArtifactTypeNode typeNode, Set<ArtifactType> result) {
        for (ArtifactTypeNode childNode : typeNode.children) {
            // Descendant types carry only the local name; the second constructor argument is null.
            ArtifactType childrenArtifactType = new ArtifactType(childNode.getArtifactLocalName(), null);
            result.add(childrenArtifactType);

            collectDownTree(childNode, result);
        }
    }

    /**
     * Get all descendants for all, including parameter artifacts if present. See {@link #getAllDescendants(ArtifactType)}
     */
    public Set<ArtifactType> getAllDescendantsForAll(Collection<ArtifactType> artifactTypes) {
        Set<ArtifactType> result = new HashSet<ArtifactType>();
        for (ArtifactType type : artifactTypes) {
            getAllDescendantsInternal(type, result);
        }
        return result;
    }

    /**
     * Get all parents of supplied parameter, including self and including root of hierarchy.
     */
    public List<ArtifactType> getAllParents(ArtifactType child) {
        List<ArtifactType> result = new ArrayList<ArtifactType>();

        getAllParentsInternal(child, result);

        return result;
    }

    /**
     * Get all parents of supplied parameters, including self and with no duplicates.
     */
    public Set<ArtifactType> getAllParentsForAll(Collection<ArtifactType> artifactTypes) {
        Set<ArtifactType> result = new HashSet<ArtifactType>();
        for (ArtifactType each : artifactTypes) {
            getAllParentsInternal(each, result);
        }
        return result;
    }

    /**
     * Adds from the child up to the root, so getAllParents returns the child first and the root
     * last.
     */
    private void getAllParentsInternal(ArtifactType child, Collection<ArtifactType> addTo) {
        ArtifactTypeNode startNode = getNodeForType(child);

        for (ArtifactTypeNode currentNode = startNode; currentNode != null; currentNode = currentNode.parent) {

            ArtifactType newArtifactType = new ArtifactType(currentNode.getArtifactLocalName(), null);
            addTo.add(newArtifactType);
        }
    }

}
