/*
 * Loads the artifact-type model from an XML resource on the classpath once, when the class is
 * initialised, and keeps it as a read-only map from SDM name to descriptor in document order.
 * Lookups, enumeration and creation of new artifacts all read that map. Each type may extend an
 * earlier type, inheriting its model and Java class when it names none, and its properties through
 * the descriptor.
 */
package com.hp.systinet.repository.sdm;

import com.hp.systinet.repository.events.SdmModelType;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The artifact types of the metadata model, read from {@value #MODEL_RESOURCE} on the classpath.
 * One shared instance (the Spring bean is made by {@link #getInstance()}).
 */
public class ArtifactRegistry {

    /** Classpath location of the artifact-types data file. */
    public static final String MODEL_RESOURCE = "sdm/artifact-types.xml";

    /** SDM name of the root type. */
    public static final String ROOT_TYPE = "artifactBase";

    /**
     * Built eagerly, so a missing or broken data file fails class initialisation and every call to
     * getInstance.
     */
    private static final ArtifactRegistry INSTANCE = new ArtifactRegistry();

    private final Map<String, ArtifactDescriptor> descriptors;

    private ArtifactRegistry() {
        // Wrapped read-only because enumerateArtifactDescriptors and SdmUiLabelResolver rely on
        // the document order that load produced.
        descriptors = Collections.unmodifiableMap(load());
    }

    /**
     * The shared registry.
     */
    public static ArtifactRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The descriptor of the type, null if unknown.
     */
    public ArtifactDescriptor getArtifactDescriptor(String sdmName) {
        return sdmName == null ? null : descriptors.get(sdmName);
    }

    /**
     * All types, parents before their subtypes.
     */
    public List<ArtifactDescriptor> enumerateArtifactDescriptors() {
        // Returns a copy in insertion order, and load accepts a parent only if it was defined
        // earlier, so parents come before subtypes.
        return new ArrayList<ArtifactDescriptor>(descriptors.values());
    }

    /**
     * A new, unsaved artifact of the given concrete type, to be filled and passed to
     * {@link com.hp.systinet.repository.RepositoryService#createArtifact(ArtifactBase)}.
     */
    public ArtifactBase newArtifact(String sdmName) {
        ArtifactDescriptor descriptor = getArtifactDescriptor(sdmName);
        if (descriptor == null || descriptor.isAbstract()) {
            throw new IllegalArgumentException("Not a concrete artifact type: " + sdmName);
        }
        try {
            // Any class error is wrapped below, but a class that is not an ArtifactBase fails the
            // cast with an unwrapped ClassCastException.
            ArtifactBase artifact = (ArtifactBase) Class.forName(descriptor.getJavaClass()).newInstance();
            // Needed because subtypes inherit the parent's class when they name none, so several
            // SDM types can share one Java class.
            artifact.set_artifactSdmName(sdmName);
            return artifact;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create artifact of type " + sdmName, e);
        }
    }

    private static Map<String, ArtifactDescriptor> load() {
        Map<String, ArtifactDescriptor> result = new LinkedHashMap<String, ArtifactDescriptor>();
        try {
            InputStream in = ArtifactRegistry.class.getClassLoader().getResourceAsStream(MODEL_RESOURCE);
            if (in == null) {
                throw new IllegalStateException("Missing " + MODEL_RESOURCE);
            }
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            // Types are read in document order, so an extends attribute may only name a type that
            // appears earlier in the file.
            NodeList types = doc.getDocumentElement().getElementsByTagName("type");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                String name = type.getAttribute("name");
                ArtifactDescriptor parent = null;
                if (type.hasAttribute("extends")) {
                    parent = result.get(type.getAttribute("extends"));
                    if (parent == null) {
                        throw new IllegalStateException("Type " + name + " extends a type not defined before it");
                    }
                }
                List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
                NodeList props = type.getElementsByTagName("property");
                for (int j = 0; j < props.getLength(); j++) {
                    properties.add(toProperty((Element) props.item(j)));
                }
                // When the model or class attribute is absent, the parent's value is reused.
                SdmModelType model = type.hasAttribute("model") ? SdmModelType.valueOf(type.getAttribute("model"))
                        : parent.getSdmModel();
                String javaClass = type.hasAttribute("class") ? type.getAttribute("class") : parent.getJavaClass();
                result.put(name, new ArtifactDescriptor(name, label(type, name),
                        Boolean.parseBoolean(type.getAttribute("abstract")), model, javaClass, parent, properties));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + MODEL_RESOURCE, e);
        }
        return result;
    }

    private static PropertyDescriptor toProperty(Element p) {
        String name = p.getAttribute("name");
        String kind = p.getAttribute("kind");
        // Handled separately because upper-casing "categoryBag" gives CATEGORYBAG, which is not a
        // constant; "relation", for example, becomes RELATION, and an unknown or absent kind
        // throws IllegalArgumentException.
        PropertyDescriptor.Kind k = "categoryBag".equals(kind) ? PropertyDescriptor.Kind.CATEGORY_BAG
                : PropertyDescriptor.Kind.valueOf(kind.toUpperCase());
        // An absent attribute reads as an empty string, so flags default to false and a blank
        // taxonomy or target becomes null.
        return new PropertyDescriptor(name, label(p, name), k, Boolean.parseBoolean(p.getAttribute("multiple")),
                Boolean.parseBoolean(p.getAttribute("system")), StringUtils.trimToNull(p.getAttribute("taxonomy")),
                StringUtils.trimToNull(p.getAttribute("target")), Boolean.parseBoolean(p.getAttribute("aggregation")),
                Boolean.parseBoolean(p.getAttribute("incoming")));
    }

    /**
     * Falls back to the name, so every descriptor has a non-null label when name is present.
     */
    private static String label(Element e, String name) {
        return e.hasAttribute("label") ? e.getAttribute("label") : name;
    }
}
