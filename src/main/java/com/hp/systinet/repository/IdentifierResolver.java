package com.hp.systinet.repository;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves artifact paths ({@code /<sdmName>/<uuid>}) to uuids.
 */
@Transactional(readOnly = true, propagation = Propagation.REQUIRED)
public class IdentifierResolver {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The uuid of the artifact at the path (compared in normalized form); null when no artifact is there.
     */
    public Uuid getArtifactUuid(String path) {
        return path == null ? null : (Uuid) sessionFactory.getCurrentSession()
                .createQuery("select a._uuid from artifactBase a where a._path = :path")
                .setParameter("path", Path.normalize(path)).uniqueResult();
    }

    /**
     * The uuids of the artifacts at the paths; paths without an artifact are left out. Lookups in the
     * returned map normalize the key, so a path matches in any of its written forms.
     */
    public Map<String, Uuid> getArtifactsUuidsByPathMap(List<String> paths) {
        Map<String, Uuid> result = new HashMap<String, Uuid>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Uuid get(Object key) {
                return super.get(key instanceof String ? Path.normalize((String) key) : key);
            }

            @Override
            public boolean containsKey(Object key) {
                return super.containsKey(key instanceof String ? Path.normalize((String) key) : key);
            }
        };
        for (String path : paths) {
            Uuid uuid = getArtifactUuid(path);
            if (uuid != null) {
                result.put(Path.normalize(path), uuid);
            }
        }
        return result;
    }
}
