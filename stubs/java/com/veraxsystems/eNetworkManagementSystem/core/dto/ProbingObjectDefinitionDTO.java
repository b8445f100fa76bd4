/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

import java.util.Collection;

public class ProbingObjectDefinitionDTO {
	private CredentialType credentialType;
	private String name;
	private String type;
	private Collection<ProbingObjectParameterDefinitionDTO> parameters;

	public void setCredentialType(CredentialType credentialType) {
		this.credentialType = credentialType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Collection<ProbingObjectParameterDefinitionDTO> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<ProbingObjectParameterDefinitionDTO> parameters) {
		this.parameters = parameters;
	}

	public String toString() {
		return name + " (type " + type + ", " + credentialType + ")";
	}
}
