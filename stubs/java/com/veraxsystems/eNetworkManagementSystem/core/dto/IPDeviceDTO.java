/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class IPDeviceDTO {
	private DeviceDTO nmsDevice;

	public IPDeviceDTO(DeviceDTO nmsDevice) {
		this.nmsDevice = nmsDevice;
	}

	public DeviceDTO getNmsDevice() {
		return nmsDevice;
	}
}
