/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import java.util.List;

public class ProbingObjectParameterDefinitionDTO {
	public List<ProbingObjectParameterAdditionalPropertyDTO> additionalProperties;
	private String code;
	private String type;
	private String defaultValue;
	private boolean required;
	private String rendererClass;

	public ProbingObjectParameterDefinitionDTO(String code, String type, String defaultValue, boolean required) {
		this.code = code;
		this.type = type;
		this.defaultValue = defaultValue;
		this.required = required;
	}

	public String getCode() {
		return code;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getRendererClass() {
		return rendererClass;
	}

	public void setRendererClass(String rendererClass) {
		this.rendererClass = rendererClass;
	}

	public String toString() {
		return code + " (" + type + (required ? ", required" : "") + ") default: " + defaultValue
				+ (rendererClass != null ? ", renderer " + rendererClass : "");
	}
}
