/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.module;

public interface CoreReferenceRequired {
	void setCoreReference(ICoreModule coreReference);

	ICoreModule getCoreReference();
}
