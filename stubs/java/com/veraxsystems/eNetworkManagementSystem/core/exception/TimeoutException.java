/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.exception;

public class TimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
