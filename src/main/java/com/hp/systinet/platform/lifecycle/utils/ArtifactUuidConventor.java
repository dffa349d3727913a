/*
 * Adapts ArtifactBase to ListUtil's key converter interface by returning each artifact's UUID as
 * its key.
 */
package com.hp.systinet.platform.lifecycle.utils;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.ListUtil;

public class ArtifactUuidConventor implements ListUtil.KeyConvertor<ArtifactBase, Uuid> {
    public Uuid getKey(ArtifactBase object) {
        return object.get_uuid();
    }
}
