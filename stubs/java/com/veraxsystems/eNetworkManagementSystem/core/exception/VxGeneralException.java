/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.exception;

public class VxGeneralException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VxGeneralException(String message) {
		super(message);
	}

	public VxGeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
