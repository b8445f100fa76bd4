/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum SensorCategoryEnum {
	MODULE_SPECIFIC_SENSORS("moduleSpecificSensors");

	private String token;

	SensorCategoryEnum(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
