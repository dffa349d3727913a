package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * A stage that may follow a stage, and when the move is allowed.
 */
public class NextStage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When an artifact may move to the next stage.
     */
    public enum StageTransition {
        /** At any time, even when the current stage is not approved. */
        ANYTIME,
        /** Only once the current stage is approved. */
        AFTER_APPROVAL
    }

    private Category category;
    private StageTransition transition;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public StageTransition getTransition() {
        return transition;
    }

    public void setTransition(StageTransition transition) {
        this.transition = transition;
    }

    NextStage copy() {
        NextStage copy = new NextStage();
        copy.category = category == null ? null : new Category(category.getTaxonomyURI(), category.getName(), category.getVal());
        copy.transition = transition;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NextStage && ObjectUtils.equals(category, ((NextStage) o).category)
                && transition == ((NextStage) o).transition;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(category) * 31 + ObjectUtils.hashCode(transition);
    }
}
