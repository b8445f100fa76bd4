/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class HypervisorMonitor implements SensorProbingModule {
	public static final Integer VM_UNKNOWN = 0;
	public static final Integer VM_HALTED = 1;
	public static final Integer VM_RUNNING = 2;
	public static final Integer VM_SUSPENDED = 3;

	/* What the last probe collected, handed to the host. */
	private Collection<VirtualHostManagedObjectDTO> virtualHosts;
	private Map<String, Map<StatisticName, Object>> statistics;

	public abstract String getName();

	protected abstract void collectData(Map<String, Object> parameters, Collection<VirtualHostManagedObjectDTO> vms,
			Map<String, Map<StatisticName, Object>> statistics);

	public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
		return null;
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	public Float probe(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample) {
		long start = System.currentTimeMillis();
		Collection<VirtualHostManagedObjectDTO> vms = new ArrayList<VirtualHostManagedObjectDTO>();
		Map<String, Map<StatisticName, Object>> collected = new HashMap<String, Map<StatisticName, Object>>();
		collectData(params, vms, collected);
		virtualHosts = vms;
		statistics = collected;
		return (float) (System.currentTimeMillis() - start);
	}

	public Collection<VirtualHostManagedObjectDTO> getVirtualHosts() {
		return virtualHosts;
	}

	public Map<String, Map<StatisticName, Object>> getStatistics() {
		return statistics;
	}

	public static class StatisticName {
		private HypervisorMonitor monitor;
		private String objectName;
		private String statisticName;

		public StatisticName(HypervisorMonitor monitor, String objectName, String statisticName) {
			this.monitor = monitor;
			this.objectName = objectName;
			this.statisticName = statisticName;
		}

		public String toString() {
			return objectName + " / " + statisticName;
		}
	}
}
