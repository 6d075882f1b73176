/*
 * Read-only view that exposes three string identifiers: issuer, account and routing.
 */
package com.calrolix.core.card;

public interface AccountIds {
	String getIssuerId();
	String getAccountId();
	String getRoutingId();
}
