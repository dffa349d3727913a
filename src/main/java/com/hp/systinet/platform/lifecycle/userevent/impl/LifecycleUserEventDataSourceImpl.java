/*
 * Supplies the lifecycle-specific columns of a tabular data source over LifecycleUserEvent
 * records, built on the shared user event base class. createExtraColumnStrategies gives the base
 * class six extra columns: event type code, event type name, and four about the root artifact.
 * Each column strategy overrides only the hooks it needs, such as value extraction, filter
 * creation, filter application to criteria, sorting or metadata, and inherits the rest from
 * ColumnStrategyBase. The injected artifact registry and label resolver are read only by the root
 * artifact type id column, when it lists its possible values.
 */
package com.hp.systinet.platform.lifecycle.userevent.impl;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventDataSource;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.SdmUiLabelResolver;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.sc.datasource.ColumnMetadata;
import com.hp.systinet.sc.datasource.ColumnValue;
import com.hp.systinet.sc.datasource.Filter;
import com.hp.systinet.sc.datasource.Order;
import com.hp.systinet.sc.datasource.ResultRow;
import com.hp.systinet.sc.datasource.filter.PropertyFilterDescriptor;
import com.hp.systinet.sc.datasource.filter.StringOperator;
import com.hp.systinet.sc.userevent.datasource.ColumnStrategy;
import com.hp.systinet.sc.userevent.datasource.ColumnStrategyBase;
import com.hp.systinet.sc.userevent.datasource.CriteriaWrapper;
import com.hp.systinet.sc.userevent.datasource.UserEventDataSourceBaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Required;

public class LifecycleUserEventDataSourceImpl extends UserEventDataSourceBaseImpl<LifecycleUserEvent> implements LifecycleUserEventDataSource {
	private ArtifactRegistry artifactRegistry;
	private SdmUiLabelResolver sdmUiLabelResolver;

	/**
	 * Hands the event class and the parameter map to the base class; being private, it can't be
	 * called with new from outside this class.
	 */
	private LifecycleUserEventDataSourceImpl(Map<String, Object> params) {
		super(LifecycleUserEvent.class, params);
	}

	@Required
	public void setArtifactRegistry(ArtifactRegistry artifactRegistry) {
		this.artifactRegistry = artifactRegistry;
	}

	/**
	 * Also checked by Spring as required; the type id column uses it to turn SDM names into
	 * display labels.
	 */
	@Required
	public void setSdmUiLabelResolver(SdmUiLabelResolver sdmUiLabelResolver) {
		this.sdmUiLabelResolver = sdmUiLabelResolver;
	}

	@Override
	protected List<ColumnStrategy<LifecycleUserEvent>> createExtraColumnStrategies() {
		List<ColumnStrategy<LifecycleUserEvent>> strategies = new ArrayList<ColumnStrategy<LifecycleUserEvent>>();

		// The type code column offers one choice per LifecycleUserEventType constant, in enum
		// declaration order, shown by label and matched by code.
		strategies.add(new EventTypeCodeColumnStrategy<LifecycleUserEvent>() {
			protected List<ColumnValue> createPossibleColumnValues() {
				LifecycleUserEventType[] values = LifecycleUserEventType.values();
				List<ColumnValue> result = new ArrayList<ColumnValue>(values.length);

				for (final LifecycleUserEventType value : values) {
					result.add(new ColumnValue(value.getLabel(), value.getCode()));
				}

				return result;
			}
		});

		strategies.add(new EventTypeNameColumnStrategy());

		// The four root artifact columns are appended after the event type columns, in this order.
		strategies.add(new RootArtifactUuidColumnStrategy());
		strategies.add(new RootArtifactNameColumnStrategy());
		strategies.add(new RootArtifactTypeIdColumnStrategy());
		strategies.add(new RootArtifactTypeNameColumnStrategy());

		return strategies;
	}

	@Override
	protected void performExtraComputations(@NotNull List<ResultRow> data) {
	}

