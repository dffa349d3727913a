package com.hp.systinet.platform.lifecycle.pushnotification;

import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.Date;
import java.util.List;

/**
 * Data of the mail telling that an automatic action changed the owner of artifacts.
 */
public class ChangeOwnerNotificationData {

    /**
     * One artifact whose owner changed, with its previous owner.
     */
    public static class ChangeOwnerOperation {

        private ArtifactBase artifact;
        private String previousOwnerName;

        /** The artifact. */
        public ArtifactBase getArtifact() {
            return artifact;
        }

        /** Sets the artifact. */
        public void setArtifact(ArtifactBase artifact) {
            this.artifact = artifact;
        }

        /** The previous owner (encoded principal). */
        public String getPreviousOwnerName() {
            return previousOwnerName;
        }

        /** Sets the previous owner. */
        public void setPreviousOwnerName(String previousOwnerName) {
            this.previousOwnerName = previousOwnerName;
        }
    }

    private String newOwnerName;
    private List<ChangeOwnerOperation> operations;
    private Date finishedAt;
    private String stageName;
    private String automaticActionEventDescription;

    /** The new owner. */
    public String getNewOwnerName() {
        return newOwnerName;
    }

    /** Sets the new owner. */
    public void setNewOwnerName(String newOwnerName) {
        this.newOwnerName = newOwnerName;
    }

    /** The artifacts whose owner changed. */
    public List<ChangeOwnerOperation> getOperations() {
        return operations;
    }

    /** Sets the artifacts whose owner changed. */
    public void setOperations(List<ChangeOwnerOperation> operations) {
        this.operations = operations;
    }

    /** When the change finished. */
    public Date getFinishedAt() {
        return finishedAt;
    }

    /** Sets when the change finished. */
    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    /** The name of the stage. */
    public String getStageName() {
        return stageName;
    }

    /** Sets the name of the stage. */
    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    /** The localized description of the event that ran the action. */
    public String getAutomaticActionEventDescription() {
        return automaticActionEventDescription;
    }

    /** Sets the description of the event. */
    public void setAutomaticActionEventDescription(String automaticActionEventDescription) {
        this.automaticActionEventDescription = automaticActionEventDescription;
    }
}
