/*
 * Connects the monitoring core to vSphere servers through the vim25 API. It logs in over HTTPS,
 * walks the server inventory and flattens what it reads into rows added to a plain Object
 * collection, which is returned to the caller. Every row goes through the saveAttribute overloads,
 * and most arrays are filled by fixed slot positions. Sessions are cached per address in a static
 * map, while each module instance keeps its own registries that map managed object ids to
 * datacenters, compute resources, hosts and virtual machines. A server-level load must run first
 * to fill the datacenter, compute resource and host registries; a later host or datacenter load
 * registers virtual machines, and only after that can calls that name a VM id, or ask for power
 * and guest actions, find their targets. Loads and the connection test run inside one lock on
 * VMwareHostMonitor.class.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import com.veraxsystems.eNetworkManagementSystem.core.discovery.ICredentialLessDiscover;
import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.module.IPluginApplication;
import com.veraxsystems.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.veraxsystems.eNetworkManagementSystem.module.Plugin;
import com.veraxsystems.eNetworkManagementSystem.module.PluginConnectionTestProvider;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.Capability;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.DatastoreCapability;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.DisallowedOperationOnFailoverHost;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HealthSystemRuntime;
import com.vmware.vim25.HostCapability;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostHardwareElementInfo;
import com.vmware.vim25.HostHardwareStatusInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostHyperThreadScheduleInfo;
import com.vmware.vim25.HostIpRouteEntry;
import com.vmware.vim25.HostIpRouteTableInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostListSummaryQuickStats;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnitStorageArrayTypePolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNetCapabilities;
import com.vmware.vim25.HostNetworkConfig;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostService;
import com.vmware.vim25.HostServiceInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostStorageElementInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LicenseManagerEvaluationInfo;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotEnoughLicenses;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.PhysicalNicConfig;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.PhysicalNicSpec;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.ResourcePoolResourceUsage;
import com.vmware.vim25.ResourcePoolRuntimeInfo;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StorageIORMInfo;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineAffinityInfo;
import com.vmware.vim25.VirtualMachineCapability;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigInfoOverheadInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFaultToleranceState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineFlagInfo;
import com.vmware.vim25.VirtualMachineMemoryReservationInfo;
import com.vmware.vim25.VirtualMachineNetworkShaperInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineQuickStats;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfoDasProtectionState;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostMemorySystem;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostServiceSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.SessionManager;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.counter.DatastoreUsageCounter;
import fenberen.bss.enetworkmanagementsystem.modules.counter.VMwareHostCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.VMwareHostMonitor;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.VMwareHostSensor;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.tester.VMwareTester;

/**
 * VMwareHost module class. Module provides:<br>
 *<li>Discovering VMware devices
 *<li>Monitoring VMware devices
 *<li>Configuration of VMware devices
 *
 * @see IPluginApplication
 * @see ICoreModule
 * @see Plugin
 * @see ICredentialLessDiscover
 */
public class VMwareHost extends Plugin implements MoSpecificDataAware, IPluginApplication, CounterTemplateProvider, PluginConnectionTestProvider, ICredentialLessDiscover {

    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(VMwareHost.class);

    /**
     * The key that is used to identify the class that implements the module.
     */
    public static final String MODULE_CLASS = VMwareHost.class.getName();

    /**
     * The key that is used to identify the class name of the module.
     */
    public static final String MODULE_CLASS_NAME = VMwareHost.class.getSimpleName();

    /**
     * The file associated with the module.
     */
    public static final String MODULE_FILE = "vmware-host-module.jar";

    /**
     * The name of the module.
     */
    public static final String MODULE_NAME = "VMware Virtualization";

    /**
     * The description of the module.
     */
    public static final String MODULE_DESCRIPTION = "VMware Virtualization";
    
    /**
     * Used both as the collector page size and as the count passed to readNextEvents, so one
     * server-level load reports at most 100 events.
     */
    private static final int EVENTS_NUMBER_LIMIT = 100;

    /**
     * Session cache shared by every instance of the module and keyed by the address string exactly
     * as configured, so two spellings of one server get separate sessions. It is a plain HashMap,
     * and every caller of getConnection in this class reaches it while holding the lock on
     * VMwareHostMonitor.class.
     */
    private static Map<String, ServiceInstance> serviceInstances = new HashMap<String, ServiceInstance>();

    /**
     * Registry from a virtual machine's managed object id (its MOR value) to its proxy. Host and
     * datacenter loads fill it, and VM loads and executeAction read it. Entries are added or
     * overwritten here but never removed.
     */
    private Map<String, VirtualMachine> virtualMachinesMap = new HashMap<String, VirtualMachine>();

    /**
     * Registry from host id to proxy. Only getComputeResourceHosts fills it, during the structure
     * walk, and the id-based load looks hosts up in it.
     */
    private Map<String, HostSystem> hostsMap = new HashMap<String, HostSystem>();

    /**
     * Registry from compute resource id to proxy. It is filled while getComputeResourcesStructure
     * walks each datacenter's host folder.
     */
    private Map<String, ComputeResource> computeResourcesMap = new HashMap<String, ComputeResource>();

    /**
     * Registry from datacenter id to proxy. It is filled by getServerStructure and checked first
     * when a load names an id.
     */
    private Map<String, Datacenter> datacentersMap = new HashMap<String, Datacenter>();
    
    /** Constant for power on action of the VM*/
    private static final int VM_POWER_ON = 0;
    
    /** Constant for power off action of the VM*/
    private static final int VM_POWER_OFF = 1;
    
    /** Constant for resetting action of the VM*/
    private static final int VM_RESET = 2;
    
    /** Constant for suspension action of the VM*/
    private static final int VM_SUSPEND = 3;
    
    /** Constant for action of putting a VM into stand-by state*/
    private static final int GUEST_STANDBY = 4;
    
    /** Constant for reboot action of the VM*/
    private static final int GUEST_REBOOT = 5;
    
    /** Constant for shutdown action of the VM*/
    private static final int GUEST_SHUTDOWN = 6;

    /**
     * No-argument form: it passes nothing to the superclass but registers the same sensors and
     * counters as the core-bound constructor, so both forms expose the same sensor and counter
     * names.
     */
    public VMwareHost() {
        super();

        initializeSensors();
        initializeCounters();
    }

    /**
     * Constructor. Loads name and description. Initializes module Sensors.
     *
     * @param coreReference
     * reference to module core
     * @param localActionResponseDTO
     * the class of the LocalActionResponseDTO object used by the module.
     */
    public VMwareHost(ICoreModule coreReference, Class localActionResponseDTO, Class deviceDTO) {
        // The superclass receives UI resource names built from the simple class name, for example
        // "VMwareHostPlugin.swf", "VMwareHostPluginLocale.swf", "VMwareHost.png" and
        // "VMwareHost-small.png". Renaming the class changes every one of these file names.
        super(MODULE_NAME, MODULE_DESCRIPTION, MODULE_CLASS_NAME + "Plugin.swf", MODULE_CLASS_NAME + "PluginLocale.swf", MODULE_CLASS_NAME + ".png", MODULE_CLASS_NAME + "-small.png", coreReference);
        // Sensors and counters are registered in each constructor, so each instance holds its own
        // sensor and counter objects in the inherited managers.
        initializeSensors();
        initializeCounters();
    }

    /**
     *
     * @return true if plugin was initialized correctly
     */
    public static boolean pluginInitialize() {
        // Always reports success; no plugin-wide setup is done here.
        return true;
    }

    /**
     *
     * @return true if plugins was finalized correctly
     */
    public static boolean pluginFinalize() {
        // Always reports success; nothing is released here, including the static session cache.
        return true;
    }

    /**
     * Returns key that is used to identify the class that implements the
     * module.
     *
     * @return The key that is used to identify the class that implements the
     *         module.
     */
    public String getDeviceClass() {
        return MODULE_CLASS;
    }

    /**
     * Returns key that is used to identify the class name of the module.
     *
     * @return The key that is used to identify the class name of the module.
     */
    public String getDeviceType() {
        return MODULE_CLASS_NAME;
    }

    /**
     * Returns a file name associated with the module.
     *
     * @return The file associated with the module.
     */
    public String getJarFile() {
        return MODULE_FILE;
    }

    /**
     * Creates a new module instance for the given device.
     *
     * @param ipAddress
     * the ip address of the device to be discovered.
     * @return an instance of a managed device.
     */
    public VMwareHost discoverDevice(String ipAddress) {
        // The new instance is bound to the same core reference and shares the static session
        // cache, but its id registries start empty. It must run a server-level load of its own
        // before id lookups can resolve.
        return new VMwareHost(this.getCoreReference(), null, null);
    }

