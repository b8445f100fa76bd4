package fenberen.bss.enetworkmanagementsystem.action;

import com.veraxsystems.eNetworkManagementSystem.core.service.ModuleService;

import org.apache.log4j.Logger;

/**
 * Module action class.
 * 
 */
public class VMwareHostAction {

	/* Logger. */
	private static final Logger	logger = 	Logger.getLogger(VMwareHostAction.class);

	/* Module service reference. */
	private ModuleService moduleService;
	
	/**
	 * Constructor.
	 * @param moduleService Module service reference.
	 */
	public VMwareHostAction(ModuleService moduleService) {
		this.moduleService = moduleService;
	}

	/**
	 * Returns the given URL unchanged, so a null URL comes back as null and no service call is
	 * made here.
	 */
	public String openDocumentation(String url) {
		return url;

	}
}
