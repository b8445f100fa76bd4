/*
 * Gathers CPU, memory, datastore and power-state statistics for the hosts and virtual machines of
 * a VMware server, and builds one summary DTO per virtual machine. collectData opens a connection
 * while holding a class-wide lock and takes the first Datacenter found. It walks the host folder
 * recursively and merges each host's results into the shared statistics map under fixed check
 * names. It then walks the VM folder, filling four per-VM check maps and appending DTOs to the
 * caller's collection. The current host's name and id are kept in thread-locals that
 * collectHostData sets before the host query methods read them, so that order must hold.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NetIpConfigInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.CounterQuery;
import fenberen.bss.enetworkmanagementsystem.modules.QueryParameters;
import fenberen.bss.enetworkmanagementsystem.modules.QueryPerformer;
import fenberen.bss.enetworkmanagementsystem.modules.VMwareHost;

public class VMwareHostMonitor extends HypervisorMonitor {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger
			.getLogger(VMwareHostMonitor.class);

	/**
	 * Each index lines up with the order of the three CPU query parameters built in
	 * getHostCpuData, so a result column j is labelled with entry j; getVmCpuData uses only entry
	 * 1.
	 */
	private static final String[] CPU_STATISTICS_NAMES = {
			"Core Utilization (average, percent)",
			"Usage (average, percent)", "Utilization (average, percent)" };

	private static final String[] MEMORY_STATISTICS_NAMES = { "Usage (average, percent)" };

	/**
	 * Compared against VirtualMachinePowerState.name() in getVmStatus; positions 0, 1 and 2 map to
	 * halted, running and suspended.
	 */
	private static final String[] VM_POWER_STATES = { "poweredOff",
			"poweredOn", "suspended" };

	private static final String sensorName = "VMware Monitor";

	@Override
	public String getName() {
		return sensorName;
	}

	/**
	 * Set once per host in collectHostData and read when the host CPU and memory statistic names
	 * are built, and as the owner in the disk names; each thread sees only its own values, which
	 * stay set until the next host overwrites them.
	 */
	private ThreadLocal<String> hostname = new ThreadLocal<String>();
	private ThreadLocal<String> hostId = new ThreadLocal<String>();

	private void retrieveHostStatistics(
			Folder folder,
			PerformanceManager pm,
			Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics)
			throws InvalidProperty, RuntimeFault, RemoteException {
		// Any child that is not a Folder is cast to ComputeResource; in this library
		// ClusterComputeResource is a subclass, so clusters take this path as well.
		for (ManagedEntity child : folder.getChildEntity()) {
			// recursively check sub folders
			if (child instanceof Folder) {
				retrieveHostStatistics((Folder) child, pm, statistics);
			} else { // get all hosts in single compute resource
				getComputeResourceHosts((ComputeResource) child, pm, statistics);
			}
		}
	}

	private void getComputeResourceHosts(ComputeResource cr,
			PerformanceManager pm,
			Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics)
			throws InvalidProperty, RuntimeFault, RemoteException {
		HostSystem[] hosts = cr.getHosts();
		for (HostSystem hs : hosts) {
			collectHostData(statistics, pm, hs);
		}
	}

	protected void collectData(
			Map<String, Object> parameters,
			Collection<VirtualHostManagedObjectDTO> vms,
			Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics) {

		ServiceInstance si = null;
		try {
			String address = (String) parameters.get("host");
			String username = (String) parameters.get("user");
			String password = (String) parameters.get("password");
			// The lock is on the class, so only one thread across all instances connects and walks
			// the inventory at a time.
			synchronized (VMwareHostMonitor.class) {
				si = VMwareHost.getConnection(address, username, password);
				Folder rootFolder = si.getRootFolder();
				PerformanceManager pm = si.getPerformanceManager();
				ManagedEntity[] mes = new InventoryNavigator(rootFolder)
						.searchManagedEntities("Datacenter");
				// Only the first Datacenter is read. If the search finds none, indexing throws,
				// and the Throwable handler below rethrows it as a VxGeneralException carrying
				// that exception's message.
				Datacenter dc = (Datacenter) mes[0];
				Folder hostFolder = dc.getHostFolder();
				// Hosts are gathered before VMs. Both calls write into the same statistics map,
				// but under different check names.
				retrieveHostStatistics(hostFolder, pm, statistics);
				retrieveVMsStatistics(vms, statistics, pm, dc);
			}
		} catch (RemoteException e) {
			logger.warn("Error while communicating with VMware server. ");
			logger.warn(e, e);
			throw new VxGeneralException(
					"Connection error. Verify connection to the host, check user name and password.");
		} catch (MalformedURLException e) {
			logger.warn("Unable to login. Malformed URL.");
			logger.warn(e, e);
			throw new VxGeneralException(
					"Connection error. Verify host address.");
		} catch (Throwable t) {
			if (t.getMessage() == null) {
				logger.warn("VMwareHost monitor failed to collect data: unknown error");
				logger.warn(t, t);
				throw new VxGeneralException("unknown error");
			}
			logger.warn("VMwareHost monitor failed to collect data. ");
			logger.warn(t, t);
			throw new VxGeneralException(t.getMessage());
		}
	}

	private void collectHostData(
			Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics,
			PerformanceManager pm, HostSystem hs) {

		// The id comes from the managed object reference value. Both values must be set before the
		// queries below, because those methods read them to build statistic names.
		hostId.set(hs.getMOR().getVal());
		hostname.set(hs.getName());

		// One query object is shared by the CPU and memory lookups; each lookup replaces its
		// parameters through setQueryParams before running.
		CounterQuery counterQuery = new CounterQuery(null, hs);

		Map<HypervisorMonitor.StatisticName, Object> cpuStatistics = getHostCpuData(
				pm, hs, counterQuery);

		Map<HypervisorMonitor.StatisticName, Object> memoryStatistics = getHostMemoryData(
				pm, hs, counterQuery);

		Map<HypervisorMonitor.StatisticName, Object> diskStatistics = new HashMap<StatisticName, Object>();

		// A disk failure is only logged, and the empty map is kept so CPU and memory results are
		// still stored. CPU and memory failures are not caught here and end the whole collection.
		try {
			diskStatistics = getHostDiskData(pm, hs);
		} catch (Throwable e) {
			logger.error("Could not load VMwareHostMonitor disk statistics, ");
			logger.error(e, e);
		}

		// The hosts before this one keep their statistics beside its own.
		if (statistics.containsKey("Host CPU check")) {
			cpuStatistics.putAll(statistics.get("Host CPU check"));
			memoryStatistics.putAll(statistics.get("Host Memory check"));
			diskStatistics.putAll(statistics.get("Host Disk check"));
		}
		// Example: after host A the three maps hold A's entries; for host B, A's entries are
		// copied into B's new maps, which then replace them, so the maps hold A and B.
		statistics.put("Host CPU check", cpuStatistics);
		statistics.put("Host Memory check", memoryStatistics);
		statistics.put("Host Disk check", diskStatistics);
	}

	private Map<HypervisorMonitor.StatisticName, Object> getHostMemoryData(
			PerformanceManager pm, HostSystem hs, CounterQuery counterQuery) {

		Map<HypervisorMonitor.StatisticName, Object> result = new HashMap<HypervisorMonitor.StatisticName, Object>();

		QueryParameters[] queryParams = new QueryParameters[1];
		queryParams[0] = new QueryParameters("Memory", "Usage", "average", "");
		counterQuery.setQueryParams(queryParams);
		QueryPerformer queryPerf = new QueryPerformer(counterQuery);
		String counterValue = queryPerf.getSimpleQueryResult(pm);

		if (counterValue != null) {
			HypervisorMonitor.StatisticName memStatName = new HypervisorMonitor.StatisticName(
					this, hostname.get(), "AVERAGE:host:" + hostId.get() + ":"
							+ MEMORY_STATISTICS_NAMES[0]);
			// vSphere percentage counters are reported in hundredths of a percent, so a raw value
			// of "4523" becomes 45.23. A non-integer string makes parseInt throw.
			Double value = Integer.parseInt(counterValue) / 100D;
			result.put(memStatName, value);
		}
		return result;
	}

	private Map<HypervisorMonitor.StatisticName, Object> getHostCpuData(
			PerformanceManager pm, HostSystem hs, CounterQuery counterQuery) {

		Map<HypervisorMonitor.StatisticName, Object> result = new HashMap<HypervisorMonitor.StatisticName, Object>();

		// Each core is queried as its own instance, "0" to "n-1". This adds up to three statistics
		// per core before the host-wide query below.
		short numCpuCores = (Short) hs
				.getPropertyByPath("summary.hardware.numCpuCores");

		// first check individual cores
		for (int i = 0; i < numCpuCores; i++) {
			String instance = Integer.toString(i);
			QueryParameters[] queryParams = new QueryParameters[3];
			queryParams[0] = new QueryParameters("CPU", "Core Utilization",
					"average", instance);
			queryParams[1] = new QueryParameters("CPU", "Usage", "average",
					instance);
			queryParams[2] = new QueryParameters("CPU", "Utilization",
					"average", instance);
			counterQuery.setQueryParams(queryParams);
			QueryPerformer queryPerf = new QueryPerformer(counterQuery);
			// Only row 0 of the result is read. Column j belongs to queryParams[j], and a null
			// cell means that counter returned nothing.
			String[][] countersValues = queryPerf.getQueryResult(pm, true);

			for (int j = 0; j < queryParams.length; j++) {
				if (countersValues == null || countersValues[0][j] == null)
					continue;
				// Example name for core 0 and the second counter: "AVERAGE:host:" + id + ":CPU 0
				// Usage (average, percent)".
				HypervisorMonitor.StatisticName cpuStatName = new HypervisorMonitor.StatisticName(
						this, hostname.get(), "AVERAGE:host:" + hostId.get()
								+ ":" + "CPU " + instance + " "
								+ CPU_STATISTICS_NAMES[j]);
				Double value = Integer.parseInt(countersValues[0][j]) / 100D;
				result.put(cpuStatName, value);
			}
		}

		// check host
		QueryParameters[] queryParams = new QueryParameters[3];
		// An empty instance string asks for the host-wide aggregate of each counter, so these
		// names have no "CPU n" part.
		queryParams[0] = new QueryParameters("CPU", "Core Utilization",
				"average", "");
		queryParams[1] = new QueryParameters("CPU", "Usage", "average", "");
		queryParams[2] = new QueryParameters("CPU", "Utilization", "average",
				"");
		counterQuery.setQueryParams(queryParams);
		QueryPerformer queryPerf = new QueryPerformer(counterQuery);
		String[][] countersValues = queryPerf.getQueryResult(pm, true);

		if (countersValues != null) {
			for (int i = 0; i < queryParams.length; i++) {
				if (countersValues[0] != null && countersValues[0][i] != null) {
					HypervisorMonitor.StatisticName cpuStatName = new HypervisorMonitor.StatisticName(
							this, hostname.get(), "AVERAGE:host:"
									+ hostId.get() + ":"
									+ CPU_STATISTICS_NAMES[i]);
					Double value = Integer.parseInt(countersValues[0][i]) / 100D;
					result.put(cpuStatName, value);
				}
			}
		}

		return result;
	}

	private Map<HypervisorMonitor.StatisticName, Object> getHostDiskData(
			PerformanceManager pm, HostSystem hs) throws InvalidProperty,
			RuntimeFault, RemoteException {

		Map<HypervisorMonitor.StatisticName, Object> result = new HashMap<HypervisorMonitor.StatisticName, Object>();

		Datastore[] datastores = hs.getDatastores();
		if (datastores != null) {
			for (Datastore ds : datastores) {
				String datastoreName = ds.getName();
				// Free space is read from info and capacity from summary. Example: capacity 500
				// and free 125 give (375 * 100) / 500 = 75.0. The arithmetic is in double, so a
				// zero capacity yields NaN or Infinity instead of throwing.
				long freeSpace = (Long) ds.getPropertyByPath("info.freeSpace");
				long capacity = (Long) ds.getPropertyByPath("summary.capacity");
				Double spaceUsage = ((capacity - freeSpace) * 100D) / capacity;
				HypervisorMonitor.StatisticName datastoreUsageName = new HypervisorMonitor.StatisticName(
						this, hostname.get(), "Datastore " + datastoreName
								+ " usage");
				result.put(datastoreUsageName, spaceUsage);
			}
		}

		return result;
	}

	private void retrieveVMsStatistics(
			Collection<VirtualHostManagedObjectDTO> vms,
			Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics,
			PerformanceManager pm, Datacenter dc) throws InvalidProperty,
			RuntimeFault, RemoteException {

		Folder vmFolder = dc.getVmFolder();
		// The four VM maps are created fresh on every call, replacing earlier contents. If the
		// Datacenter has no VM folder, no VM check keys are added.
		if (vmFolder != null) {
			statistics.put("VM CPU check",
					new HashMap<HypervisorMonitor.StatisticName, Object>());
			statistics.put("VM Memory check",
					new HashMap<HypervisorMonitor.StatisticName, Object>());
			statistics.put("VM Disk check",
					new HashMap<HypervisorMonitor.StatisticName, Object>());
			statistics.put("VM State check",
					new HashMap<HypervisorMonitor.StatisticName, Object>());
			getDatacenterVMs(vmFolder, pm, vms, statistics);
		}
	}

	private void getDatacenterVMs(
			Folder folder,
			PerformanceManager pm,
			Collection<VirtualHostManagedObjectDTO> vms,
			Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics)
			throws RemoteException {

		for (ManagedEntity child : folder.getChildEntity()) {
			// recursively check sub folders
			if (child instanceof Folder) {
				getDatacenterVMs((Folder) child, pm, vms, statistics);
			} else if (child instanceof VirtualMachine) {
				VirtualMachine vm = (VirtualMachine) child;

				// The VM's UUID is the owner used in all of its statistic names and also becomes
				// the DTO identifier.
				String vmUuid = (String) vm
						.getPropertyByPath("summary.config.uuid");

				CounterQuery counterQuery = new CounterQuery(null, vm);

				// Both lookups return a rounded whole percent, or 0 when the counter returned
				// nothing, and these values go into the DTO.
				Integer memUsage = getVmMemoryData(pm, vmUuid, vm,
						counterQuery, statistics.get("VM Memory check"));
				Integer cpuUsage = getVmCpuData(pm, vmUuid, vm, counterQuery,
						statistics.get("VM CPU check"));
				getVmDiskData(pm, vmUuid, vm, statistics.get("VM Disk check"));

				getVmStatus(pm, vmUuid, vm, statistics.get("VM State check"));

				VirtualHostManagedObjectDTO virtualHost = getVirtualHostParameters(
						vm, memUsage, cpuUsage);
				vms.add(virtualHost);
			}
		}
	}

	private void getVmStatus(
			PerformanceManager pm,
			String vmUuid,
			VirtualMachine vm,
			Map<HypervisorMonitor.StatisticName, Object> vmStatusStatistics) {

		// VM_UNKNOWN remains when the power state is null or matches none of the three names.
		Integer state = VM_UNKNOWN;

		VirtualMachinePowerState powerState = (VirtualMachinePowerState) vm
				.getPropertyByPath("runtime.powerState");
		if (powerState != null) {
			if (powerState.name().equals(VM_POWER_STATES[0])) {
				state = VM_HALTED;
			} else if (powerState.name().equals(VM_POWER_STATES[1])) {
				state = VM_RUNNING;
			} else if (powerState.name().equals(VM_POWER_STATES[2])) {
				state = VM_SUSPENDED;
			}
		}

		HypervisorMonitor.StatisticName name = new HypervisorMonitor.StatisticName(
				this, vmUuid, "Status");
		vmStatusStatistics.put(name, state);
	}

	private VirtualHostManagedObjectDTO getVirtualHostParameters(
			VirtualMachine vm, Integer memoryUsage, Integer cpuUsage) {

		VirtualHostManagedObjectDTO result = new VirtualHostManagedObjectDTO();

		result.setName(vm.getName());
		result.setCpuUsage(cpuUsage);
		result.setRamUsage(memoryUsage);
		result.setIdentifier((String) vm
				.getPropertyByPath("summary.config.uuid"));
		result.setDescription((String) vm
				.getPropertyByPath("summary.config.annotation"));
		result.setProcessors((Integer) vm
				.getPropertyByPath("summary.config.numCpu"));
		result.setLocation((String) vm
				.getPropertyByPath("summary.config.vmPathName"));

		Integer memorySizeMB = (Integer) vm
				.getPropertyByPath("summary.config.memorySizeMB");
		// The size in megabytes is copied as a long; a null size leaves RAM null.
		result.setRam(memorySizeMB != null ? memorySizeMB.longValue() : null);

		String ipAddress = (String) vm.getPropertyByPath("guest.ipAddress");
		result.setAddress(ipAddress);

		// disk usage
		Long totalDiskCapacity = 0L;
		// A disk without capacity is skipped. A disk with capacity but no free space adds to the
		// capacity but adds nothing to usage.
		Long totalDiskUsage = 0L;
		GuestDiskInfo[] guestDisks = (GuestDiskInfo[]) vm
				.getPropertyByPath("guest.disk");
		if (guestDisks != null) {
			for (GuestDiskInfo guestDisk : guestDisks) {
				Long capacity = guestDisk.getCapacity();
				if (capacity != null) {
					totalDiskCapacity += capacity;
					Long freeSpace = guestDisk.getFreeSpace();
					if (freeSpace != null) {
						totalDiskUsage += (capacity - freeSpace);
					}
				}
			}
		}

		// The divisions are on whole numbers, so bytes are truncated to GiB before rounding; 1.5
		// GiB becomes 1.
		result.setDisk((long) Math.round(totalDiskCapacity / 1024 / 1024
				/ 1024));
		// Example: 200 capacity and 50 used give 25. With no disks both totals are 0, 0 * 100D / 0
		// is NaN, and Math.round(NaN) returns 0.
		result.setDiskUsage((int) Math.round(totalDiskUsage * 100D
				/ totalDiskCapacity));

		// MAC address of the NIC carrying the guest IP address
		GuestNicInfo[] nics = (GuestNicInfo[]) vm
				.getPropertyByPath("guest.net");
		if (nics != null) {
			for (GuestNicInfo nic : nics) {
				NetIpConfigInfo ipConfig = nic.getIpConfig();
				if (ipConfig != null) {
					NetIpConfigInfoIpAddress[] nicIpAddresses = ipConfig
							.getIpAddress();
					if (nicIpAddresses != null) {
						for (NetIpConfigInfoIpAddress nicIpAddress : nicIpAddresses) {
							// The MAC is taken from any NIC listing the guest's primary IP, and a
							// later match overwrites an earlier one. A null guest IP matches
							// nothing, so no MAC is set.
							if (nicIpAddress.getIpAddress().equals(ipAddress)) {
								result.setMac(nic.getMacAddress());
							}
						}
					}
				}
			}
		}

		result.setSystem((String) vm
				.getPropertyByPath("guest.guestFullName"));
		Calendar bootTime = (Calendar) vm.getPropertyByPath("runtime.bootTime");
		if (bootTime != null) {
			// Date.toString formats the time in the JVM's default time zone.
			result.setStartTime(bootTime.getTime().toString());
		}

		// The overall status is stored as text, or as an empty string when it is absent.
		result.setStatus(vm.getOverallStatus() != null ? vm.getOverallStatus()
				.toString() : "");

		return result;
	}

	private Integer getVmMemoryData(
			PerformanceManager pm,
			String vmUuid,
			VirtualMachine vm,
			CounterQuery counterQuery,
			Map<HypervisorMonitor.StatisticName, Object> vmMemoryStatistics) {
		Integer result = 0;
		QueryParameters[] queryParams = new QueryParameters[1];
		queryParams[0] = new QueryParameters("Memory", "Usage", "average", "");
		counterQuery.setQueryParams(queryParams);
		QueryPerformer queryPerf = new QueryPerformer(counterQuery);
		String counterValue = queryPerf.getSimpleQueryResult(pm);

		if (counterValue != null) {
			HypervisorMonitor.StatisticName memStatName = new HypervisorMonitor.StatisticName(
					this, vmUuid, MEMORY_STATISTICS_NAMES[0]);
			Double value = Integer.parseInt(counterValue) / 100D;
			vmMemoryStatistics.put(memStatName, value);
			// Example: 45.23 rounds to 45 for the DTO, while the map keeps 45.23.
			result = (int) Math.round(value);
		}

		return result;
	}

	private Integer getVmCpuData(
			PerformanceManager pm,
			String vmUuid,
			VirtualMachine vm,
			CounterQuery counterQuery,
			Map<HypervisorMonitor.StatisticName, Object> vmCpuStatistics) {
		Integer result = 0;
		QueryParameters[] queryParams = new QueryParameters[1];
		// Only the aggregate CPU usage counter is queried for a VM, with no per-core instances.
		queryParams[0] = new QueryParameters("CPU", "Usage", "average", "");
		counterQuery.setQueryParams(queryParams);
		QueryPerformer queryPerf = new QueryPerformer(counterQuery);
		String counterValue = queryPerf.getSimpleQueryResult(pm);

		if (counterValue != null) {
			HypervisorMonitor.StatisticName cpuStatName = new HypervisorMonitor.StatisticName(
					this, vmUuid, CPU_STATISTICS_NAMES[1]);
			Double value = Integer.parseInt(counterValue) / 100D;
			vmCpuStatistics.put(cpuStatName, value);
			result = (int) Math.round(value);
		}

		return result;
	}

	private void getVmDiskData(
			PerformanceManager pm,
			String vmUuid,
			VirtualMachine vm,
			Map<HypervisorMonitor.StatisticName, Object> vmDiskStatistics) {

		GuestDiskInfo[] vmGuestDisks = (GuestDiskInfo[]) vm
				.getPropertyByPath("guest.disk");
		if (vmGuestDisks != null) {
			for (int i = 0; i < vmGuestDisks.length; i++) {
				Long capacity = vmGuestDisks[i].getCapacity();
				Long freeSpace = vmGuestDisks[i].getFreeSpace();
				String diskPath = vmGuestDisks[i].getDiskPath();
				// A disk that reports no capacity or free space is left out.
				if (capacity == null || freeSpace == null) {
					continue;
				}
				// Example: capacity 80 and free space 20 give 60 * 100 / 80 = 75.0; the disk path
				// keeps names unique within one VM.
				Double usage = ((capacity - freeSpace) * 100D / capacity);

				HypervisorMonitor.StatisticName name = new HypervisorMonitor.StatisticName(
						this, vmUuid, "Disk " + diskPath + " usage");
				vmDiskStatistics.put(name, usage);
			}
		}
	}
}
