/*
 * Mail section built from the default template that applies only to artifacts the lifecycle API
 * reports as governed, checked by the artifact's UUID.
 */
package com.hp.systinet.platform.lifecycle.pushnotification;

import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.pushnotification.impl.mailsection.DefaultTemplateMailSection;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Autowired;

public class LifecycleMailSection extends DefaultTemplateMailSection<ArtifactBase> {

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    public boolean accept(ArtifactBase data) {
        return lifecycleCommonPrivateApi.isArtifactGoverned(data.get_uuid());
    }
}
