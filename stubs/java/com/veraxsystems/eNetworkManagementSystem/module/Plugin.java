/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.module;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Plugin {
	private String pluginName;
	private ICoreModule coreReference;

	/* The plug-in's sensors and counters, kept by name. */
	protected final ModuleManager sensorManager = new ModuleManager();
	protected final ModuleManager counterManager = new ModuleManager();

	public Plugin() {
	}

	public Plugin(String name, String description, String swf, String localeSwf, String icon, String smallIcon, ICoreModule coreReference) {
		this.pluginName = name;
		this.coreReference = coreReference;
	}

	public String getPluginName() {
		return pluginName;
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	public ModuleManager getSensorManager() {
		return sensorManager;
	}

	public ModuleManager getCounterManager() {
		return counterManager;
	}

	public class ModuleManager {
		private final Map<String, Object> modules = new LinkedHashMap<String, Object>();

		/* Keeps the module by name and hands it the plug-in's core reference when it asks for one. */
		public void add(String category, Object module, String name) {
			if (module instanceof CoreReferenceRequired) {
				((CoreReferenceRequired) module).setCoreReference(coreReference);
			}
			modules.put(name, module);
		}

		public Object get(String name) {
			return modules.get(name);
		}

		public Map<String, Object> getModules() {
			return modules;
		}
	}
}
