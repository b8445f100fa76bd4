/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ManagedObjectSpecificDataDTO {
	private String code;
	private String value;
	private String name;
	private int dataOrder;
	private boolean displayAsPassword;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDataOrder(int dataOrder) {
		this.dataOrder = dataOrder;
	}

	public void setDisplayAsPassword(boolean displayAsPassword) {
		this.displayAsPassword = displayAsPassword;
	}

	public String toString() {
		return dataOrder + ". " + name + " (" + code + ") = " + (displayAsPassword ? "****** (password)" : value);
	}
}
