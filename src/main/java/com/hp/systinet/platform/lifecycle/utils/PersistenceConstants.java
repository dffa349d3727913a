package com.hp.systinet.platform.lifecycle.utils;

/**
 * There are constants relevant to persistent model of the artifacts with either hibernate or JDBC.
 */
public class PersistenceConstants {

    /**
     * name of ARTIFACT table.
     */
    public final static String ARTIFACT_TABLE_HIBERNATE = "artifactBase";

    /**
     * <artifactBase_id>
     */
    public final static String ARTIFACT_ID_COLUMN_HIBERNATE = "id";

    /**
     * <artifactBase__owner>
     */
    public final static String ARTIFACT_OWNER_COLUMN_HIBERNATE = "_owner";

    /**
     * <artifactBase__ownerLowerCase>
     */
    public final static String ARTIFACT_OWNER_LOWERCASE_COLUMN_HIBERNATE = "_ownerLowerCase";
}
