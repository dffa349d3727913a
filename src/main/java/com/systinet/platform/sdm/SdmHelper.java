package com.systinet.platform.sdm;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.sdm.propertytypes.CategoryGroup;
import com.systinet.platform.Meta;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.systinet.platform.sdm.xsd.artifact.Artifact;
import org.systinet.platform.sdm.xsd.group.PropertyGroup;
import org.systinet.platform.sdm.xsd.property.CategoryBag;
import org.systinet.platform.sdm.xsd.property.type.CategoryPropertyGroupType;
import org.systinet.platform.sdm.xsd.property.type.CategoryPropertyType;

/**
 * Legacy artifact content: reads it from document metadata, and makes it from repository artifacts.
 * As the legacy model has a generated class per artifact type and per property group, those classes
 * are made at run time from the metadata: an empty subclass of {@link Artifact} per type, and per
 * multiple property "foo" a subclass of {@link PropertyGroup} with the getter getFoo().
 */
public final class SdmHelper {

    private static final Map<String, Class<?>> ARTIFACT_CLASSES = new HashMap<String, Class<?>>();
    private static final Map<Class<?>, String> TYPE_URNS = new HashMap<Class<?>, String>();
    private static final Map<String, Class<?>> GROUP_CLASSES = new HashMap<String, Class<?>>();

    private SdmHelper() {
    }

    /**
     * Returns the artifact content carried by the metadata, null when it carries none.
     */
    public static Artifact getArtifact(Meta meta) {
        return meta != null && meta.getExtensions() instanceof Artifact ? (Artifact) meta.getExtensions() : null;
    }

    /**
     * Returns the stored content of the artifact document at the path.
     *
     * @throws RepositoryException NOT_FOUND when no artifact is stored there
     */
    public static Artifact getArtifact(Session session, String href) throws RepositoryException {
        return getArtifact(session.getDocument(href).getMeta());
    }

    /**
     * Returns the artifact type URI of a content class.
     *
     * @throws IllegalArgumentException when the class is not the content class of a type
     */
    public static synchronized String getArtifactTypeURN(Class<?> contentClass) {
        String urn = TYPE_URNS.get(contentClass);
        if (urn == null) {
            throw new IllegalArgumentException(contentClass + " is not the content class of an artifact type");
        }
        return urn;
    }

    /**
     * Returns the value of the content property of the capitalised name ("Foo", "FooGroup",
     * "CategoryBag"), null when absent.
     */
    public static Object getProperty(Artifact artifact, String name) {
        return artifact.getPropertyValue(name);
    }

    /**
     * Makes the legacy content of a repository artifact: its path as href, its category properties
     * (single ones as "Foo", multiple ones in the group "FooGroup") and its category bag. Properties
     * that are not loaded are left out.
     */
    public static Artifact toArtifact(ArtifactBase source) {
        Artifact artifact = newArtifact(source.get_artifactSdmName());
        artifact.setHref(source.get_path());
        for (PropertyDescriptor pd : source.getArtifactDescriptor().enumerateProperties()) {
            String name = pd.getPropertyName();
            if (!source.isPropertyInitialized(name)) {
                continue;
            }
            String capitalised = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            if (pd.getKind() == PropertyDescriptor.Kind.CATEGORY && pd.getPropertyCardinality().isMultiple()) {
                PropertyGroup group = newPropertyGroup(capitalised);
                group.setValue(capitalised, toCategories(source.getMultiProperty(name)));
                artifact.setPropertyValue(capitalised + "Group", group);
            } else if (pd.getKind() == PropertyDescriptor.Kind.CATEGORY && source.getProperty(name) != null) {
                artifact.setPropertyValue(capitalised, toCategory((Category) source.getProperty(name)));
            } else if (pd.getKind() == PropertyDescriptor.Kind.CATEGORY_BAG && source.getCategoryBag() != null) {
                List<CategoryGroup> groups = source.getCategoryBag().getCategoryGroups();
                CategoryPropertyGroupType[] legacyGroups = new CategoryPropertyGroupType[groups.size()];
                for (int i = 0; i < legacyGroups.length; i++) {
                    legacyGroups[i] = new CategoryPropertyGroupType(toCategories(groups.get(i).getCategories()));
                }
                artifact.setPropertyValue("CategoryBag",
                        new CategoryBag(toCategories(source.getCategoryBag().getCategories()), legacyGroups));
            }
        }
        return artifact;
    }

    private static CategoryPropertyType toCategory(Category c) {
        return new CategoryPropertyType(c.getTaxonomyURI(), c.getName(), c.getVal());
    }

    private static CategoryPropertyType[] toCategories(List<?> categories) {
        CategoryPropertyType[] result = new CategoryPropertyType[categories.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toCategory((Category) categories.get(i));
        }
        return result;
    }

    private static synchronized Artifact newArtifact(String sdmName) {
        Class<?> c = ARTIFACT_CLASSES.get(sdmName);
        if (c == null) {
            c = define(Artifact.class, "Generated" + identifier(sdmName) + "Artifact", null);
            ARTIFACT_CLASSES.put(sdmName, c);
            TYPE_URNS.put(c, SdmReflection.ARTIFACT_URI + sdmName);
        }
        return (Artifact) instantiate(c);
    }

    /**
     * Returns a new, empty group of the multiple property of the capitalised name ("Foo"), whose
     * getFoo() returns the value set under "Foo".
     */
    private static synchronized PropertyGroup newPropertyGroup(String capitalisedName) {
        Class<?> c = GROUP_CLASSES.get(capitalisedName);
        if (c == null) {
            c = define(PropertyGroup.class, "Generated" + identifier(capitalisedName) + "Group",
                    "public Object get" + capitalisedName + "() { return getValue(\"" + capitalisedName + "\"); }");
            GROUP_CLASSES.put(capitalisedName, c);
        }
        return (PropertyGroup) instantiate(c);
    }

    private static String identifier(String name) {
        StringBuilder sb = new StringBuilder();
        for (char ch : name.toCharArray()) {
            sb.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
        }
        return Character.toUpperCase(sb.charAt(0)) + sb.substring(1);
    }

    /**
     * Makes a public subclass of the base class in its package, with an optional method.
     */
    private static Class<?> define(Class<?> base, String simpleName, String method) {
        try {
            ClassPool pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(base.getClassLoader()));
            CtClass ct = pool.makeClass(base.getPackage().getName() + "." + simpleName, pool.get(base.getName()));
            ct.addConstructor(CtNewConstructor.defaultConstructor(ct));
            if (method != null) {
                ct.addMethod(CtNewMethod.make(method, ct));
            }
            Class<?> c = ct.toClass(base);
            ct.detach();
            return c;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make the content class " + simpleName, e);
        }
    }

    private static Object instantiate(Class<?> c) {
        try {
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
