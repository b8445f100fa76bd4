/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.module;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

import java.util.Collection;

public interface IPluginApplication {
	Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject);

	Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject, Object param);

	Object process(String operation, Object param) throws Throwable;
}
