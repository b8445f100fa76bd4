/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum CounterCategoryEnum {
	BASIC_COUNTERS("basicCounters");

	private String token;

	CounterCategoryEnum(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
