/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.exception;

public class VxUnexpectedValueException extends VxGeneralException {
	private static final long serialVersionUID = 1L;
	private String value;

	public VxUnexpectedValueException(String message, String value) {
		super(message);
		this.value = value;
	}
}
