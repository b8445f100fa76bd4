/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.discovery;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;

import java.util.Collection;

public interface ICredentialLessDiscover {
	Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host);
}
