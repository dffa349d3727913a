/*
 * Pairs an artifact with an ordered list of user and comment pairs; the list starts empty and
 * grows through addUserComment, and duplicates are kept.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.ArrayList;
import java.util.List;

public class ApprovalComments {
	private ArtifactBase artifact;
	private List<Pair<String, String>> usersAndComments;

	public ApprovalComments(ArtifactBase artifact) {
		this.artifact = artifact;
		this.usersAndComments = new ArrayList<Pair<String, String>>();
	}

	public ArtifactBase getArtifact() {
		return artifact;
	}

	public void setArtifact(ArtifactBase artifact) {
		this.artifact = artifact;
	}

	public List<Pair<String, String>> getUsersAndComments() {
		// Returns the internal list itself, so changes a caller makes to it change this object.
		return usersAndComments;
	}

	public void addUserComment(String user, String comment) {
		this.usersAndComments.add(new Pair<String, String>(user, comment));
	}
}
