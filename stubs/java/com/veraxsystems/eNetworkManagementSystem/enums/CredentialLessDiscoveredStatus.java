/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum CredentialLessDiscoveredStatus {
	FOUND_BUT_REQUIRES_CONFIGURATION, NOT_FOUND
}
