/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class DeviceDTO {
	private String address;

	public DeviceDTO(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