    /**
     * Initializes module's sensors.
     */
    public void initializeSensors() {
        // Create sensors.
        logger.info("Sensor initialization for: " + getPluginName());
        // Both sensors go into the module-specific category. VMwareHostSensor is keyed by its
        // static name and the monitor by the name read from the instance just created.
        this.sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new VMwareHostSensor(), VMwareHostSensor.getName());
        VMwareHostMonitor sensor = new VMwareHostMonitor();
        this.sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), sensor, sensor.getName());
        logger.info("Sensor initialization for: " + getPluginName() + " done.");
    }

    /**
     * Initializes module's counters.
     */
    public void initializeCounters() {
        // Both counters go into the basic category under their static names. process() later looks
        // up VMwareHostCounter by that same name, so the two must stay aligned.
        this.counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new VMwareHostCounter(), VMwareHostCounter.getName());
        this.counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new DatastoreUsageCounter(), DatastoreUsageCounter.getName());
        logger.info("Counter initialization for: " + getPluginName() + " done.");
    }

    /**
     * Returns a logged-in ServiceInstance for the address and reuses the cached one where
     * possible. There are three outcomes: the cached session is kept, it is replaced by a login as
     * another user, or a fresh login is made and cached. It fails with an exception instead of
     * returning null.
     */
    public static ServiceInstance getConnection(String deviceAddress, String username, String password) throws Exception {
        ServiceInstance result = serviceInstances.get(deviceAddress);
        // A cached instance is used only while it still reports a current session. If the session
        // has expired or never existed, control takes the else branch, which logs in again and
        // overwrites the cache entry for this address.
        if (result != null && result.getSessionManager().getCurrentSession() != null) {
            try {
                SessionManager sessionManager = result.getSessionManager();
                // Only the user name is compared, so a cached session for the same user is reused
                // whatever password is passed now. A different user causes the old session to be
                // logged out and a new login on the same server URL, which replaces the cache
                // entry.
                if (!sessionManager.getCurrentSession().getUserName().equals(username)) {
                    sessionManager.logout();
                    result = new ServiceInstance(result.getServerConnection().getUrl(), username, password, false);
                    serviceInstances.put(deviceAddress, result);
                }
            } catch (Exception e) {
                logger.error("Could not perform operations on server sessions.");
                serviceInstances.remove(deviceAddress);
                result = null;
            }
        } else {
            URL urlAddress = new URL("https://" + deviceAddress + "/sdk");
            result = new ServiceInstance(urlAddress, username, password, false);
            serviceInstances.put(deviceAddress, result);
        }
        // Null is reached only through the catch block above, so a failed session swap shows up to
        // callers as this generic exception.
        if (result == null) {
            throw new Exception("Unable to login.");
        }
        return result;
    }

    /**
     * Lists the inventory entities below the root folder that the navigator returns for the type,
     * then applies the name and type rules below. It can stop at the first match.
     */
    public static List<ManagedEntity> findEntities(String type, String name, boolean returnFirst, ServiceInstance si) throws RemoteException {
        List<ManagedEntity> result = new ArrayList<ManagedEntity>();
        ManagedEntity[] mes;
        Folder rf = si.getRootFolder();
        mes = new InventoryNavigator(rf).searchManagedEntities(type);
        boolean found = false;
        for (ManagedEntity me : mes) {
            // Matching rules for each entity: with both type and name given, both must match; with
            // only a type, the MOR type must equal it, or the generic "ManagedEntity" type accepts
            // every entity; with only a name, the name must match; with neither, every entity is
            // accepted. For example, type "HostSystem" with name "hostA" keeps only the host named
            // hostA.
            if (type != null && name != null && me.getMOR().getType().equals(type) && me.getName().equals(name)) {
                result.add(me);
                found = true;
            } else if (type != null && name == null && (me.getMOR().getType().equals(type) || type.equals("ManagedEntity"))) {
                result.add(me);
                found = true;
            } else if (type == null && name != null && me.getName().equals(name)) {
                result.add(me);
                found = true;
            } else if (type == null && name == null) {
                result.add(me);
                found = true;
            }

            // With returnFirst set, the loop stops at the first match, so the list holds at most
            // one entity. Otherwise every match is kept in navigator order.
            if (returnFirst && found) {
                break;
            }
        }
        // A full listing of the generic type is sorted by MOR type string. Collections.sort is
        // stable, so entities of one type keep their navigator order; for example, Datacenter
        // entries come before Folder entries, which come before HostSystem entries.
        if (!returnFirst && type.equals("ManagedEntity")) {
            Collections.sort(result, new Comparator<ManagedEntity>() {

                public int compare(ManagedEntity o1, ManagedEntity o2) {
                    return o1.getMOR().getType().compareTo(o2.getMOR().getType());
                }
            });

        }

        return result;
    }

    /** The text as an XML attribute value: "a & b" becomes "a &amp; b". */
    public static String escapeXml(String text) {
        // Ampersands are replaced first. Doing it later would re-escape the entities made by the
        // other replacements, turning "<" into "&amp;lt;" instead of "&lt;". A null text throws
        // NullPointerException.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds one 17-slot datastore row. Slots: 0 name, 1 id, 2 free space, 3 max file size, 4 URL,
     * 5 capacity, 6 maintenance mode, 7 uncommitted, 8 accessible, 9 type, 10 to 13 capability
     * flags, 14 and 15 storage I/O control enabled flag and congestion threshold, 16 VM names. A
     * slot stays null when its source object is missing.
     */
    private void getDatastoreParameters(Collection<Object> pluginProperties, Datastore ds, PerformanceManager pm, HostSystem hs) {
        QueryParameters[] queryParams;
        CounterQuery counterQuery;
        QueryPerformer queryPerf;
        String[][] countersValues;

        String[] parameters = new String[17];
        String dsName = ds.getName();
        parameters[0] = dsName;
        String dsId = ds.getMOR().getVal();
        parameters[1] = dsId;
        DatastoreInfo dsi = ds.getInfo();
        String datastoreUrl = null;
        // Free space, max file size and URL come from the info object. When the server returns no
        // info, slots 2 to 4 stay null.
        if (dsi != null) {
            parameters[2] = Long.toString(dsi.getFreeSpace());
            parameters[3] = Long.toString(dsi.getMaxFileSize());
            datastoreUrl = dsi.getUrl();
            parameters[4] = datastoreUrl;
        }
        DatastoreSummary dss = ds.getSummary();
        if (dss != null) {
            parameters[5] = Long.toString(dss.getCapacity());
            parameters[6] = dss.getMaintenanceMode();
            // Uncommitted space is an optional Long, so slot 7 is filled only when the server
            // reports it.
            Long uncommitted = dss.getUncommitted();
            if (uncommitted != null) {
                parameters[7] = uncommitted.toString();
            }
            parameters[8] = Boolean.toString(dss.isAccessible());
            parameters[9] = dss.getType();
        }
        DatastoreCapability dsc = ds.getCapability();
        if (dsc != null) {
            parameters[10] = Boolean.toString(dsc.isDirectoryHierarchySupported());
            parameters[11] = Boolean.toString(dsc.isPerFileThinProvisioningSupported());
            parameters[12] = Boolean.toString(dsc.isRawDiskMappingsSupported());
            // The storage I/O control capability is an optional Boolean. It is converted only when
            // present, so an unreported value leaves slot 13 null instead of turning into "false".
            Boolean storageIORMSupported = dsc.getStorageIORMSupported();
            if (storageIORMSupported != null) {
                parameters[13] = Boolean.toString(storageIORMSupported.booleanValue());
            }
        }
        // Reading the I/O control configuration has its own try block. A failure here is only
        // logged and leaves slots 14 and 15 null, while the rest of the row is still saved.
        try {
            StorageIORMInfo dsIORM = ds.getIormConfiguration();
            if (dsIORM != null) {
                parameters[14] = Boolean.toString(dsIORM.isEnabled());
                parameters[15] = Integer.toString(dsIORM.getCongestionThreshold());
            }
        } catch (Exception e) {
            logger.error("Could not retrieve datastore IORM configuration: " + e.getMessage());
        }
        VirtualMachine[] dsVirtualMachines = ds.getVms();
        String dsVmNames = "";
        // VM names are joined with ';' and the trailing separator is cut, so "a;b;" becomes "a;b".
        // An empty VM array gives an empty string, while a null array leaves slot 16 null.
        if (dsVirtualMachines != null) {
            for (int i = 0; i < dsVirtualMachines.length; i++) {
                dsVmNames += dsVirtualMachines[i].getName() + ";";
            }
            if (!dsVmNames.equals("")) {
                dsVmNames = dsVmNames.substring(0, dsVmNames.length() - 1);
            }
            parameters[16] = dsVmNames;
        }
        // Counters are queried only when a host is passed. getHostParameters passes one; the
        // datacenter and compute resource loads pass null and so produce no datastore counter
        // table.
        if (hs != null) {
            // The counter instance is the last path segment of the datastore URL; for example,
            // "x/y/z" gives "z". A URL that ends in '/' gives an empty instance.
            String instance = datastoreUrl.substring(datastoreUrl.lastIndexOf('/') + 1);
            queryParams = new QueryParameters[5];
            queryParams[0] = new QueryParameters("Datastore", "Storage I/O Control datastore maximum queue depth", "latest", instance);
            queryParams[1] = new QueryParameters("Datastore", "Average read requests per second", "average", instance);
            queryParams[2] = new QueryParameters("Datastore", "Average write requests per second", "average", instance);
            queryParams[3] = new QueryParameters("Datastore", "Read rate", "average", instance);
            queryParams[4] = new QueryParameters("Datastore", "Write rate", "average", instance);
            counterQuery = new CounterQuery(queryParams, hs);
            queryPerf = new QueryPerformer(counterQuery);
            countersValues = queryPerf.getQueryResult(pm, false);
            // The counter table is saved before the datastore row, with type "datastore", subtype
            // "counters" and the instance as its name.
            this.saveAttribute("datastore", "counters", instance, countersValues, pluginProperties);
        }
        // The three-part overload gives this row an empty subtype and the name "datastore".
        this.saveAttribute("managedEntity", "datastore", parameters, pluginProperties);
    }

    /**
     * Saves a row and a counter table for one resource pool, then recurses into its child pools.
     * The output is in pre-order: each pool's rows come before those of every pool below it.
     */
    private void getResourcePoolParameters(Collection<Object> pluginProperties, ResourcePool rp, PerformanceManager pm) throws RemoteException {
        QueryParameters[] queryParams;
        CounterQuery counterQuery;
        QueryPerformer queryPerf;
        String[][] countersValues;

        // Slots: 0 name, 1 id, 2 change version, 3 to 5 CPU expandable reservation, limit and
        // reservation, 6 and 7 share level and share count, 8 to 13 CPU runtime usage, 14 to 19
        // memory runtime usage, 20 VM names, 21 parent pool name.
        String[] parameters = new String[22];
        String resourcePoolName = rp.getName();
        parameters[0] = resourcePoolName;
        String resourcePoolId = rp.getMOR().getVal();
        parameters[1] = resourcePoolId;

        // Eight counters, one for CPU and seven for memory, are queried against the pool itself.
        // The table is saved under the pool's name, not its id, so two pools with the same name
        // produce counter rows with the same key.
        queryParams = new QueryParameters[8];
        queryParams[0] = new QueryParameters("CPU", "Usage in MHz", "average", "");
        queryParams[1] = new QueryParameters("Memory", "Swapped", "average", "");
        queryParams[2] = new QueryParameters("Memory", "Granted", "average", "");
        queryParams[3] = new QueryParameters("Memory", "Shared", "average", "");
        queryParams[4] = new QueryParameters("Memory", "Active", "average", "");
        queryParams[5] = new QueryParameters("Memory", "Zero", "average", "");
        queryParams[6] = new QueryParameters("Memory", "Overhead", "average", "");
        queryParams[7] = new QueryParameters("Memory", "Balloon", "average", "");
        counterQuery = new CounterQuery(queryParams, rp);
        queryPerf = new QueryPerformer(counterQuery);
        countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute("resourcePool", "counters", parameters[0], countersValues, pluginProperties);

        ResourceConfigSpec rpConfig = rp.getConfig();
        if (rpConfig != null) {
            parameters[2] = rpConfig.getChangeVersion();
        }
        ResourceAllocationInfo rpAllocationInfo = rpConfig.getCpuAllocation();
        if (rpAllocationInfo != null) {
            // The expandable reservation, limit and reservation are optional and are converted
            // only when present, so missing values leave their slots null.
            Boolean expandableReservation = rpAllocationInfo.getExpandableReservation();
            if (expandableReservation != null) {
                parameters[3] = expandableReservation.toString();
            }
            Long cpuAllocationLimit = rpAllocationInfo.getLimit();
            if (cpuAllocationLimit != null) {
                parameters[4] = cpuAllocationLimit.toString();
            }
            Long cpuReservation = rpAllocationInfo.getReservation();
            if (cpuReservation != null) {
                parameters[5] = cpuReservation.toString();
            }
        }
        // The share level and count come from the CPU allocation; memory allocation shares are not
        // read for pools.
        SharesInfo rpSharesInfo = rpAllocationInfo.getShares();
        if (rpSharesInfo != null) {
            SharesLevel shareLevel = rpSharesInfo.getLevel();
            if (shareLevel != null) {
                parameters[6] = shareLevel.toString();
            }
            parameters[7] = Integer.toString(rpSharesInfo.getShares());
        }
        ResourcePoolRuntimeInfo rpRuntime = rp.getRuntime();
        if (rpRuntime != null) {
            ResourcePoolResourceUsage rpCpuUsage = rpRuntime.getCpu();
            if (rpCpuUsage != null) {
                // The CPU figures fill slots 8 to 13 in this order: max usage, overall usage,
                // reservation used, reservation used for VMs, unreserved for the pool, unreserved
                // for VMs. The memory block below fills 14 to 19 in the same order.
                parameters[8] = Long.toString(rpCpuUsage.getMaxUsage());
                parameters[9] = Long.toString(rpCpuUsage.getOverallUsage());
                parameters[10] = Long.toString(rpCpuUsage.getReservationUsed());
                parameters[11] = Long.toString(rpCpuUsage.getReservationUsedForVm());
                parameters[12] = Long.toString(rpCpuUsage.getUnreservedForPool());
                parameters[13] = Long.toString(rpCpuUsage.getUnreservedForVm());
            }
            ResourcePoolResourceUsage rpMemoryUsage = rpRuntime.getMemory();
            if (rpMemoryUsage != null) {
                parameters[14] = Long.toString(rpMemoryUsage.getMaxUsage());
                parameters[15] = Long.toString(rpMemoryUsage.getOverallUsage());
                parameters[16] = Long.toString(rpMemoryUsage.getReservationUsed());
                parameters[17] = Long.toString(rpMemoryUsage.getReservationUsedForVm());
                parameters[18] = Long.toString(rpMemoryUsage.getUnreservedForPool());
                parameters[19] = Long.toString(rpMemoryUsage.getUnreservedForVm());
            }
        }
        VirtualMachine[] rpVirtualMachines = rp.getVMs();
        String rpVmNames = "";
        // Same joining as for datastore VM names: separated by ';' with no trailing separator,
        // empty when the array is empty, and null when the array is null.
        if (rpVirtualMachines != null) {
            for (int i = 0; i < rpVirtualMachines.length; i++) {
                rpVmNames += rpVirtualMachines[i].getName() + ";";
            }
            if (!rpVmNames.equals("")) {
                rpVmNames = rpVmNames.substring(0, rpVmNames.length() - 1);
            }
            parameters[20] = rpVmNames;
        }
        // The parent name is recorded only when the parent is itself a resource pool. For a pool
        // whose parent has another type, slot 21 stays null, which marks the top of the pool tree.
        if (rp.getParent() != null && rp.getParent().getMOR().getType().equals("ResourcePool")) {
            parameters[21] = rp.getParent().getName();
        }
        this.saveAttribute("managedEntity", "resourcePool", parameters, pluginProperties);

        // Children are visited only after the parent's row has been saved, and they receive the
        // same collection and performance manager.
        ResourcePool[] rpChildren = rp.getResourcePools();
        if (rpChildren != null) {
            for (ResourcePool rpChild : rpChildren) {
                getResourcePoolParameters(pluginProperties, rpChild, pm);
            }
        }
    }

    /**
     * Produces 46 strings: 41 capability flags in the fixed order below, then 5 limits. Consumers
     * read the result by position, so inserting or reordering one call shifts every later entry.
     */
    private void getHostCapabilities(Collection<Object> pluginProperties, HostCapability hsCapability) {
        List<String> parameters = new ArrayList<String>();
        List<Boolean> capabilities = new ArrayList<Boolean>();

        capabilities.add(hsCapability.getCloneFromSnapshotSupported());
        capabilities.add(hsCapability.getDeltaDiskBackingsSupported());
        capabilities.add(hsCapability.getFirewallIpRulesSupported());
        capabilities.add(hsCapability.getFtSupported());
        capabilities.add(hsCapability.getIpmiSupported());
        capabilities.add(hsCapability.getLoginBySSLThumbprintSupported());
        capabilities.add(hsCapability.getPerVMNetworkTrafficShapingSupported());
        capabilities.add(hsCapability.getRecordReplaySupported());
        capabilities.add(hsCapability.getServicePackageInfoSupported());
        capabilities.add(hsCapability.getSnapshotRelayoutSupported());
        capabilities.add(hsCapability.getStorageIORMSupported());
        capabilities.add(hsCapability.getStorageVMotionSupported());
        capabilities.add(hsCapability.getTpmSupported());
        capabilities.add(hsCapability.getVirtualExecUsageSupported());
        capabilities.add(hsCapability.getVmDirectPathGen2Supported());
        capabilities.add(hsCapability.getVmfsDatastoreMountCapable());
        capabilities.add(hsCapability.getVmotionWithStorageVMotionSupported());
        capabilities.add(hsCapability.getVStorageCapable());

        capabilities.add(hsCapability.isBackgroundSnapshotsSupported());
        capabilities.add(hsCapability.isCpuMemoryResourceConfigurationSupported());
        capabilities.add(hsCapability.isDatastorePrincipalSupported());
        capabilities.add(hsCapability.isHighGuestMemSupported());
        capabilities.add(hsCapability.isIscsiSupported());
        capabilities.add(hsCapability.isLocalSwapDatastoreSupported());
        capabilities.add(hsCapability.isMaintenanceModeSupported());
        capabilities.add(hsCapability.isNfsSupported());
        capabilities.add(hsCapability.isNicTeamingSupported());
        capabilities.add(hsCapability.isPerVmSwapFiles());
        capabilities.add(hsCapability.isPreAssignedPCIUnitNumbersSupported());
        capabilities.add(hsCapability.isRebootSupported());
        capabilities.add(hsCapability.isRecursiveResourcePoolsSupported());
        capabilities.add(hsCapability.isRestrictedSnapshotRelocateSupported());
        capabilities.add(hsCapability.isSanSupported());
        capabilities.add(hsCapability.isScaledScreenshotSupported());
        capabilities.add(hsCapability.isScreenshotSupported());
        capabilities.add(hsCapability.isShutdownSupported());
        capabilities.add(hsCapability.isStandbySupported());
        capabilities.add(hsCapability.isSuspendedRelocateSupported());
        capabilities.add(hsCapability.isUnsharedSwapVMotionSupported());
        capabilities.add(hsCapability.isVlanTaggingSupported());
        capabilities.add(hsCapability.isVmotionSupported());

        // The getX accessors return Boolean objects that may be null. Such entries stay null
        // instead of becoming "false", so an unreported capability can be told apart from an
        // unsupported one.
        for (Boolean capability : capabilities) {
            parameters.add(capability != null ? capability.toString() : null);
        }
        // The five limits follow the flags in this order: max host running VMs, max host supported
        // vCPUs, max running VMs, max supported vCPUs, max supported VMs. Each is null when the
        // server does not report it.
        parameters.add(hsCapability.getMaxHostRunningVms() != null ? hsCapability.getMaxHostRunningVms().toString() : null);
        parameters.add(hsCapability.getMaxHostSupportedVcpus() != null ? hsCapability.getMaxHostSupportedVcpus().toString() : null);
        parameters.add(hsCapability.getMaxRunningVMs() != null ? hsCapability.getMaxRunningVMs().toString() : null);
        parameters.add(hsCapability.getMaxSupportedVcpus() != null ? hsCapability.getMaxSupportedVcpus().toString() : null);
        parameters.add(hsCapability.getMaxSupportedVMs() != null ? hsCapability.getMaxSupportedVMs().toString() : null);

        this.saveAttribute("host", "capabilities", parameters.toArray(new String[parameters.size()]), pluginProperties);
    }

    /**
     * Queries four network counters for one instance and saves them with type
     * statisticInstanceName, subtype "networkCounters" and the instance as the name. With a query
     * passed in, its parameters are overwritten, so after return the caller's query holds these
     * four network counters.
     */
    private void getNetworkCounters(Collection<Object> pluginProperties, ManagedEntity me, PerformanceManager pm, CounterQuery counterQuery, String instance, String statisticInstanceName) {
        QueryParameters[] queryParams;
        QueryPerformer queryPerf;
        String[][] countersValues;

        queryParams = new QueryParameters[4];
        queryParams[0] = new QueryParameters("Network", "Usage", "average", instance);
        queryParams[1] = new QueryParameters("Network", "Data transmit rate", "average", instance);
        queryParams[2] = new QueryParameters("Network", "Packets transmitted", "summation", instance);
        queryParams[3] = new QueryParameters("Network", "Packets received", "summation", instance);
        // The VM path passes null and gets a new query bound to the VM. The host path passes the
        // host's shared query, and then the query keeps the entity it was built for.
        if (counterQuery == null) {
            counterQuery = new CounterQuery(queryParams, me);
        } else {
            counterQuery.setQueryParams(queryParams);
        }
        queryPerf = new QueryPerformer(counterQuery);
        countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute(statisticInstanceName, "networkCounters", instance, countersValues, pluginProperties);
    }

    /**
     * Saves the host's network capability flags, its aggregate network counters, one row per
     * physical and per virtual NIC (each with its own counters), and the IP route table. Every
     * counter query reuses the host's query object and resets its parameters.
     */
    private void getHostNetworkParameters(Collection<Object> pluginProperties, HostSystem hs, PerformanceManager pm, CounterQuery counterQuery, HostNetworkSystem hsNetworkSystem) {
        List<String> capabilities = new ArrayList<String>();
        HostNetCapabilities hsCapabilities = hsNetworkSystem.getCapabilities();
        // The ten capability flags are saved in a fixed order, and only when the capabilities
        // object exists.
        if (hsCapabilities != null) {
            capabilities.add(Boolean.toString(hsCapabilities.isCanSetPhysicalNicLinkSpeed()));
            capabilities.add(Boolean.toString(hsCapabilities.isDhcpOnVnicSupported()));
            capabilities.add(Boolean.toString(hsCapabilities.isDnsConfigSupported()));
            capabilities.add(Boolean.toString(hsCapabilities.isIpRouteConfigSupported()));
            capabilities.add(Boolean.toString(hsCapabilities.isSupportsNetworkHints()));
            capabilities.add(Boolean.toString(hsCapabilities.isSupportsNicTeaming()));
            capabilities.add(Boolean.toString(hsCapabilities.isSupportsVlan()));
            capabilities.add(Boolean.toString(hsCapabilities.isUsesServiceConsoleNic()));
            capabilities.add(Boolean.toString(hsCapabilities.isVnicConfigSupported()));
            capabilities.add(Boolean.toString(hsCapabilities.isVswitchConfigSupported()));
            this.saveAttribute("host", "networkCapabilities", capabilities.toArray(new String[capabilities.size()]), pluginProperties);
        }
        // The empty instance queries host-level network counters before any per-NIC query runs.
        getNetworkCounters(pluginProperties, hs, pm, counterQuery, "", "host");
        HostNetworkConfig hsNetworkConfig = hsNetworkSystem.getNetworkConfig();
        if (hsNetworkConfig != null) {
            PhysicalNicConfig[] physNicConf = hsNetworkConfig.getPnic();
            if (physNicConf != null) {
                // Physical NIC columns: device, IP address, duplex flag, speed in Mb. The IP stays
                // null when the NIC has no spec or no IP configuration.
                String[][] physicalNicsParameters = new String[physNicConf.length][4];
                for (int i = 0; i < physNicConf.length; i++) {
                    physicalNicsParameters[i][0] = physNicConf[i].getDevice();
                    PhysicalNicSpec physNicSpec = physNicConf[i].getSpec();
                    if (physNicSpec != null && physNicSpec.getIp() != null) {
                        physicalNicsParameters[i][1] = physNicSpec.getIp().getIpAddress();
                    }
                    PhysicalNicLinkInfo physNicLink = physNicSpec.getLinkSpeed();
                    if (physNicLink != null) {
                        physicalNicsParameters[i][2] = Boolean.toString(physNicLink.isDuplex());
                        physicalNicsParameters[i][3] = Integer.toString(physNicLink.getSpeedMb());
                    }
                    // Each NIC's counters are saved inside the loop, so all per-NIC counter rows
                    // come before the physicalNics table in the output.
                    getNetworkCounters(pluginProperties, hs, pm, counterQuery, physicalNicsParameters[i][0], "host");
                }
                this.saveAttribute("host", "physicalNics", physicalNicsParameters, pluginProperties);
            }
            HostVirtualNicConfig[] virtNicConf = hsNetworkConfig.getVnic();
            if (virtNicConf != null) {
                // Virtual NIC columns: change operation, device, port group, IP address, MAC, MTU,
                // TSO flag. MTU and TSO are optional and stay null when absent.
                String[][] virtualNicsParameters = new String[virtNicConf.length][7];
                for (int i = 0; i < virtNicConf.length; i++) {
                    virtualNicsParameters[i][0] = virtNicConf[i].getChangeOperation();
                    virtualNicsParameters[i][1] = virtNicConf[i].getDevice();
                    virtualNicsParameters[i][2] = virtNicConf[i].getPortgroup();
                    HostVirtualNicSpec virtNicSpec = virtNicConf[i].getSpec();
                    if (virtNicSpec != null) {
                        if (virtNicSpec.getIp() != null) {
                            virtualNicsParameters[i][3] = virtNicSpec.getIp().getIpAddress();
                        }
                        virtualNicsParameters[i][4] = virtNicSpec.getMac();
                        Integer mtu = virtNicSpec.getMtu();
                        if (mtu != null) {
                            virtualNicsParameters[i][5] = mtu.toString();
                        }
                        Boolean tso = virtNicSpec.getTsoEnabled();
                        if (tso != null) {
                            virtualNicsParameters[i][6] = tso.toString();
                        }
                    }
                    // Counters for a virtual NIC are keyed by its device name, the same key used
                    // for physical NICs, under type "host".
                    getNetworkCounters(pluginProperties, hs, pm, counterQuery, virtualNicsParameters[i][1], "host");
                }
                this.saveAttribute("host", "virtualNics", virtualNicsParameters, pluginProperties);
            }
        }
        HostNetworkInfo hsNetworkInfo = hsNetworkSystem.getNetworkInfo();
        if (hsNetworkInfo != null) {
            HostIpRouteTableInfo hsIpRouteInfo = hsNetworkInfo.getRouteTableInfo();
            if (hsIpRouteInfo != null) {
                HostIpRouteEntry[] ipRouteEntries = hsIpRouteInfo.getIpRoute();
                if (ipRouteEntries != null) {
                    // Route columns: device, gateway, network, and prefix length in decimal; for
                    // example, a prefix of 24 is stored as "24".
                    String[][] ipRouteEntriesInfo = new String[ipRouteEntries.length][4];
                    for (int i = 0; i < ipRouteEntries.length; i++) {
                        ipRouteEntriesInfo[i][0] = ipRouteEntries[i].getDeviceName();
                        ipRouteEntriesInfo[i][1] = ipRouteEntries[i].getGateway();
                        ipRouteEntriesInfo[i][2] = ipRouteEntries[i].getNetwork();
                        ipRouteEntriesInfo[i][3] = Integer.toString(ipRouteEntries[i].getPrefixLength());
                    }
                    this.saveAttribute("host", "ipRouteTable", ipRouteEntriesInfo, pluginProperties);
                }
            }
        }
    }

    /**
     * Reads storage in this order: mounted volumes, then bus adapters, then multipath LUNs,
     * skipping each part whose source is null. Adapter and path counters reuse the host's query
     * object, so callers must pass a non-null query.
     */
    private void getStorageParameters(Collection<Object> pluginProperties, HostStorageSystem hsStorageSystem, HostSystem hs, PerformanceManager pm, CounterQuery counterQuery) {
        HostFileSystemVolumeInfo hsFSVolInfo = hsStorageSystem.getFileSystemVolumeInfo();
        if (hsFSVolInfo != null) {
            getHostVolumesParameters(pluginProperties, hsFSVolInfo);
        }
        HostStorageDeviceInfo hsDevInfo = hsStorageSystem.getStorageDeviceInfo();
        if (hsDevInfo != null) {
            HostHostBusAdapter[] hsBusAdapters = hsDevInfo.getHostBusAdapter();
            if (hsBusAdapters != null) {
                getHostBusAdaptersParameters(pluginProperties, hsBusAdapters, hs, pm, counterQuery);
            }
            HostMultipathInfo multipathInfo = hsDevInfo.getMultipathInfo();
            if (multipathInfo != null) {
                HostMultipathInfoLogicalUnit[] multipathInfoLogicalUnits = multipathInfo.getLun();
                if (multipathInfoLogicalUnits != null) {
                    getHostMultipathParameters(pluginProperties, multipathInfoLogicalUnits, hs, pm, counterQuery);
                }
            }
        }
    }

    /**
     * Volume columns: accessible, mounted, access mode, path, capacity, name, type, vStorage
     * support. The first four stay null without mount info and the next three stay null without
     * volume data.
     */
    private void getHostVolumesParameters(Collection<Object> pluginProperties, HostFileSystemVolumeInfo hsFSVolInfo) {
        HostFileSystemMountInfo[] hsMountedVolumes = hsFSVolInfo.getMountInfo();
        if (hsMountedVolumes != null) {
            String[][] mountedVolParams = new String[hsMountedVolumes.length][8];
            for (int i = 0; i < hsMountedVolumes.length; i++) {
                HostMountInfo hsMountInfo = hsMountedVolumes[i].getMountInfo();
                if (hsMountInfo != null) {
                    Boolean accessible = hsMountInfo.getAccessible();
                    if (accessible != null) {
                        mountedVolParams[i][0] = accessible.toString();
                    }
                    Boolean mounted = hsMountInfo.getMounted();
                    if (mounted != null) {
                        mountedVolParams[i][1] = mounted.toString();
                    }
                    mountedVolParams[i][2] = hsMountInfo.getAccessMode();
                    mountedVolParams[i][3] = hsMountInfo.getPath();
                }
                HostFileSystemVolume hsFSVol = hsMountedVolumes[i].getVolume();
                if (hsFSVol != null) {
                    mountedVolParams[i][4] = Long.toString(hsFSVol.getCapacity());
                    mountedVolParams[i][5] = hsFSVol.getName();
                    mountedVolParams[i][6] = hsFSVol.getType();
                }
                mountedVolParams[i][7] = hsMountedVolumes[i].getVStorageSupport();
            }
            this.saveAttribute("host", "volumes", mountedVolParams, pluginProperties);
        }
    }

    /**
     * Adapter columns: bus, device, driver, key, model, PCI, status. Each adapter also gets five
     * storage adapter counters keyed by its device name, saved inside the loop, so they all come
     * before the busAdapters table.
     */
    private void getHostBusAdaptersParameters(Collection<Object> pluginProperties, HostHostBusAdapter[] hsBusAdapters, HostSystem hs, PerformanceManager pm, CounterQuery counterQuery) {
        QueryParameters[] queryParams;
        QueryPerformer queryPerf;
        String[][] countersValues;
        String[][] busAdaptersParameters = new String[hsBusAdapters.length][7];
        for (int i = 0; i < hsBusAdapters.length; i++) {
            busAdaptersParameters[i][0] = Integer.toString(hsBusAdapters[i].getBus());
            busAdaptersParameters[i][1] = hsBusAdapters[i].getDevice();
            busAdaptersParameters[i][2] = hsBusAdapters[i].getDriver();
            busAdaptersParameters[i][3] = hsBusAdapters[i].getKey();
            busAdaptersParameters[i][4] = hsBusAdapters[i].getModel();
            busAdaptersParameters[i][5] = hsBusAdapters[i].getPci();
            busAdaptersParameters[i][6] = hsBusAdapters[i].getStatus();

            queryParams = new QueryParameters[5];
            queryParams[0] = new QueryParameters("Storage adapter", "Average commands issued per second", "average", busAdaptersParameters[i][1]);
            queryParams[1] = new QueryParameters("Storage adapter", "Average read requests per second", "average", busAdaptersParameters[i][1]);
            queryParams[2] = new QueryParameters("Storage adapter", "Average write requests per second", "average", busAdaptersParameters[i][1]);
            queryParams[3] = new QueryParameters("Storage adapter", "Read rate", "average", busAdaptersParameters[i][1]);
            queryParams[4] = new QueryParameters("Storage adapter", "Write rate", "average", busAdaptersParameters[i][1]);
            // The shared query must be reset here, because it still holds whatever parameters the
            // previous caller set.
            counterQuery.setQueryParams(queryParams);
            queryPerf = new QueryPerformer(counterQuery);
            countersValues = queryPerf.getQueryResult(pm, false);
            this.saveAttribute("storageAdapter", "counters", busAdaptersParameters[i][1], countersValues, pluginProperties);
        }
        this.saveAttribute("host", "busAdapters", busAdaptersParameters, pluginProperties);
    }

    /**
     * Each LUN gives a five-entry row: id, key, LUN, path selection policy, array type policy.
     * Each of its paths gives a seven-entry row: LUN id, adapter, working flag, key, LUN, name,
     * state. For each LUN, every path's counters and path row are saved first, and the LUN row
     * comes last.
     */
    private void getHostMultipathParameters(Collection<Object> pluginProperties, HostMultipathInfoLogicalUnit[] multipathInfoLogicalUnits, HostSystem hs, PerformanceManager pm, CounterQuery counterQuery) {
        QueryParameters[] queryParams;
        QueryPerformer queryPerf;
        String[][] countersValues;
        for (HostMultipathInfoLogicalUnit milu : multipathInfoLogicalUnits) {
            String[] multipathParameters = new String[5];
            multipathParameters[0] = milu.getId();
            multipathParameters[1] = milu.getKey();
            multipathParameters[2] = milu.getLun();
            HostMultipathInfoLogicalUnitPolicy multipathPolicy = milu.getPolicy();
            if (multipathPolicy != null) {
                multipathParameters[3] = multipathPolicy.getPolicy();
            }
            HostMultipathInfoLogicalUnitStorageArrayTypePolicy storagePolicy = milu.getStorageArrayTypePolicy();
            if (storagePolicy != null) {
                multipathParameters[4] = storagePolicy.getPolicy();
            }
            HostMultipathInfoPath[] paths = milu.getPath();
            if (paths != null) {
                for (HostMultipathInfoPath path : paths) {
                    String[] pathParameters = new String[7];
                    // Path rows start with the owning LUN's id. This is what links them to their
                    // LUN, because the LUN row is saved only after its paths.
                    pathParameters[0] = multipathParameters[0];
                    pathParameters[1] = path.getAdapter();
                    Boolean isWorkingPath = path.getIsWorkingPath();
                    if (isWorkingPath != null) {
                        pathParameters[2] = isWorkingPath.toString();
                    }
                    pathParameters[3] = path.getKey();
                    pathParameters[4] = path.getLun();
                    pathParameters[5] = path.getName();
                    pathParameters[6] = path.getState();

                    queryParams = new QueryParameters[2];
                    // Read and write rate counters are keyed by the path name stored in column 5.
                    queryParams[0] = new QueryParameters("Storage path", "Read rate", "average", pathParameters[5]);
                    queryParams[1] = new QueryParameters("Storage path", "Write rate", "average", pathParameters[5]);
                    counterQuery.setQueryParams(queryParams);
                    queryPerf = new QueryPerformer(counterQuery);
                    countersValues = queryPerf.getQueryResult(pm, false);
                    this.saveAttribute("storagePath", "counters", pathParameters[5], countersValues, pluginProperties);

                    this.saveAttribute("host", "path", pathParameters, pluginProperties);
                }
            }
            this.saveAttribute("host", "multipathParameters", multipathParameters, pluginProperties);
        }
    }

    /**
     * Turns the CPU, memory and storage hardware status lists into tables whose columns are name,
     * status label and status summary. Each table is saved only when its list exists, and nothing
     * is saved when there is no health system or hardware status info.
     */
    private void getHostRuntimeStatistics(Collection<Object> pluginProperties, HostRuntimeInfo hsRuntime) {
        HealthSystemRuntime hsHealthSystem = hsRuntime.getHealthSystemRuntime();
        if (hsHealthSystem != null) {
            HostHardwareStatusInfo hsHardwareStatus = hsHealthSystem.getHardwareStatusInfo();
            if (hsHardwareStatus != null) {
                HostHardwareElementInfo[] cpuStatuses = hsHardwareStatus.getCpuStatusInfo();
                if (cpuStatuses != null) {
                    String[][] cpuStatusesValues = new String[cpuStatuses.length][3];
                    for (int i = 0; i < cpuStatuses.length; i++) {
                        cpuStatusesValues[i][0] = cpuStatuses[i].getName();
                        cpuStatusesValues[i][1] = cpuStatuses[i].getStatus().getLabel();
                        cpuStatusesValues[i][2] = cpuStatuses[i].getStatus().getSummary();
                    }
                    this.saveAttribute("host", "cpuStatuses", cpuStatusesValues, pluginProperties);
                }
                HostHardwareElementInfo[] memoryStatuses = hsHardwareStatus.getMemoryStatusInfo();
                if (memoryStatuses != null) {
                    String[][] memStatusesValues = new String[memoryStatuses.length][3];
                    for (int i = 0; i < memoryStatuses.length; i++) {
                        memStatusesValues[i][0] = memoryStatuses[i].getName();
                        memStatusesValues[i][1] = memoryStatuses[i].getStatus().getLabel();
                        memStatusesValues[i][2] = memoryStatuses[i].getStatus().getSummary();
                    }
                    this.saveAttribute("host", "memoryStatuses", memStatusesValues, pluginProperties);
                }
                HostStorageElementInfo[] storageStatusInfo = hsHardwareStatus.getStorageStatusInfo();
                if (storageStatusInfo != null) {
                    String[][] storageStatusesValues = new String[storageStatusInfo.length][3];
                    for (int i = 0; i < storageStatusInfo.length; i++) {
                        storageStatusesValues[i][0] = storageStatusInfo[i].getName();
                        storageStatusesValues[i][1] = storageStatusInfo[i].getStatus().getLabel();
                        storageStatusesValues[i][2] = storageStatusInfo[i].getStatus().getSummary();
                    }
                    this.saveAttribute("host", "storageStatuses", storageStatusesValues, pluginProperties);
                }
            }
        }
    }

    /**
     * Saves a table of license key and name under the name "licences", then the evaluation
     * expiration date when the license manager reports one.
     */
    private void getHostLicenses(Collection<Object> pluginProperties, LicenseManager hsLicenseManager) {
        LicenseManagerLicenseInfo[] hsLicenses = hsLicenseManager.getLicenses();
        if (hsLicenses != null) {
            String[][] licensesParams = new String[hsLicenses.length][2];
            for (int i = 0; i < hsLicenses.length; i++) {
                licensesParams[i][0] = hsLicenses[i].getLicenseKey();
                licensesParams[i][1] = hsLicenses[i].getName();
            }
            this.saveAttribute("host", "licences", licensesParams, pluginProperties);
        }
        LicenseManagerEvaluationInfo evaluation = hsLicenseManager.getEvaluation();
        if (evaluation != null) {
            KeyAnyValue[] evaluationParams = evaluation.getProperties();
            if (evaluationParams != null) {
                for (int i = 0; i < evaluationParams.length; i++) {
                    Object value = evaluationParams[i].getValue();
                    // Only the "expirationDate" evaluation property is kept. Its value is cast to
                    // Calendar and rendered with Date.toString, giving one row for each such
                    // property.
                    if (evaluationParams[i].getKey().equals("expirationDate")) {
                        String expirationDate = ((Calendar) value).getTime().toString();
                        this.saveAttribute("host", "evaluationInfo", expirationDate, pluginProperties);
                    }
                }
            }

        }
    }

    /**
     * Loads a host in this order: aggregate usage counters, memory counters, capabilities,
     * network, services, storage, licenses, per-core and aggregate CPU counters, runtime hardware
     * status, and finally the hostSystem row. The row is filled in as the steps run.
     */
    private void getHostSystemParameters(Collection<Object> pluginProperties, HostSystem hs, PerformanceManager pm) throws RemoteException {
        QueryParameters[] queryParams;
        CounterQuery counterQuery;
        QueryPerformer queryPerf;
        String[][] countersValues;

        // These four usage counters start the shared query object. Every later host-level counter
        // query in this method and its helpers resets that same object.
        queryParams = new QueryParameters[4];
        queryParams[0] = new QueryParameters("CPU", "Usage", "average", "");
        queryParams[1] = new QueryParameters("Memory", "Usage", "average", "");
        queryParams[2] = new QueryParameters("Network", "Usage", "average", "");
        queryParams[3] = new QueryParameters("Disk", "Usage", "average", "");

        counterQuery = new CounterQuery(queryParams, hs);
        queryPerf = new QueryPerformer(counterQuery);
        countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute("performance", "counters", countersValues, pluginProperties);

        // The memory counters run straight after, so the first parameters are already overwritten
        // before any helper uses the query.
        getHostMemoryCountersData(pluginProperties, hs, pm, counterQuery);

        HostCapability hsCapability = hs.getCapability();
        if (hsCapability != null) {
            getHostCapabilities(pluginProperties, hsCapability);
        }

        // Slots: 0 hyper-threading active, 1 BIOS version, 2 to 5 VM memory reservation policy,
        // max, min and reserved, 6 fault tolerance enabled, 7 vMotion enabled, 8 to 16 hardware
        // summary, 17 to 19 quick-stats CPU, memory and uptime, 20 power state.
        String[] parameters = new String[21];

        // Both values are read by property path rather than through typed accessors. The
        // hyper-threading object is checked for null before use.
        HostHyperThreadScheduleInfo hsHyperThreadInfo = (HostHyperThreadScheduleInfo) hs.getPropertyByPath("config.hyperThread");
        if (hsHyperThreadInfo != null) {
            parameters[0] = Boolean.toString(hsHyperThreadInfo.isActive());
        }
        parameters[1] = (String) hs.getPropertyByPath("hardware.biosInfo.biosVersion");

        HostMemorySystem hsMemorySystem = hs.getHostMemorySystem();
        if (hsMemorySystem != null) {
            VirtualMachineMemoryReservationInfo vmReservationInfo = hsMemorySystem.getVirtualMachineReservationInfo();
            if (vmReservationInfo != null) {
                parameters[2] = vmReservationInfo.getAllocationPolicy();
                parameters[3] = Long.toString(vmReservationInfo.getVirtualMachineMax());
                parameters[4] = Long.toString(vmReservationInfo.getVirtualMachineMin());
                parameters[5] = Long.toString(vmReservationInfo.getVirtualMachineReserved());
            }
        }

        HostNetworkSystem hsNetworkSystem = hs.getHostNetworkSystem();
        if (hsNetworkSystem != null) {
            getHostNetworkParameters(pluginProperties, hs, pm, counterQuery, hsNetworkSystem);
        }

        HostServiceSystem hsServiceSystem = hs.getHostServiceSystem();
        if (hsServiceSystem != null) {
            HostServiceInfo hsServiceInfo = hsServiceSystem.getServiceInfo();
            if (hsServiceInfo != null) {
                HostService[] hsServices = hsServiceInfo.getService();
                if (hsServices != null) {
                    // Service columns: key, label, policy, source package name. The package name
                    // stays null when a service has no source package.
                    String[][] hostServices = new String[hsServices.length][4];
                    for (int i = 0; i < hsServices.length; i++) {
                        hostServices[i][0] = hsServices[i].getKey();
                        hostServices[i][1] = hsServices[i].getLabel();
                        hostServices[i][2] = hsServices[i].getPolicy();
                        if (hsServices[i].getSourcePackage() != null) {
                            hostServices[i][3] = hsServices[i].getSourcePackage().getSourcePackageName();
                        }
                    }
                    this.saveAttribute("host", "services", hostServices, pluginProperties);
                }
            }
        }

        HostStorageSystem hsStorageSystem = hs.getHostStorageSystem();
        if (hsStorageSystem != null) {
            getStorageParameters(pluginProperties, hsStorageSystem, hs, pm, counterQuery);
        }

        LicenseManager hsLicenseManager = hs.getLicenseManager();
        if (hsLicenseManager != null) {
            getHostLicenses(pluginProperties, hsLicenseManager);
        }

        HostListSummary hsSummary = hs.getSummary();
        if (hsSummary != null) {
            HostConfigSummary hsConfigSummary = hsSummary.getConfig();
            if (hsConfigSummary != null) {
                Boolean ftEnabled = hsConfigSummary.getFaultToleranceEnabled();
                if (ftEnabled != null) {
                    parameters[6] = ftEnabled.toString();
                }
                parameters[7] = Boolean.toString(hsConfigSummary.isVmotionEnabled());
            }
            HostHardwareSummary hsHardware = hsSummary.getHardware();
            if (hsHardware != null) {
                parameters[8] = hsHardware.getCpuModel();
                parameters[9] = Integer.toString(hsHardware.getCpuMhz());
                parameters[10] = Long.toString(hsHardware.getMemorySize());
                parameters[11] = hsHardware.getModel();
                parameters[12] = Integer.toString(hsHardware.getNumCpuCores());
                parameters[13] = Integer.toString(hsHardware.getNumCpuPkgs());
                parameters[14] = Integer.toString(hsHardware.getNumCpuThreads());
                parameters[15] = Integer.toString(hsHardware.getNumHBAs());
                parameters[16] = Integer.toString(hsHardware.getNumNics());
                // Issues one query per core. With 4 cores, instances "0" to "3" are queried and
                // saved as "CPU 0" to "CPU 3"; a core count of 0 issues no query.
                for (int i = 0; i < hsHardware.getNumCpuCores(); i++) {
                    String instance = Integer.toString(i);
                    queryParams = new QueryParameters[1];
                    queryParams[0] = new QueryParameters("CPU", "Core Utilization", "average", instance);
                    counterQuery.setQueryParams(queryParams);
                    queryPerf = new QueryPerformer(counterQuery);
                    countersValues = queryPerf.getQueryResult(pm, false);
                    this.saveAttribute("cpu", "counters", "CPU " + instance, countersValues, pluginProperties);
                }
            }
            // The aggregate CPU counters follow the per-core ones inside the summary check. A host
            // without a summary therefore gets neither these counters nor a hostSystem row.
            queryParams = new QueryParameters[4];
            queryParams[0] = new QueryParameters("CPU", "Core Utilization", "average", "");
            queryParams[1] = new QueryParameters("CPU", "Idle", "summation", "");
            queryParams[2] = new QueryParameters("CPU", "Used", "summation", "");
            queryParams[3] = new QueryParameters("CPU", "Wait", "summation", "");
            counterQuery.setQueryParams(queryParams);
            queryPerf = new QueryPerformer(counterQuery);
            countersValues = queryPerf.getQueryResult(pm, false);
            this.saveAttribute("cpu", "counters", countersValues, pluginProperties);

            HostListSummaryQuickStats hsQuickStats = hsSummary.getQuickStats();
            if (hsQuickStats != null) {
                Integer overallCpuUsage = hsQuickStats.getOverallCpuUsage();
                if (overallCpuUsage != null) {
                    parameters[17] = overallCpuUsage.toString();
                }
                Integer overallMemUsage = hsQuickStats.getOverallMemoryUsage();
                if (overallMemUsage != null) {
                    parameters[18] = overallMemUsage.toString();
                }
                Integer uptime = hsQuickStats.getUptime();
                if (uptime != null) {
                    parameters[19] = uptime.toString();
                }
            }
            HostRuntimeInfo hsRuntime = hsSummary.getRuntime();
            if (hsRuntime != null) {
                HostSystemPowerState hsPowerState = hsRuntime.getPowerState();
                if (hsPowerState != null) {
                    parameters[20] = hsPowerState.toString();
                }
                getHostRuntimeStatistics(pluginProperties, hsRuntime);
            }
            // The hostSystem row is saved last, after every table its helpers produced, and only
            // when the summary exists.
            this.saveAttribute("managedEntity", "hostSystem", parameters, pluginProperties);
        }
    }

    /**
     * Produces 32 strings: 10 optional flags, then 22 further flags, in the fixed order below and
     * read by position. Null flags stay null instead of becoming "false".
     */
    private void getVirtualMachineCapabilities(Collection<Object> pluginProperties, VirtualMachineCapability vmCapability) {
        List<String> parameters = new ArrayList<String>();
        List<Boolean> capabilities = new ArrayList<Boolean>();
        capabilities.add(vmCapability.getBootRetryOptionsSupported());
        capabilities.add(vmCapability.getChangeTrackingSupported());
        capabilities.add(vmCapability.getGuestAutoLockSupported());
        capabilities.add(vmCapability.getHostBasedReplicationSupported());
        capabilities.add(vmCapability.getMemoryReservationLockSupported());
        capabilities.add(vmCapability.getMultipleCoresPerSocketSupported());
        capabilities.add(vmCapability.getRecordReplaySupported());
        capabilities.add(vmCapability.getSettingDisplayTopologySupported());
        capabilities.add(vmCapability.getVmNpivWwnDisableSupported());
        capabilities.add(vmCapability.getVmNpivWwnUpdateSupported());

        capabilities.add(vmCapability.isBootOptionsSupported());
        capabilities.add(vmCapability.isConsolePreferencesSupported());
        capabilities.add(vmCapability.isCpuFeatureMaskSupported());
        capabilities.add(vmCapability.isDisableSnapshotsSupported());
        capabilities.add(vmCapability.isDiskSharesSupported());
        capabilities.add(vmCapability.isLockSnapshotsSupported());
        capabilities.add(vmCapability.isMemorySnapshotsSupported());
        capabilities.add(vmCapability.isMultipleSnapshotsSupported());
        capabilities.add(vmCapability.isNpivWwnOnNonRdmVmSupported());
        capabilities.add(vmCapability.isPoweredOffSnapshotsSupported());
        capabilities.add(vmCapability.isQuiescedSnapshotsSupported());
        capabilities.add(vmCapability.isRevertToSnapshotSupported());
        capabilities.add(vmCapability.isS1AcpiManagementSupported());
        capabilities.add(vmCapability.isSettingScreenResolutionSupported());
        capabilities.add(vmCapability.isSettingVideoRamSizeSupported());
        capabilities.add(vmCapability.isSnapshotConfigSupported());
        capabilities.add(vmCapability.isSnapshotOperationsSupported());
        capabilities.add(vmCapability.isSwapPlacementSupported());
        capabilities.add(vmCapability.isToolsAutoUpdateSupported());
        capabilities.add(vmCapability.isToolsSyncTimeSupported());
        capabilities.add(vmCapability.isVirtualMmuUsageSupported());
        capabilities.add(vmCapability.isVmNpivWwnSupported());

        for (Boolean capability : capabilities) {
            parameters.add(capability != null ? capability.toString() : null);
        }
        this.saveAttribute("virtualMachine", "capabilities", parameters.toArray(new String[parameters.size()]), pluginProperties);
    }

    /**
     * One nine-slot row per device: allow guest control, connected, start connected, connection
     * status, controller key, label, summary, key, unit number. Rows carry no VM id; they belong
     * to the VM whose load produced them.
     */
    private void getVirtualDeviceParameters(Collection<Object> pluginProperties, VirtualDevice vmDevice) {
        String[] vmDeviceParameters = new String[9];
        VirtualDeviceConnectInfo connectable = vmDevice.getConnectable();
        if (connectable != null) {
            vmDeviceParameters[0] = Boolean.toString(connectable.isAllowGuestControl());
            vmDeviceParameters[1] = Boolean.toString(connectable.isConnected());
            vmDeviceParameters[2] = Boolean.toString(connectable.isStartConnected());
            vmDeviceParameters[3] = connectable.getStatus();
        }
        Integer controllerKey = vmDevice.getControllerKey();
        if (controllerKey != null) {
            vmDeviceParameters[4] = controllerKey.toString();
        }
        Description deviceInfo = vmDevice.getDeviceInfo();
        if (deviceInfo != null) {
            vmDeviceParameters[5] = deviceInfo.getLabel();
            vmDeviceParameters[6] = deviceInfo.getSummary();
        }
        vmDeviceParameters[7] = Integer.toString(vmDevice.getKey());
        Integer unitNumber = vmDevice.getUnitNumber();
        if (unitNumber != null) {
            vmDeviceParameters[8] = unitNumber.toString();
        }
        this.saveAttribute("virtualMachine", "device", vmDeviceParameters, pluginProperties);
    }

    /**
     * Twelve slots: VM id, app heartbeat, guest family, full name, guest id, operations ready,
     * guest state, interactive operations ready, tools running status, tools version, tools
     * version status, IP address. Disk rows are saved before the guest row.
     */
    private void getGuestParameters(Collection<Object> pluginProperties, GuestInfo vmGuest, String vmId) {
        String[] parameters = new String[12];
        parameters[0] = vmId;
        parameters[1] = vmGuest.getAppHeartbeatStatus();
        GuestDiskInfo[] vmGuestDisks = vmGuest.getDisk();
        if (vmGuestDisks != null) {
            for (int i = 0; i < vmGuestDisks.length; i++) {
                // Disk rows hold capacity, path and free space, with no VM id. Capacity and free
                // space stay null when the guest does not report them.
                String[] diskParameters = new String[3];
                Long capacity = vmGuestDisks[i].getCapacity();
                if (capacity != null) {
                    diskParameters[0] = capacity.toString();
                }
                diskParameters[1] = vmGuestDisks[i].getDiskPath();
                Long freeSpace = vmGuestDisks[i].getFreeSpace();
                if (freeSpace != null) {
                    diskParameters[2] = freeSpace.toString();
                }
                this.saveAttribute("virtualMachine", "guestDisk", diskParameters, pluginProperties);
            }
        }
        parameters[2] = vmGuest.getGuestFamily();
        parameters[3] = vmGuest.getGuestFullName();
        parameters[4] = vmGuest.getGuestId();
        Boolean operationsReady = vmGuest.getGuestOperationsReady();
        if (operationsReady != null) {
            parameters[5] = operationsReady.toString();
        }
        parameters[6] = vmGuest.getGuestState();
        Boolean interactiveOperationsReady = vmGuest.getInteractiveGuestOperationsReady();
        if (interactiveOperationsReady != null) {
            parameters[7] = interactiveOperationsReady.toString();
        }
        parameters[8] = vmGuest.getToolsRunningStatus();
        parameters[9] = vmGuest.getToolsVersion();
        parameters[10] = vmGuest.getToolsVersionStatus();
        parameters[11] = vmGuest.getIpAddress();
        this.saveAttribute("virtualMachine", "guest", parameters, pluginProperties);
    }

    private void getVirtualMachineRuntimeStatistics(Collection<Object> pluginProperties, VirtualMachineRuntimeInfo vmRuntime, String vmId) {
        // Thirteen slots: VM id, boot time, clean power-off, connection state, consolidation
        // needed, HA protection, max CPU, max memory, console connections, fault tolerance state,
        // pending question text, suspend interval, suspend time.
        String[] parameters = new String[13];
        parameters[0] = vmId;
        Calendar vmBootTime = vmRuntime.getBootTime();
        if (vmBootTime != null) {
            parameters[1] = vmBootTime.getTime().toString();
        }
        Boolean cleanPowerOff = vmRuntime.getCleanPowerOff();
        if (cleanPowerOff != null) {
            parameters[2] = cleanPowerOff.toString();
        }
        VirtualMachineConnectionState vmConnectionState = vmRuntime.getConnectionState();
        if (vmConnectionState != null) {
            parameters[3] = vmConnectionState.toString();
        }
        Boolean consolidationNeeded = vmRuntime.getConsolidationNeeded();
        if (consolidationNeeded != null) {
            parameters[4] = consolidationNeeded.toString();
        }
        VirtualMachineRuntimeInfoDasProtectionState vmDasProtection = vmRuntime.getDasVmProtection();
        if (vmDasProtection != null) {
            parameters[5] = Boolean.toString(vmDasProtection.isDasProtected());
        }
        Integer maxCpuUsage = vmRuntime.getMaxCpuUsage();
        if (maxCpuUsage != null) {
            parameters[6] = maxCpuUsage.toString();
        }
        Integer maxMemUsage = vmRuntime.getMaxMemoryUsage();
        if (maxMemUsage != null) {
            parameters[7] = maxMemUsage.toString();
        }
        parameters[8] = Integer.toString(vmRuntime.getNumMksConnections());
        VirtualMachineFaultToleranceState faultToleranceState = vmRuntime.getFaultToleranceState();
        if (faultToleranceState != null) {
            parameters[9] = faultToleranceState.toString();
        }
        VirtualMachineQuestionInfo vmQuestionInfo = vmRuntime.getQuestion();
        if (vmQuestionInfo != null) {
            parameters[10] = vmQuestionInfo.getText();
        }
        Long suspendInterval = vmRuntime.getSuspendInterval();
        if (suspendInterval != null) {
            parameters[11] = suspendInterval.toString();
        }
        Calendar vmSuspendTime = vmRuntime.getSuspendTime();
        if (vmSuspendTime != null && vmSuspendTime.getTime() != null) {
            parameters[12] = vmSuspendTime.getTime().toString();
        }
        this.saveAttribute("virtualMachine", "runtimeStatistics", parameters, pluginProperties);
    }

    private void getVirtualMachineCpuParameters(Collection<Object> pluginProperties, VirtualMachineConfigInfo vmConfig, VirtualMachine vm, PerformanceManager pm) {
        QueryParameters[] queryParams;
        CounterQuery counterQuery;
        QueryPerformer queryPerf;
        String[][] countersValues;
        String vmId = vm.getMOR().getVal();
        // Eight slots: VM id, CPU affinity, expandable reservation, limit, overhead limit,
        // reservation, share level, share count. Four CPU counters follow on a new query bound to
        // the VM, saved as cpu/counters, the same keys the host load uses.
        String[] parameters = new String[8];
        parameters[0] = vmId;
        VirtualMachineAffinityInfo vmAffinity = vmConfig.getCpuAffinity();
        if (vmAffinity != null) {
            // Affinity processor numbers are joined with a trailing ';' that is not cut, so the
            // set {0, 2} becomes "0;2;". An empty set gives an empty string.
            String processors = "";
            int[] affinitySet = vmAffinity.getAffinitySet();
            if (affinitySet != null) {
                for (int index : affinitySet) {
                    processors += Integer.toString(index) + ";";
                }
                parameters[1] = processors;
            }
        }
        ResourceAllocationInfo vmCpuAllocation = vmConfig.getCpuAllocation();
        if (vmCpuAllocation != null) {
            Boolean expandableReservation = vmCpuAllocation.getExpandableReservation();
            if (expandableReservation != null) {
                parameters[2] = expandableReservation.toString();
            }
            Long limit = vmCpuAllocation.getLimit();
            if (limit != null) {
                parameters[3] = limit.toString();
            }
            Long overheadLimit = vmCpuAllocation.getOverheadLimit();
            if (overheadLimit != null) {
                parameters[4] = overheadLimit.toString();
            }
            Long reservation = vmCpuAllocation.getReservation();
            if (reservation != null) {
                parameters[5] = reservation.toString();
            }
        }
        // Shares are read only when an allocation exists; the level and the count fill slots 6 and
        // 7.
        SharesInfo vmSharesInfo = vmCpuAllocation != null ? vmCpuAllocation.getShares() : null;
        if (vmSharesInfo != null) {
            SharesLevel sharesLvl = vmSharesInfo.getLevel();
            if (sharesLvl != null) {
                parameters[6] = sharesLvl.toString();
            }
            parameters[7] = Integer.toString(vmSharesInfo.getShares());
        }
        this.saveAttribute("virtualMachine", "cpuParameters", parameters, pluginProperties);

        queryParams = new QueryParameters[4];
        queryParams[0] = new QueryParameters("CPU", "Idle", "summation", "");
        queryParams[1] = new QueryParameters("CPU", "Used", "summation", "");
        queryParams[2] = new QueryParameters("CPU", "Wait", "summation", "");
        queryParams[3] = new QueryParameters("CPU", "Usage", "average", "");
        counterQuery = new CounterQuery(queryParams, vm);
        queryPerf = new QueryPerformer(counterQuery);
        countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute("cpu", "counters", countersValues, pluginProperties);
    }

    private void getVirtualMachineMemoryParameters(Collection<Object> pluginProperties, VirtualMachineConfigInfo vmConfig, VirtualMachine vm, PerformanceManager pm) {
        QueryParameters[] queryParams;
        CounterQuery counterQuery;
        QueryPerformer queryPerf;
        String[][] countersValues;
        String vmId = vm.getMOR().getVal();
        // Same slot layout as the CPU parameters, taken from memory affinity and memory
        // allocation. Nine memory counters follow on a new query bound to the VM and are saved as
        // memory/counters.
        String[] parameters = new String[8];
        parameters[0] = vmId;
        VirtualMachineAffinityInfo vmMemoryAffinity = vmConfig.getMemoryAffinity();
        if (vmMemoryAffinity != null) {
            int[] memAffinitySet = vmMemoryAffinity.getAffinitySet();
            if (memAffinitySet != null) {
                String affinity = "";
                // Memory affinity is joined the same way as CPU affinity, with a trailing ';', so
                // {1} becomes "1;".
                for (int index : memAffinitySet) {
                    affinity += index + ";";
                }
                parameters[1] = affinity;
            }
        }
        ResourceAllocationInfo vmMemoryAllocation = vmConfig.getMemoryAllocation();
        if (vmMemoryAllocation != null) {
            Boolean expandableReservation = vmMemoryAllocation.getExpandableReservation();
            if (expandableReservation != null) {
                parameters[2] = expandableReservation.toString();
            }
            Long limit = vmMemoryAllocation.getLimit();
            if (limit != null) {
                parameters[3] = limit.toString();
            }
            Long overheadLimit = vmMemoryAllocation.getOverheadLimit();
            if (overheadLimit != null) {
                parameters[4] = overheadLimit.toString();
            }
            Long reservation = vmMemoryAllocation.getReservation();
            if (reservation != null) {
                parameters[5] = reservation.toString();
            }
            SharesInfo shares = vmMemoryAllocation.getShares();
            if (shares != null) {
                SharesLevel sharesLvl = shares.getLevel();
                if (sharesLvl != null) {
                    parameters[6] = sharesLvl.toString();
                }
                parameters[7] = Integer.toString(shares.getShares());
            }
        }
        this.saveAttribute("virtualMachine", "memoryParameters", parameters, pluginProperties);

        queryParams = new QueryParameters[9];
        queryParams[0] = new QueryParameters("Memory", "Overhead", "average", "");
        queryParams[1] = new QueryParameters("Memory", "Active", "average", "");
        queryParams[2] = new QueryParameters("Memory", "Active write", "average", "");
        queryParams[3] = new QueryParameters("Memory", "Consumed", "average", "");
        queryParams[4] = new QueryParameters("Memory", "Swap out", "average", "");
        queryParams[5] = new QueryParameters("Memory", "Swap in", "average", "");
        queryParams[6] = new QueryParameters("Memory", "Decompression rate", "average", "");
        queryParams[7] = new QueryParameters("Memory", "Compression rate", "average", "");
        queryParams[8] = new QueryParameters("Memory", "Usage", "average", "");
        counterQuery = new CounterQuery(queryParams, vm);
        queryPerf = new QueryPerformer(counterQuery);
        countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute("memory", "counters", countersValues, pluginProperties);
    }

    private void getVirtualMachineFlags(Collection<Object> pluginProperties, VirtualMachineFlagInfo vmFlags, String vmId) {
        // Thirteen slots: VM id, acceleration disabled, logging, hyper-threading sharing, monitor
        // type, record/replay, debug info, virtual exec usage, virtual MMU usage, snapshots
        // disabled, snapshots locked, snapshot power-off behaviour, TOE. Optional Booleans stay
        // null when absent.
        String[] parameters = new String[13];
        parameters[0] = vmId;
        Boolean disableAcceleration = vmFlags.getDisableAcceleration();
        if (disableAcceleration != null) {
            parameters[1] = disableAcceleration.toString();
        }
        Boolean enableLogging = vmFlags.getEnableLogging();
        if (enableLogging != null) {
            parameters[2] = enableLogging.toString();
        }
        parameters[3] = vmFlags.getHtSharing();
        parameters[4] = vmFlags.getMonitorType();
        Boolean recordReplayEnabled = vmFlags.getRecordReplayEnabled();
        if (recordReplayEnabled != null) {
            parameters[5] = recordReplayEnabled.toString();
        }
        Boolean runWithDebugInfo = vmFlags.getRunWithDebugInfo();
        if (runWithDebugInfo != null) {
            parameters[6] = runWithDebugInfo.toString();
        }
        parameters[7] = vmFlags.getVirtualExecUsage();
        parameters[8] = vmFlags.getVirtualMmuUsage();
        Boolean snapshotDisabled = vmFlags.getSnapshotDisabled();
        if (snapshotDisabled != null) {
            parameters[9] = snapshotDisabled.toString();
        }
        Boolean snapshotLocked = vmFlags.getSnapshotLocked();
        if (snapshotLocked != null) {
            parameters[10] = snapshotLocked.toString();
        }
        parameters[11] = vmFlags.getSnapshotPowerOffBehavior();
        Boolean useToe = vmFlags.getUseToe();
        if (useToe != null) {
            parameters[12] = useToe.toString();
        }
        this.saveAttribute("virtualMachine", "flags", parameters, pluginProperties);
    }

    /**
     * Loads one VM fully. Rows come out in this order: disk counters, network counters,
     * capabilities, CPU parameters and counters, flags, devices, memory parameters and counters,
     * guest disks and guest, runtime statistics, and finally the virtualMachine row.
     */
    private void getVirtualMachineParameters(Collection<Object> pluginProperties, PerformanceManager pm, VirtualMachine vm) {
        QueryParameters[] queryParams;
        QueryPerformer queryPerf;
        String[][] countersValues;
        queryParams = new QueryParameters[1];
        queryParams[0] = new QueryParameters("Disk", "Usage", "average", "");
        // Every query in this method is bound to the VM; no host query object is shared here.
        CounterQuery counterQuery = new CounterQuery(queryParams, vm);
        queryPerf = new QueryPerformer(counterQuery);
        countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute("performance", "counters", countersValues, pluginProperties);

        // Passing null makes getNetworkCounters build its own query bound to the VM, saved under
        // type "virtualMachine" with an empty instance.
        getNetworkCounters(pluginProperties, vm, pm, null, "", "virtualMachine");
        // Slots: 0 name, 1 id, 2 to 12 configuration, 13 to 16 log, snapshot and suspend
        // directories and VM path, 17 and 18 fault tolerance UUIDs and role, 19 to 21 memory MB,
        // cores per socket and vCPUs, 22 and 23 initial reservations, 24 to 27 network shaper, 28
        // resource config modified, 29 and 30 NIC and disk counts, 31 and 32 guest and private
        // memory.
        String[] parameters = new String[33];
        parameters[0] = vm.getName();
        parameters[1] = vm.getMOR().getVal();

        VirtualMachineCapability vmCapability = vm.getCapability();
        if (vmCapability != null) {
            getVirtualMachineCapabilities(pluginProperties, vmCapability);
        }
        VirtualMachineConfigInfo vmConfig = vm.getConfig();
        if (vmConfig != null) {
            Boolean cpuHotAddEnabled = vmConfig.getCpuHotAddEnabled();
            if (cpuHotAddEnabled != null) {
                parameters[2] = cpuHotAddEnabled.toString();
            }
            Boolean cpuHotRemoveEnabled = vmConfig.getCpuHotRemoveEnabled();
            if (cpuHotRemoveEnabled != null) {
                parameters[3] = cpuHotRemoveEnabled.toString();
            }
            parameters[4] = vmConfig.getFirmware();
            Long hotPlugMemIncrementSize = vmConfig.getHotPlugMemoryIncrementSize();
            if (hotPlugMemIncrementSize != null) {
                parameters[5] = hotPlugMemIncrementSize.toString();
            }
            Long hotPlugMemLimit = vmConfig.getHotPlugMemoryLimit();
            if (hotPlugMemLimit != null) {
                parameters[6] = hotPlugMemLimit.toString();
            }
            Integer maxMksConnections = vmConfig.getMaxMksConnections();
            if (maxMksConnections != null) {
                parameters[7] = maxMksConnections.toString();
            }
            Boolean memHotAddEnabled = vmConfig.getMemoryHotAddEnabled();
            if (memHotAddEnabled != null) {
                parameters[8] = memHotAddEnabled.toString();
            }
            Boolean memReservationLockedToMax = vmConfig.getMemoryReservationLockedToMax();
            if (memReservationLockedToMax != null) {
                parameters[9] = memReservationLockedToMax.toString();
            }
            Calendar vmModified = vmConfig.getModified();
            if (vmModified != null) {
                parameters[10] = vmModified.getTime().toString();
            }
            parameters[11] = vmConfig.getSwapPlacement();
            parameters[12] = vmConfig.getVersion();
            // CPU parameters can be configured
            getVirtualMachineCpuParameters(pluginProperties, vmConfig, vm, pm);
            VirtualMachineFileInfo vmFiles = vmConfig.getFiles();
            if (vmFiles != null) {
                parameters[13] = vmFiles.getLogDirectory();
                parameters[14] = vmFiles.getSnapshotDirectory();
                parameters[15] = vmFiles.getSuspendDirectory();
                parameters[16] = vmFiles.getVmPathName();
            }
            VirtualMachineFlagInfo vmFlags = vmConfig.getFlags();
            if (vmFlags != null) {
                // The flags, guest and runtime rows take the VM id from slot 1, which is set
                // above, so consumers can link them to this VM.
                getVirtualMachineFlags(pluginProperties, vmFlags, parameters[1]);
            }
            FaultToleranceConfigInfo vmFaultTolerance = vmConfig.getFtInfo();
            if (vmFaultTolerance != null) {
                // Fault tolerance instance UUIDs are joined with a trailing ';'. Once fault
                // tolerance info exists, slot 17 is at least an empty string, and the role is
                // stored as a decimal integer.
                String uids = "";
                String[] instanceUids = vmFaultTolerance.getInstanceUuids();
                if (instanceUids != null) {
                    for (String uid : instanceUids) {
                        uids += uid + ";";
                    }
                }
                parameters[17] = uids;
                parameters[18] = Integer.toString(vmFaultTolerance.getRole());
            }
            VirtualHardware vmHardware = vmConfig.getHardware();
            if (vmHardware != null) {
                VirtualDevice[] vmDevices = vmHardware.getDevice();
                if (vmDevices != null) {
                    // Each device gets its own row, in the order the server lists them.
                    for (int i = 0; i < vmDevices.length; i++) {
                        getVirtualDeviceParameters(pluginProperties, vmDevices[i]);
                    }
                }
                parameters[19] = Integer.toString(vmHardware.getMemoryMB());
                Integer numCoresPerSocket = vmHardware.getNumCoresPerSocket();
                if (numCoresPerSocket != null) {
                    parameters[20] = numCoresPerSocket.toString();
                }
                parameters[21] = Integer.toString(vmHardware.getNumCPU());
            }
            VirtualMachineConfigInfoOverheadInfo vmInitOverhead = vmConfig.getInitialOverhead();
            if (vmInitOverhead != null) {
                Long initialMemReservation = vmInitOverhead.getInitialMemoryReservation();
                if (initialMemReservation != null) {
                    parameters[22] = initialMemReservation.toString();
                }
                Long initialSwapReservation = vmInitOverhead.getInitialSwapReservation();
                if (initialSwapReservation != null) {
                    parameters[23] = initialSwapReservation.toString();
                }
            }

            // Memory parameters can be configured
            getVirtualMachineMemoryParameters(pluginProperties, vmConfig, vm, pm);
            VirtualMachineNetworkShaperInfo vmNetworkShaper = vmConfig.getNetworkShaper();
            if (vmNetworkShaper != null) {
                Long averageBps = vmNetworkShaper.getAverageBps();
                if (averageBps != null) {
                    parameters[24] = averageBps.toString();
                }
                Long burstSize = vmNetworkShaper.getBurstSize();
                if (burstSize != null) {
                    parameters[25] = burstSize.toString();
                }
                Boolean enabled = vmNetworkShaper.getEnabled();
                if (enabled != null) {
                    parameters[26] = enabled.toString();
                }
                Long peakBps = vmNetworkShaper.getPeakBps();
                if (peakBps != null) {
                    parameters[27] = peakBps.toString();
                }
            }
        }
        GuestInfo vmGuest = vm.getGuest();
        if (vmGuest != null) {
            getGuestParameters(pluginProperties, vmGuest, parameters[1]);
        }
        ResourceConfigSpec vmResourceConfig = vm.getResourceConfig();
        if (vmResourceConfig != null) {
            Calendar vmResourceConfigLastModified = vmResourceConfig.getLastModified();
            if (vmResourceConfigLastModified != null) {
                parameters[28] = vmResourceConfigLastModified.getTime().toString();
            }
        }
        VirtualMachineRuntimeInfo vmRuntime = vm.getRuntime();
        if (vmRuntime != null) {
            getVirtualMachineRuntimeStatistics(pluginProperties, vmRuntime, parameters[1]);
        }
        VirtualMachineSummary summary = vm.getSummary();
        if (summary != null) {
            VirtualMachineConfigSummary config = summary.getConfig();
            if (config != null) {
                Integer numEthernetCards = config.getNumEthernetCards();
                if (numEthernetCards != null) {
                    parameters[29] = numEthernetCards.toString();
                }
                Integer numVirtualDisks = config.getNumVirtualDisks();
                if (numVirtualDisks != null) {
                    parameters[30] = numVirtualDisks.toString();
                }
            }
            VirtualMachineQuickStats quickStats = summary.getQuickStats();
            if (quickStats != null) {
                Integer guestMemoryUsage = quickStats.getGuestMemoryUsage();
                if (guestMemoryUsage != null) {
                    parameters[31] = guestMemoryUsage.toString();
                }
                Integer privateMemory = quickStats.getPrivateMemory();
                if (privateMemory != null) {
                    parameters[32] = privateMemory.toString();
                }
            }
        }
        this.saveAttribute("managedEntity", "virtualMachine", parameters, pluginProperties);
    }

    private void getVirtualMachineBasicParameters(Collection<Object> pluginProperties, VirtualMachine vm) {
        // Seven slots: name, id, modified time, guest full name, overall status, uptime seconds,
        // power state. Host and datacenter loads save this lighter row, then register the VM so
        // that a full load or an action can find it later.
        String[] parameters = new String[7];
        parameters[0] = vm.getName();
        String vmId = vm.getMOR().getVal();
        parameters[1] = vmId;

        VirtualMachineConfigInfo vmConfig = vm.getConfig();
        if (vmConfig != null) {
            Calendar vmModified = vmConfig.getModified();
            if (vmModified != null) {
                parameters[2] = vmModified.getTime().toString();
            }
        }
        GuestInfo vmGuest = vm.getGuest();
        if (vmGuest != null) {
            parameters[3] = vmGuest.getGuestFullName();
        }
        VirtualMachineSummary summary = vm.getSummary();
        if (summary != null) {
            ManagedEntityStatus mes = summary.getOverallStatus();
            if (mes != null) {
                parameters[4] = mes.toString();
            }
            VirtualMachineQuickStats quickStats = summary.getQuickStats();
            if (quickStats != null) {
                Integer uptime = quickStats.getUptimeSeconds();
                if (uptime != null) {
                    parameters[5] = uptime.toString();
                }
            }
        }
        VirtualMachineRuntimeInfo vmRuntime = vm.getRuntime();
        if (vmRuntime != null) {
            VirtualMachinePowerState powerState = vmRuntime.getPowerState();
            // name() gives the enum constant's identifier rather than any display label.
            parameters[6] = powerState.name();
        }
        this.saveAttribute("managedEntity", "virtualMachineBasic", parameters, pluginProperties);
    }

    void getAboutInfo(ServiceInstance si, Collection<Object> pluginProperties) {

        // Saves three server capability flags and twelve about-info fields as "general" rows with
        // an empty subtype, the field label as the name, and the value as a string. A missing
        // capability or about object saves nothing for that group.
        Capability serverCapabilities = si.getCapability();
        if (serverCapabilities != null) {
            boolean provisioning = serverCapabilities.isProvisioningSupported();
            boolean userShellAccess = serverCapabilities.isUserShellAccessSupported();
            boolean multiHost = serverCapabilities.isMultiHostSupported();

            this.saveAttribute("general", "isProvisioningSupported", Boolean.toString(provisioning), pluginProperties);
            this.saveAttribute("general", "isUserShellAccessSupported", Boolean.toString(userShellAccess), pluginProperties);
            this.saveAttribute("general", "isMultihostSupported", Boolean.toString(multiHost), pluginProperties);
        }
        AboutInfo info = si.getAboutInfo();
        if (info != null) {
            this.saveAttribute("general", "apiType", info.getApiType(), pluginProperties);
            this.saveAttribute("general", "apiVersion", info.getApiVersion(), pluginProperties);
            this.saveAttribute("general", "build", info.getBuild(), pluginProperties);
            this.saveAttribute("general", "fullName", info.getFullName(), pluginProperties);
            this.saveAttribute("general", "licenseProductName", info.getLicenseProductName(), pluginProperties);
            this.saveAttribute("general", "licenseProductVersion", info.getLicenseProductVersion(), pluginProperties);
            this.saveAttribute("general", "localeBuild", info.getLocaleBuild(), pluginProperties);
            this.saveAttribute("general", "localeVersion", info.getLocaleVersion(), pluginProperties);
            this.saveAttribute("general", "osType", info.getOsType(), pluginProperties);
            this.saveAttribute("general", "productLineId", info.getProductLineId(), pluginProperties);
            this.saveAttribute("general", "vendor", info.getVendor(), pluginProperties);
            this.saveAttribute("general", "version", info.getVersion(), pluginProperties);
        }
    }

    private void getServerEvents(ServiceInstance si, Collection<Object> pluginProperties) throws RemoteException {
        EventManager evtMgr = si.getEventManager();
        // With an empty filter spec, the collector has no filter criteria.
        EventFilterSpec eventFilter = new EventFilterSpec();

        EventHistoryCollector ehc = evtMgr.createCollectorForEvents(eventFilter);
        ehc.setCollectorPageSize(EVENTS_NUMBER_LIMIT);

        Event[] events = ehc.readNextEvents(EVENTS_NUMBER_LIMIT);
        // The collector is destroyed right after the single read, before the rows are built, since
        // the events are already held in the returned array.
        ehc.destroyCollector();
        for (Event event : events) {
            String[] parameters = new String[4];
            Calendar creationTime = event.getCreatedTime();
            if (creationTime != null) {
                parameters[0] = creationTime.getTime().toString();
            }
            parameters[1] = event.getFullFormattedMessage();
            parameters[2] = event.getUserName();
            HostEventArgument host = event.getHost();
            if (host != null) {
                parameters[3] = host.getName();
            }
            // Each event row holds creation time, full message, user name and host name; the host
            // name is null for events that have no host.
            this.saveAttribute("eventsHistory", "event", parameters, pluginProperties);
        }
    }

    private void getHostMemoryCountersData(Collection<Object> pluginProperties, HostSystem hs, PerformanceManager pm, CounterQuery counterQuery) {
        // Thirteen host memory counters reset the shared host query and are saved as
        // memory/counters, the same keys a VM memory load uses.
        QueryParameters[] queryParams = new QueryParameters[13];
        queryParams[0] = new QueryParameters("Memory", "Usage", "average", "");
        queryParams[1] = new QueryParameters("Memory", "Overhead", "average", "");
        queryParams[2] = new QueryParameters("Memory", "Active", "average", "");
        queryParams[3] = new QueryParameters("Memory", "Active write", "average", "");
        queryParams[4] = new QueryParameters("Memory", "Consumed", "average", "");
        queryParams[5] = new QueryParameters("Memory", "Heap free", "average", "");
        queryParams[6] = new QueryParameters("Memory", "Heap", "average", "");
        queryParams[7] = new QueryParameters("Memory", "Swap out", "average", "");
        queryParams[8] = new QueryParameters("Memory", "Swap in", "average", "");
        queryParams[9] = new QueryParameters("Memory", "Swap used", "average", "");
        queryParams[10] = new QueryParameters("Memory", "Decompression rate", "average", "");
        queryParams[11] = new QueryParameters("Memory", "Compression rate", "average", "");
        queryParams[12] = new QueryParameters("Memory", "Used by VMkernel", "average", "");
        counterQuery.setQueryParams(queryParams);
        QueryPerformer queryPerf = new QueryPerformer(counterQuery);
        String[][] countersValues = queryPerf.getQueryResult(pm, false);
        this.saveAttribute("memory", "counters", countersValues, pluginProperties);
    }

    private void getHostParameters(ServiceInstance si, HostSystem hs, Collection<Object> pluginProperties) throws Exception {
        // Runs the host system load, then saves a basic row for each VM on the host and registers
        // it, then the host's datastores with counters bound to this host.
        PerformanceManager pm = si.getPerformanceManager();

        getHostSystemParameters(pluginProperties, hs, pm);

        VirtualMachine[] vms = hs.getVms();
        if (vms != null) {
            for (VirtualMachine vm : vms) {
                getVirtualMachineBasicParameters(pluginProperties, vm);
                // Registration uses the MOR value, the same key that executeAction and the
                // id-based VM load use to look VMs up.
                virtualMachinesMap.put(vm.getMOR().getVal(), vm);
            }
        }
        Datastore[] datastores = hs.getDatastores();
        for (Datastore ds : datastores) {
            getDatastoreParameters(pluginProperties, ds, pm, hs);
        }
    }

    private void getDatacenterParameters(Datacenter dc, PerformanceManager pm, Collection<Object> pluginProperties) throws RemoteException {
        // Datastores here get no counters, because null is passed for the host. VMs are found by
        // walking the VM folder recursively, and the datacenter's networks follow.
        Datastore[] datastores = dc.getDatastores();
        if (datastores != null) {
            for (Datastore ds : datastores) {
                getDatastoreParameters(pluginProperties, ds, null, null);
            }
        }
        Folder vms = dc.getVmFolder();
        if (vms != null) {
            getDatacenterVMs(vms, pm, pluginProperties);
        }
        Network[] networks = dc.getNetworks();
        if (networks != null) {
            for (Network net : networks) {
                getNetworkParameters(net, pluginProperties);
            }
        }
    }

    private void getNetworkParameters(Network net, Collection<Object> pluginProperties) {
        // One three-entry row per network: name, accessible flag, IP pool name. A network without
        // a summary saves nothing.
        NetworkSummary netSummary = net.getSummary();
        if (netSummary != null) {
            String[] parameters = new String[3];
            parameters[0] = netSummary.getName();
            parameters[1] = Boolean.toString(netSummary.isAccessible());
            parameters[2] = netSummary.getIpPoolName();
            this.saveAttribute("managedEntity", "networks", parameters, pluginProperties);
        }
    }

    private void getComputeResourceParameters(ComputeResource cr, PerformanceManager pm, Collection<Object> pluginProperties) throws RemoteException {
        // Saves datastores (without counters) and networks, then a nine-entry summary row: id,
        // effective CPU, effective memory, cores, threads, effective hosts, hosts, total CPU,
        // total memory. The root resource pool tree comes last.
        Datastore[] datastores = cr.getDatastores();
        if (datastores != null) {
            for (Datastore ds : datastores) {
                getDatastoreParameters(pluginProperties, ds, null, null);
            }
        }
        Network[] networks = cr.getNetworks();
        if (networks != null) {
            for (Network net : networks) {
                getNetworkParameters(net, pluginProperties);
            }
        }
        ComputeResourceSummary crSummary = cr.getSummary();
        if (crSummary != null) {
            String[] parameters = new String[9];
            String crId = cr.getMOR().getVal();
            parameters[0] = crId;
            parameters[1] = Integer.toString(crSummary.getEffectiveCpu());
            parameters[2] = Long.toString(crSummary.getEffectiveMemory());
            parameters[3] = Short.toString(crSummary.getNumCpuCores());
            parameters[4] = Short.toString(crSummary.getNumCpuThreads());
            parameters[5] = Integer.toString(crSummary.getNumEffectiveHosts());
            parameters[6] = Integer.toString(crSummary.getNumHosts());
            parameters[7] = Integer.toString(crSummary.getTotalCpu());
            parameters[8] = Long.toString(crSummary.getTotalMemory());
            this.saveAttribute("managedEntity", "computeResource", parameters, pluginProperties);
        }
        getResourcePoolParameters(pluginProperties, cr.getResourcePool(), pm);
    }

    private void getComputeResourceHosts(ComputeResource cr, Collection<Object> pluginProperties) throws RemoteException {
        // Each host gives a structure row with subtype "host", the host id as name and the compute
        // resource id as value, and is registered by its id.
        HostSystem[] hosts = cr.getHosts();
        for (HostSystem hs : hosts) {
            this.saveAttribute("structure", "host", hs.getMOR().getVal(), cr.getMOR().getVal(), pluginProperties);
            hostsMap.put(hs.getMOR().getVal(), hs);
        }
    }

    private void getComputeResourcesStructure(Folder folder, Collection<Object> pluginProperties) throws RemoteException {
        // Recurses through nested folders. Any child that is not a folder is treated as a compute
        // resource, and its row maps its id to its parent's id, which may be a folder rather than
        // the datacenter.
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof Folder) {
                getComputeResourcesStructure((Folder) child, pluginProperties);
            } else {
                this.saveAttribute("structure", "computeResource", child.getMOR().getVal(), child.getParent().getMOR().getVal(), pluginProperties);
                computeResourcesMap.put(child.getMOR().getVal(), (ComputeResource) child);
                getComputeResourceHosts((ComputeResource) child, pluginProperties);
            }
        }
    }

    private void getDatacenterVMs(Folder folder, PerformanceManager pm, Collection<Object> pluginProperties) throws RemoteException {
        // Recurses through nested folders; VMs get a basic row and are registered, and children of
        // any other type are skipped.
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof Folder) {
                getDatacenterVMs((Folder) child, pm, pluginProperties);
            } else if (child instanceof VirtualMachine) {
                getVirtualMachineBasicParameters(pluginProperties, (VirtualMachine) child);
                virtualMachinesMap.put(child.getMOR().getVal(), (VirtualMachine) child);
            }
        }
    }

    private void getServerStructure(ServiceInstance serviceInstance, Collection<Object> pluginProperties) throws RemoteException {
        // For each datacenter, saves a datacenter row, a hostFolder row mapping the folder id to
        // the datacenter id, then the compute resources and hosts below it. This fills the
        // datacenter, compute resource and host registries but not the VM registry.
        ManagedEntity[] mes;
        Folder rf = serviceInstance.getRootFolder();
        mes = new InventoryNavigator(rf).searchManagedEntities("Datacenter");
        // Data center
        for (ManagedEntity me : mes) {
            Datacenter dc = (Datacenter) me;
            this.saveAttribute("structure", "datacenter", dc.getMOR().getVal(), pluginProperties);
            Folder hostFolder = dc.getHostFolder();
            datacentersMap.put(dc.getMOR().getVal(), dc);
            this.saveAttribute("structure", "hostFolder", hostFolder.getMOR().getVal(), dc.getMOR().getVal(), pluginProperties);
            getComputeResourcesStructure(hostFolder, pluginProperties);
        }
    }
    
    private void executeAction(int actionType, String[] vmIds, Collection<Object> pluginProperties){
        // Looks each id up in the VM registry and silently skips unknown ones, so an id from a VM
        // not yet loaded gets no row. Each known VM gets exactly one actionExecution row, and a
        // failure on one VM does not stop the rest.
        List<VirtualMachine> vms = new ArrayList<VirtualMachine>();
        for (String id : vmIds){
            if (virtualMachinesMap.containsKey(id)) {
                vms.add(virtualMachinesMap.get(id));
            }
        }
        for (VirtualMachine vm : vms){
            try{
                Task task = null;
                String taskResult = "";

                // Codes 0 to 3 start server tasks and wait for them, so the call blocks until each
                // VM's task ends. Codes 4 to 6 are guest requests that are recorded as "success"
                // as soon as the call returns. Any other code records an empty result.
                switch (actionType) {
                    case VM_POWER_ON:
                        task = vm.powerOnVM_Task(null);
                        taskResult = task.waitForTask();
                    break;
                    case VM_POWER_OFF:
                        task = vm.powerOffVM_Task();
                        taskResult = task.waitForTask();
                    break;
                    case VM_RESET:
                        task = vm.resetVM_Task();
                        taskResult = task.waitForTask();
                    break;
                    case VM_SUSPEND:
                        task = vm.suspendVM_Task();
                        taskResult = task.waitForTask();
                    break;
                    case GUEST_STANDBY:
                        vm.standbyGuest();
                        taskResult = "success";
                    break;
                    case GUEST_REBOOT:
                        vm.rebootGuest();
                        taskResult = "success";
                    break;
                    case GUEST_SHUTDOWN:
                        vm.shutdownGuest();
                        taskResult = "success";
                    break;
                    default:
                    break;
                }
                // A task that ends in "error" gets the server's localized fault message appended,
                // giving "error - <message>". Only task-based actions reach this, because the
                // guest branches set "success".
                if (taskResult.equals("error")){
                    taskResult = "error - " + task.getTaskInfo().getError().getLocalizedMessage();
                }
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), taskResult, pluginProperties);
            }
            catch(DisallowedOperationOnFailoverHost e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - disallowed operation on failover host.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - disallowed operation on failover host", pluginProperties); 
            }
            catch(FileFault e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - problem accessing the virtual machine on the filesystem.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - problem accessing the virtual machine on the filesystem", pluginProperties);
            }
            catch(InsufficientResourcesFault e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - this operation would violate a resource usage policy.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - this operation would violate a resource usage policy", pluginProperties);
            }
            catch(InvalidPowerState e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - operation cannot be performed in the current power state of the virtual machine.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - operation cannot be performed in the current power state of the virtual machine", pluginProperties);
            }
            catch(InvalidState e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - host is in maintenance mode, operation cannot be performed in the virtual machine's current state or virtual machine's configuration information is not available.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - host is in maintenance mode, operation cannot be performed in the virtual machine's current state or virtual machine's configuration information is not available", pluginProperties);
            }
            catch(NotEnoughLicenses e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - there are not enough licenses to power on this virtual machine.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - there are not enough licenses to power on this virtual machine", pluginProperties);
            }
            catch(NotSupported e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - virtual machine is marked as a template.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - virtual machine is marked as a template", pluginProperties);
            }
            catch(TaskInProgress e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - virtual machine is busy.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - virtual machine is busy", pluginProperties);
            }
            catch(VmConfigFault e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - virtual machine's configuration is invalid.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - virtual machine's configuration is invalid", pluginProperties);
            }
            catch(ToolsUnavailable e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - VMware Tools are not running.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - VMware Tools are not running", pluginProperties);
            }
            catch(RestrictedVersion e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - restricted server version.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - restricted server version", pluginProperties);
            }
            catch(NoPermission e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - user does not have permission to perform this action.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - user does not have permission to perform this action", pluginProperties);
            }
            catch(RuntimeFault e){
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - unknown runtime fault.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error - unknown runtime fault", pluginProperties);
            }
            catch(Exception e){
                // Anything not matched above is recorded as a plain "error", with no detail.
                logger.error("Failed to execute action for Virtual Machine: " + vm.getName() + " - unknown error.");
                this.saveAttribute("virtualMachine", "actionExecution", vm.getName(), "error", pluginProperties);
            }
        }
    }

    /** {@inheritDoc} */
	@Override
    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject, Object param) {
    	logger.info("Load ManagedObject Properties Data");
        String username = "";
        String password = "";
        String address = "";
        // Credentials come from the object's specific data, matched by code. A missing code leaves
        // an empty string, and a repeated code keeps its last value.
        Collection<ManagedObjectSpecificDataDTO> parameters = getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());
        if (parameters != null) {
            for (ManagedObjectSpecificDataDTO mosdDTO : parameters) {
                if ("user".equals(mosdDTO.getCode())) {
                    username = mosdDTO.getValue();
                } else if ("password".equals(mosdDTO.getCode())) {
                    password = mosdDTO.getValue();
                } else if ("host".equals(mosdDTO.getCode())) {
                    address = mosdDTO.getValue();
                }
            }
        }
        Collection<Object> pluginProperties = new ArrayList<Object>();
        try {
	        // This lock is shared with the other overload and with testConnection, so only one
	        // server operation from this module runs at a time, including use of the static
	        // session cache and the registries.
	        synchronized (VMwareHostMonitor.class) {
	            ServiceInstance serviceInstance = getConnection(address, username, password);
	            PerformanceManager pm = serviceInstance.getPerformanceManager();
	            //VMware Server
	            if ((param != null) && (param instanceof String)) {
	                String meId = (String) param;
	                if (meId.equals("VMware Server")) {
	                    getServerStructure(serviceInstance, pluginProperties);
	                    getAboutInfo(serviceInstance, pluginProperties);
	                    getServerEvents(serviceInstance, pluginProperties);
	                } else {
	                    Datacenter dc = datacentersMap.get(meId);
	                    if (dc == null) {
	                        ComputeResource cr = computeResourcesMap.get(meId);
	                        if (cr == null) {
	                            HostSystem hs = hostsMap.get(meId);
	                            if (hs == null) {
	                                VirtualMachine vm = virtualMachinesMap.get(meId);
	                                if (vm != null) {
	                                    getVirtualMachineParameters(pluginProperties, pm, vm);
	                                }
	                            } else {
	                                getHostParameters(serviceInstance, hs, pluginProperties);
	                            }
	                        } else {
	                            getComputeResourceParameters(cr, pm, pluginProperties);
	                        }
	                    } else {
	                        getDatacenterParameters(dc, pm, pluginProperties);
	                    }
	                }
	            } else if (param != null) {
	                // Any other non-null param must be an Object[] of an Integer action code and a
	                // string of comma-separated VM ids; for example, {1, "a,b"} powers off VMs a
	                // and b. Any other shape throws here and is reported by the Throwable handler
	                // as a connection error row.
	                Object[] vmActionParameters = (Object[]) param;
	                int actionType = (Integer)vmActionParameters[0];
	                String[] vmIds = ((String)vmActionParameters[1]).split(",");
	                executeAction(actionType, vmIds, pluginProperties);
	            }
	        }
        } catch (RemoteException e) {
            // Failures are returned as "error" rows instead of being thrown: a remote failure
            // under the name "communication", and URL or any other failure under "connection",
            // each with its message.
            logger.error("Error while communicating with VMware server. " + e.toString() );
            this.saveAttribute("error", "communication", e.toString(), pluginProperties);
        } catch (MalformedURLException e) {
            logger.error("Unable to login. Malformed URL." + e.getMessage());
            this.saveAttribute("error", "connection", e.getMessage(), pluginProperties);
        } catch (Throwable t) {
            logger.error("Load VMwareHost properties error: " + t.getMessage());
            this.saveAttribute("error", "connection", t.getMessage(), pluginProperties);
        }
        logger.info("Load VMwareHost module properties - DONE");
        return pluginProperties;
    }
    /** {@inheritDoc} */
    @Override
    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject) {
    	// Always does a server-level load: structure, about info and events. Remote failures are
    	// reported under the name "connection", unlike the other overload, which uses
    	// "communication".
    	logger.info("Load VMwareHost module properties Data");
        String username = "";
        String password = "";
        String address = "";
        Collection<ManagedObjectSpecificDataDTO> parameters = getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());
        if (parameters != null) {
            for (ManagedObjectSpecificDataDTO mosdDTO : parameters) {
                if ("user".equals(mosdDTO.getCode())) {
                    username = mosdDTO.getValue();
                } else if ("password".equals(mosdDTO.getCode())) {
                    password = mosdDTO.getValue();
                } else if ("host".equals(mosdDTO.getCode())) {
                    address = mosdDTO.getValue();
                }
            }
        }
        Collection<Object> pluginProperties = new ArrayList<Object>();
        try {
            synchronized (VMwareHostMonitor.class) {
                ServiceInstance serviceInstance = getConnection(address, username, password);
                // The structure walk fills this instance's datacenter, compute resource and host
                // registries, which later id-based loads depend on.
                getServerStructure(serviceInstance, pluginProperties);
                getAboutInfo(serviceInstance, pluginProperties);
                getServerEvents(serviceInstance, pluginProperties);
            }
        } catch (RemoteException e) {
        	logger.error("Error while communicating with VMware server. " + e.toString() );
            this.saveAttribute("error", "connection", e.toString(), pluginProperties);
        } catch (MalformedURLException e) {
            logger.error("Unable to login. Malformed URL." + e.getMessage());
            this.saveAttribute("error", "connection", e.getMessage(), pluginProperties);
        } catch (Throwable t) {
            logger.error("Load VMwareHost properties error: " + t.getMessage());
            this.saveAttribute("error", "connection", t.getMessage(), pluginProperties);
        }
        logger.info("Load VMwareHost module properties - DONE");
        return pluginProperties;
    }
    /** {@inheritDoc} */
    @Override
    public Object process(String operation, Object param) throws Throwable {
        Object result = null;
        // Only the counters-tree operation is handled; an empty, null or unknown operation returns
        // null.
        if (operation == null || operation.isEmpty()) {
            logger.error(String.format("Operation code unknown %s", operation));
        } else if (operation.equals(VMwareHostCounter.READ_COUNTERS_TREE_OPERATION)) {
            if (param != null && param instanceof Number) {
                // A numeric param becomes a long managed object id; any other param is logged and
                // null is returned.
                Long moId = ((Number) param).longValue();
                // The counter is found under the name registered in initializeCounters, and the
                // instanceof check keeps the call from running on another module type.
                CounterProbingModule cpm = (CounterProbingModule) counterManager.get(VMwareHostCounter.getName());
                if (cpm instanceof VMwareHostCounter) {
                    result = ((VMwareHostCounter) cpm).getCounters(moId);
                }
            } else {
                logger.error(String.format("Unknown param for readCountersTree operation - %s, number was expected.", param));
            }
        }
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
        // Returns null here, while getDeviceCounterTemplatesV2 returns an empty list, so callers
        // must handle both.
        return null;
    }
    /** {@inheritDoc} */
    @Override
    public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
        // Three descriptors in order: host, user, password. Their codes are the ones the loaders
        // and testConnection match on, and the password descriptor is flagged for masked display.
        Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
        ManagedObjectSpecificDataDTO param = new ManagedObjectSpecificDataDTO();

        param.setDataOrder(1);
        param.setName("Host");
        param.setCode("host");
        // The host value starts as the "%IP%" placeholder; credentialLessDiscover replaces it with
        // the device address.
        param.setValue("%IP%");
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(2);
        param.setName("User");
        param.setCode("user");
        param.setValue("");
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(3);
        param.setName("Password");
        param.setCode("password");
        param.setValue("");
        param.setDisplayAsPassword(true);
        result.add(param);
        return result;
    }
    /** {@inheritDoc} */
    @Override
    public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
        Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
        return result;
    }
    
    private static void saveAttribute(String paramType, String paramName, String paramValue, Collection<Object> pluginProperties) {
        // Rows are either a String[4] or an Object[4] whose fourth element is a String[] or a
        // String[][], always in the order type, subtype, name, value. Overloads without a subtype
        // insert an empty string; for example, ("general", "build", "x") gives {"general", "",
        // "build", "x"}.
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    private static void saveAttribute(String paramType, String paramSubType, String paramName, String paramValue, Collection<Object> pluginProperties) {
        String[] data = { paramType, paramSubType, paramName, paramValue };
        pluginProperties.add(data);
    }

    private static void saveAttribute(String paramType, String paramSubType, String paramName, String[] paramValues, Collection<Object> pluginProperties){
        // The array is stored as the fourth element of the row, so consumers must check that
        // element's type to tell list rows from single values.
        Object[] data = {paramType, paramSubType, paramName, paramValues};
        pluginProperties.add(data);
    }
    
    private static void saveAttribute(String paramType, String paramName, String[] paramValue, Collection<Object> pluginProperties){
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }
    
    private static void saveAttribute(String paramType, String paramSubType, String paramName, String[][] paramValues, Collection<Object> pluginProperties){
        // Tables are stored as the fourth element too; the counter tables from getQueryResult take
        // this path.
        Object[] data = {paramType, paramSubType, paramName, paramValues};
        pluginProperties.add(data);
    }
    
    private static void saveAttribute(String paramType, String paramName, String[][] paramValue, Collection<Object> pluginProperties){
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }
    
    /** {@inheritDoc} */
    @Override
    public String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters) {
        // Credentials are read by the same codes as the loaders, but this login uses its own
        // ServiceInstance that is never cached, so a test cannot replace a session in use.
        String result = "Connection was successfully verified.";
        String username = "";
        String password = "";
        String address = "";
        if (pluginParameters != null) {
            for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters) {
                if ("user".equals(mosdDTO.getCode())) {
                    username = mosdDTO.getValue();
                } else if ("password".equals(mosdDTO.getCode())) {
                    password = mosdDTO.getValue();
                } else if ("host".equals(mosdDTO.getCode())) {
                    address = mosdDTO.getValue();
                }
            }
        }
        ServiceInstance si = null;
        try {
            synchronized (VMwareHostMonitor.class) {
            	URL urlAddress = new URL("https://" + address + "/sdk");
	            si = new ServiceInstance(urlAddress, username, password, false);	
            }	
        } catch (Exception e) {
            logger.error("Connection verification failed for VMware Virtualization.");
            result = "Connection verification failed for VMware Virtualization. Check connection to the host, make sure username and password are correct.";
        } finally {
            // A session that was opened is always logged out. A logout failure is only logged, and
            // a verified result stays successful.
            if(si != null){
                try {
                    si.getSessionManager().logout();
                } catch (Exception e) {
                    logger.error("Unable to logout from VMware Server: " + e.getMessage());
                }
            }
        }
        return result;
    }
    /** {@inheritDoc} */
    @Override
    public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host) {
        CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
        // A VMware endpoint is probed over HTTPS at the device address. A hit gives the "requires
        // configuration" status plus the three descriptors, with host prefilled; a miss gives
        // NOT_FOUND. Either way the list has one element.
        if(new VMwareTester().simpleTest("https://" + host.getNmsDevice().getAddress())){
            result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
            result.setSpecificParameters(getMoSpecificData());
            // The descriptors are scanned for the "host" code, and the loop stops at the first
            // match, so only that one value is replaced.
            for (Object o : result.getSpecificParameters()) {
                ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;

                if (mosp.getCode().equals("host")) {
                    mosp.setValue(host.getNmsDevice().getAddress());
                    break;
                }
            }
            result.setSuggestedObjectName("VMware Virtualization");
        }
        else{
            result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
        }
        return Arrays.asList(result);
    }
}
