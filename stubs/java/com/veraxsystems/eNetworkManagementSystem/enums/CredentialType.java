/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum CredentialType {
	NO_CREDENTIAL
}
