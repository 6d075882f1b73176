/*
 * Holds an application identifier, label and description as plain strings, written through setters
 * and read back through the overridden AccountIds getters; each stays null until its setter runs.
 */
package com.calrolix.mpl.pal;

import com.calrolix.core.card.AccountIds;

public class AppDetails implements AccountIds {

	private String aid;
	private String applicationLabel;
	private String description;

	@Override
	public String getAid() {
		return aid;
	}

	/**
	 * Stores the value as given, without any format check.
	 */
	public void setAid(String aid) {
		this.aid = aid;
	}

	@Override
	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
