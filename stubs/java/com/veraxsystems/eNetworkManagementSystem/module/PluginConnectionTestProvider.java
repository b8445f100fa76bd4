/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.module;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.util.Collection;

public interface PluginConnectionTestProvider {
	String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters);
}
