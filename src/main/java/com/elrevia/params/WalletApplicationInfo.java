/*
 * Carries a four-field summary of a wallet application, storing the status as its name string
 * rather than as the enum.
 */
package com.elrevia.params;

public class WalletApplicationInfo {
	private String walletAppId;
	private String metadataVersion;
	private String appStatus;
	private int qualifier;

	public WalletApplicationInfo(String walletAppId, String metadataVersion,
			AppStatus appStatus, int qualifier) {
		super();
		this.walletAppId = walletAppId;
		this.metadataVersion = metadataVersion;
		// Requires a non-null appStatus; the stored text is the wire name, e.g.
		// "deployInProgress".
		this.appStatus = appStatus.getName();
		this.qualifier = qualifier;
	}

	public String getWalletAppId() {
		return walletAppId;
	}

	public String getMetadataVersion() {
		return metadataVersion;
	}

	public String getAppStatus() {
		return appStatus;
	}

	public int getQualifier() {
		return qualifier;
	}

}
