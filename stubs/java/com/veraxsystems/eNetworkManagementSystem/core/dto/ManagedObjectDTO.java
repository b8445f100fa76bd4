/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ManagedObjectDTO {
	private Long id;

	public ManagedObjectDTO(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
