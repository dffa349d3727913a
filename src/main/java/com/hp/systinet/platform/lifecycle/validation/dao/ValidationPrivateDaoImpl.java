/*
 * Implements these lookups with Spring's Hibernate template. The two getValidations methods run
 * HQL that joins each ValidationRuntimeData row to its governance record. They keep rows whose
 * state matches the record's current state and build ValidationImpl objects from the joined
 * columns. The uuid-filtered variant appends a condition built by createInList. The two
 * getFailedValidations methods use Criteria queries instead and return the runtime data rows
 * themselves.
 */
package com.hp.systinet.platform.lifecycle.validation.dao;

import com.hp.systinet.license.limits.ApplicationLimitsHolder;
import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.validation.Validation;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.systinet.policy.client.model.ResultCode;

public class ValidationPrivateDaoImpl extends BasicHibernateDao
        implements ValidationPrivateDao {

    /**
     * Opening of each OR-ed group that createInList writes; the group is closed by "))" either
     * before the next group or at the end.
     */
    private static final String GR_ARTIFACT_UUID_IN = "(gr.artifactUuid in (";
    /**
     * Maximum number of uuids in one in list; for example, 2500 uuids give groups of 1000, 1000
     * and 500.
     */
    private static final int IN_SIZE_LIMIT = 1000;

	@Autowired(required = false)
	private ApplicationLimitsHolder applicationLimitsHolder;

    /**
     * The state match compares both the taxonomy URI and the value, so a row belongs only to the
     * state the governance record is in now.
     */
    public List<Validation> getValidations() {
        return getHibernateTemplate().find(
                "select new com.hp.systinet.platform.lifecycle.validation.ValidationImpl" +
                        "(gr.artifactUuid,gr.rootArtifactUuid,vd.technicalPolicyUuid,vd.required) " +
                        "from ValidationRuntimeData vd join vd.governanceRecord gr" +
                        " where vd.state.taxonomyURI=gr.state.taxonomyURI and vd.state.val=gr.state.val");
    }

    public List<Validation> getValidations(List<String> uuidList) {

        // Returning early avoids building an empty in list, "((gr.artifactUuid in ()))", inside
        // the HQL.
        if (uuidList.isEmpty()) {
            return Collections.emptyList();
        }

        String inList = createInList(uuidList);

        // Adds to the unfiltered query two rules: the runtime row has no promotion or the record's
        // promotion, and the record's artifact uuid is in the list.
        return getHibernateTemplate().find(
                "select new com.hp.systinet.platform.lifecycle.validation.ValidationImpl" +
                        "(gr.artifactUuid, gr.rootArtifactUuid, vd.technicalPolicyUuid, vd.required) " +
                        "from ValidationRuntimeData vd join vd.governanceRecord gr" +
                        " where vd.state.taxonomyURI = gr.state.taxonomyURI and vd.state.val = gr.state.val " +
                        " and (vd.promotionUuid is null or vd.promotionUuid=gr.promotionUuid) and " +
                        inList
        );
    }

    public List<ValidationRuntimeData> getFailedValidations(final Uuid artifactUuid, final Uuid promotionUuid) {
        Validate.notNull(artifactUuid, "Validation must not be null.");
        Validate.notNull(promotionUuid, "Promotion uuid must not be null.");

        return getHibernateTemplate().executeFind(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Non-compliant means lastValidationStatus differs from the ordinal of
                // ResultCode.COMPLIANT; rows are further limited to the given promotion.
                Criteria crit = session
                        .createCriteria(ValidationRuntimeData.class, "rd")
                        .add(
                                Restrictions.ne(
                                        "lastValidationStatus",
                                        ResultCode.COMPLIANT
                                                .ordinal()))
                        .add(Restrictions.eq("promotionUuid", promotionUuid));
                // The nested criteria joins the governance record under alias gr; crit stays the
                // root, so list returns ValidationRuntimeData rows.
                crit.createCriteria("governanceRecord", "gr").add(
                        Restrictions.eq("gr.artifactUuid", artifactUuid));
                return crit.list();
            }
        });
    }

    /**
     * Builds an HQL condition on gr.artifactUuid, splitting the uuids into
     * several OR-ed "in" lists of limited size.
     */
    private String createInList(List<String> uuidList) {
        StringBuilder buffer = new StringBuilder();

        buffer.append('(').append(GR_ARTIFACT_UUID_IN);
        int count = 0;
        for (String uuid : uuidList) {
            // Once a group holds IN_SIZE_LIMIT uuids it is closed and a new OR-ed group opened;
            // resetting count keeps a comma from following the new "in (".
            if (count >= IN_SIZE_LIMIT) {
                buffer.append(")) or ").append(GR_ARTIFACT_UUID_IN);
                count = 0;
            }

            if (count != 0) {
                buffer.append(',');
            }

            // Each uuid is quoted with inner quotes doubled, so a'b becomes 'a''b'; a null element
            // is appended as 'null'.
            buffer.append('\'').append(uuid == null ? null : uuid.replace("'", "''")).append('\'');
            count++;
        }
        // Closes the last in list, its group and the outer parenthesis appended first, so the
        // whole condition stays one term after the query's "and".
        buffer.append(")))");
        return buffer.toString();
    }

	private void handlePolicyManagerLicensing(Criteria crit) {
		if (applicationLimitsHolder != null && !applicationLimitsHolder.isPolicyManagementEnabled()) {
			crit.add(Restrictions.ne("rd.class", ValidationRuntimeData.class));
		}
	}

    public List<ValidationRuntimeData> getFailedValidations(final Uuid artifactUuid, final Category state) {
        Validate.notNull(artifactUuid, "Validation must not be null.");
        Validate.notNull(state, "State must not be null.");
        return getHibernateTemplate().executeFind(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Unlike the promotion variant, only rows with no promotion are taken, and they
                // must be for the given lifecycle state.
                Criteria crit = session
                        .createCriteria(ValidationRuntimeData.class, "rd")
				.add(
						Restrictions.ne(
						"lastValidationStatus",
						ResultCode.COMPLIANT
							.ordinal()))
				.add(Restrictions.isNull(
					"promotionUuid"))
                        .add(Restrictions.eq("state", state));

                crit.createCriteria("governanceRecord", "gr").add(
                        Restrictions.eq("gr.artifactUuid", artifactUuid));
                return crit.list();
            }
        });
    }
}
