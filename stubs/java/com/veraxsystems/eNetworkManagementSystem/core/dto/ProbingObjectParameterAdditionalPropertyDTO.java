/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ProbingObjectParameterAdditionalPropertyDTO {
	private String name;
	private String value;

	public ProbingObjectParameterAdditionalPropertyDTO(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