	/**
	 * Root artifact uuid column; apart from reading the value off the event, all behavior comes
	 * from ColumnStrategyBase.
	 */
	private static class RootArtifactUuidColumnStrategy extends ColumnStrategyBase<LifecycleUserEvent> {
		public RootArtifactUuidColumnStrategy() {
			super("rootArtifactUuid", "rootArtifactUuid");
		}

		public Object getColumnValue(@NotNull LifecycleUserEvent event) {
			return event.getRootArtifactUuid();
		}
	}

	/**
	 * Root artifact name column: filters by a LIKE match on strings, applied through
	 * applyLikeFilter, and sorts on the underlying property.
	 */
	private static class RootArtifactNameColumnStrategy extends ColumnStrategyBase<LifecycleUserEvent> {
		public RootArtifactNameColumnStrategy() {
			super("rootArtifactName", "rootArtifactName");
		}

		public Filter<?> createFilter(@NotNull PropertyFilterDescriptor filterDescriptor) {
			return createValueFilter(filterDescriptor, String.class, StringOperator.LIKE);
		}

		public ColumnMetadata createColumnMetadata() {
			return createDefaultColumnMetadata();
		}

		public void applyFilter(@NotNull Filter<?> filter, @NotNull CriteriaWrapper criteriaWrapper) {
			applyLikeFilter(filter, criteriaWrapper);
		}

		public void applySorting(@NotNull Order.Direction direction, @NotNull DetachedCriteria criteria) {
			applyPropertyBasedSorting(direction, criteria);
		}

		public Object getColumnValue(@NotNull LifecycleUserEvent event) {
			return event.getRootArtifactName();
		}
	}

	/**
	 * Non-static, unlike the other root artifact columns, because it reads the enclosing
	 * instance's artifactRegistry and sdmUiLabelResolver. It filters on exact string equality.
	 */
	private class RootArtifactTypeIdColumnStrategy extends ColumnStrategyBase<LifecycleUserEvent> {
		public RootArtifactTypeIdColumnStrategy() {
			super("rootArtifactTypeId", "rootArtifactTypeId");
		}

		public Filter<?> createFilter(@NotNull PropertyFilterDescriptor filterDescriptor) {
			return createValueFilter(filterDescriptor, String.class, StringOperator.EQUALS);
		}

		protected List<ColumnValue> createPossibleColumnValues() {
			// Lists the selectable types by skipping abstract descriptors, pairing each remaining
			// type's UI label with its SDM name, and sorting by label. Example: two concrete types
			// and one abstract type give two values.
			List<ArtifactDescriptor> artifactDescriptors = artifactRegistry.enumerateArtifactDescriptors();

			List<ColumnValue> result = new ArrayList<ColumnValue>();

			for (final ArtifactDescriptor desc : artifactDescriptors) {
				if (desc.isAbstract()) {
					continue;
				}

				final String sdmName = desc.getSdmName();
				String label = sdmUiLabelResolver.getArtifactLabel(sdmName).getString();

				result.add(new ColumnValue(label, sdmName));
			}

			sortByLabel(result);

			return result;
		}

		public void applyFilter(@NotNull Filter<?> filter, @NotNull CriteriaWrapper criteriaWrapper) {
			applyEqualsFilter(filter, criteriaWrapper, StringOperator.EQUALS);
		}
	}

	/**
	 * Root artifact type name column: it has default metadata and sorts on its property but
	 * defines no filter of its own here.
	 */
	private static class RootArtifactTypeNameColumnStrategy extends ColumnStrategyBase<LifecycleUserEvent> {
		public RootArtifactTypeNameColumnStrategy() {
			super("rootArtifactTypeName", "rootArtifactTypeName");
		}

		public ColumnMetadata createColumnMetadata() {
			return createDefaultColumnMetadata();
		}

		public void applySorting(@NotNull Order.Direction direction, @NotNull DetachedCriteria criteria) {
			applyPropertyBasedSorting(direction, criteria);
		}

		public Object getColumnValue(@NotNull LifecycleUserEvent event) {
			return event.getRootArtifactTypeName();
		}
	}
}
