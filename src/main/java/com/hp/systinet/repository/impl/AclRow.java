package com.hp.systinet.repository.impl;

/**
 * An ACL entry of an artifact (entity {@code daoAcl}, table {@code ry_acl}); {@code defaultAce} marks an
 * entry that came from the default ACEs of the artifact's domain.
 */
class AclRow {

    Long id;
    Long resourceId;
    String principalCategory;
    String principalName;
    String roleDomainId;
    boolean canRead;
    boolean canWrite;
    boolean defaultAce;
}
