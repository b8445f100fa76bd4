/*
 * Tests the module as the host uses it against the live server: probe registration and core
 * reference, the settings form, the connection check, credential-less discovery, property pages,
 * power actions, the counter tree, entity search and connection reuse.
 * loadManagedObjectPropertiesData returns rows of the form [type, subtype, name, value], which the
 * inherited rows() helper filters. The page key picks the content: "VMware Server", an entity's
 * MOR value, or an Object[] holding an action code and comma-separated VM ids. The tests that load
 * a VM page or run an action load the datacenter page first.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import fenberen.bss.enetworkmanagementsystem.action.VMwareHostAction;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.VMwareHostMonitor;

public class VMwareHostTest extends ServerTestBase {
	/**
	 * Uses the same id as the core's settings resolver, so the module finds the server settings
	 * for it.
	 */
	private static final ManagedObjectDTO MO = new ManagedObjectDTO(MO_ID);
	private final VMwareHost module = newModule();
	/**
	 * The server page is loaded once, while each test instance is constructed.
	 */
	private final Collection<Object> serverPage = module.loadManagedObjectPropertiesData(MO, "VMware Server");

	private static Collection<String> names(ManagedEntity[] entities) {
		Collection<String> names = new ArrayList<String>();
		for (ManagedEntity entity : entities) {
			names.add(entity.getName());
		}
		return names;
	}

	/**
	 * Takes the element at the given index from each row's String[] value; index 0 holds the
	 * entity name.
	 */
	private static Collection<String> column(List<Object[]> rows, int index) {
		Collection<String> values = new ArrayList<String>();
		for (Object[] row : rows) {
			values.add(((String[]) row[3])[index]);
		}
		return values;
	}

	/**
	 * Finds the VM by its MOR value and returns null if none matches.
	 */
	private static VirtualMachinePowerState powerState(String vmId) throws Exception {
		for (ManagedEntity vm : entities("VirtualMachine")) {
			if (vm.getMOR().getVal().equals(vmId)) {
				return ((VirtualMachine) vm).getRuntime().getPowerState();
			}
		}
		return null;
	}

	@Test
	public void moduleRegistersItsProbesWithTheCore() {
		VMwareHost loaded = newModule();
		for (String name : new String[] { "VMware Sensor", "VMware Monitor" }) {
			assertNotNull(name, loaded.getSensorManager().get(name));
		}
		for (String name : new String[] { "VMware Counter", "Datastore Usage Counter", "VMware Sensor" }) {
			Object probe = name.equals("VMware Sensor") ? loaded.getSensorManager().get(name) : loaded.getCounterManager().get(name);
			// Each probe must hold the very same core reference object as the module.
			assertSame(name, loaded.getCoreReference(), ((CoreReferenceRequired) probe).getCoreReference());
		}
		assertTrue(loaded.getSensorManager().get("VMware Monitor") instanceof VMwareHostMonitor);
		assertEquals(VMwareHost.class.getName(), loaded.getDeviceClass());
		assertEquals("VMwareHost", loaded.getDeviceType());
		assertEquals("vmware-host-module.jar", loaded.getJarFile());
		assertNull(loaded.getCommonCounterTemplatesV2());
		assertTrue(loaded.getDeviceCounterTemplatesV2().isEmpty());
	}

	@Test
	public void settingsFormAsksForHostUserAndPassword() {
		List<ManagedObjectSpecificDataDTO> form = new ArrayList<ManagedObjectSpecificDataDTO>(module.getMoSpecificData());
		assertEquals(3, form.size());
		assertEquals("host", form.get(0).getCode());
		// The host field starts with the "%IP%" placeholder instead of a fixed address.
		assertEquals("%IP%", form.get(0).getValue());
		assertEquals("user", form.get(1).getCode());
		assertEquals("password", form.get(2).getCode());
		// The password shows up masked in the setting's text form.
		assertTrue(form.get(2).toString().endsWith("****** (password)"));
	}

	@Test
	public void connectionTestLogsIn() {
		assertEquals("Connection was successfully verified.", module.testConnection(settings(HOST, USER, PASSWORD)));
	}

	@Test
	public void connectionTestFailsOnWrongPasswordOrNoServer() {
		assertTrue(module.testConnection(settings(HOST, USER, "wrong")).startsWith("Connection verification failed"));
		// No server listens on port 1, so the check fails.
		assertTrue(module.testConnection(settings("127.0.0.1:1", USER, PASSWORD)).startsWith("Connection verification failed"));
		// The server's certificate names 127.0.0.1, not localhost.
		assertTrue(module.testConnection(settings(HOST.replace("127.0.0.1", "localhost"), USER, PASSWORD)).startsWith("Connection verification failed"));
	}

	@Test
	public void discoveryFindsTheServerByItsWelcomePage() {
		// A server that is found still needs credentials. The host address comes back as the first
		// specific parameter.
		CredentialLessDiscoveredResponseDTO found = module.credentialLessDiscover(new IPDeviceDTO(new DeviceDTO(HOST))).iterator().next();
		assertEquals(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION, found.getCredentialLessDiscoveryStatus());
		assertEquals("VMware Virtualization", found.getSuggestedObjectName());
		assertEquals(HOST, found.getSpecificParameters().iterator().next().getValue());

		CredentialLessDiscoveredResponseDTO missing = module.credentialLessDiscover(new IPDeviceDTO(new DeviceDTO("127.0.0.1:1"))).iterator().next();
		assertEquals(CredentialLessDiscoveredStatus.NOT_FOUND, missing.getCredentialLessDiscoveryStatus());
	}

	@Test
	public void serverPageShowsStructureAboutAndEvents() throws Exception {
		HostSystem host = (HostSystem) entities("HostSystem")[0];
		List<Object[]> hosts = rows(serverPage, "structure", "host");
		assertEquals(1, hosts.size());
		// In the "host" structure row, the name is the host's MOR value and the value is its
		// parent's MOR value.
		assertEquals(host.getMOR().getVal(), hosts.get(0)[2]);
		assertEquals(host.getParent().getMOR().getVal(), hosts.get(0)[3]);
		// rows() also matches an empty name, so the first such row is the one whose value is the
		// datacenter's MOR value.
		assertEquals(entities("Datacenter")[0].getMOR().getVal(), rows(serverPage, "structure", "").get(0)[3]);
		assertEquals(1, rows(serverPage, "structure", "computeResource").size());
		assertEquals(1, rows(serverPage, "structure", "hostFolder").size());
		String apiVersion = null;
		// The "general" rows hold about-info fields by name; only apiVersion is checked.
		for (Object[] row : rows(serverPage, "general", "")) {
			if (row[2].equals("apiVersion")) {
				apiVersion = (String) row[3];
			}
		}
		assertEquals(server().getAboutInfo().getApiVersion(), apiVersion);
		int events = rows(serverPage, "eventsHistory", "").size();
		// The events history is expected to hold between 1 and 100 entries.
		assertTrue(events > 0 && events <= 100);

		// The overload without a page key also yields the structure rows.
		Collection<Object> plainPage = newModule().loadManagedObjectPropertiesData(MO);
		assertEquals(host.getMOR().getVal(), rows(plainPage, "structure", "host").get(0)[2]);
	}

	@Test
	public void datacenterPageListsDatastoresVirtualMachinesAndNetworks() throws Exception {
		Datacenter dc = (Datacenter) entities("Datacenter")[0];
		Collection<Object> page = module.loadManagedObjectPropertiesData(MO, dc.getMOR().getVal());
		// Datastores, virtual machines and networks are listed by name, in the order the server
		// returns them.
		assertEquals(names(dc.getDatastores()), column(rows(page, "managedEntity", "datastore"), 0));
		assertEquals(names(entities("VirtualMachine")), new ArrayList<String>(column(rows(page, "managedEntity", "virtualMachineBasic"), 0)));
		assertEquals(names(dc.getNetworks()), column(rows(page, "managedEntity", "networks"), 0));
	}

	@Test
	public void computeResourcePageShowsSummaryAndResourcePools() throws Exception {
		ComputeResource cr = (ComputeResource) entities("ComputeResource")[0];
		Collection<Object> page = module.loadManagedObjectPropertiesData(MO, cr.getMOR().getVal());
		// In the summary array, index 0 is the MOR value, 6 the host count and 8 the total memory,
		// all as strings.
		String[] summary = (String[]) rows(page, "managedEntity", "computeResource").get(0)[3];
		assertEquals(cr.getMOR().getVal(), summary[0]);
		assertEquals(Integer.toString(cr.getSummary().getNumHosts()), summary[6]);
		assertEquals(Long.toString(cr.getSummary().getTotalMemory()), summary[8]);
		assertEquals(cr.getResourcePool().getName(), ((String[]) rows(page, "managedEntity", "resourcePool").get(0)[3])[0]);
		// Counter rows hold String[][] values, one inner array per sample.
		String[][] counters = (String[][]) rows(page, "resourcePool", "counters").get(0)[3];
		assertNotNull(counters[0][0]);
		assertEquals(names(cr.getDatastores()), column(rows(page, "managedEntity", "datastore"), 0));
	}

	@Test
	public void hostPageShowsCountersHardwareStorageAndVirtualMachines() throws Exception {
		HostSystem host = (HostSystem) entities("HostSystem")[0];
		Collection<Object> page = module.loadManagedObjectPropertiesData(MO, host.getMOR().getVal());
		// In the hostSystem array, index 8 is the CPU model and index 20 the power state.
		String[] hostSystem = (String[]) rows(page, "managedEntity", "hostSystem").get(0)[3];
		assertEquals(host.getSummary().getHardware().getCpuModel(), hostSystem[8]);
		assertEquals(host.getSummary().getRuntime().getPowerState().toString(), hostSystem[20]);
		String[][] performance = (String[][]) rows(page, "performance", "counters").get(0)[3];
		assertNotNull(performance[0][0]);
		// There is one more CPU counter row than the host has cores.
		assertEquals(host.getSummary().getHardware().getNumCpuCores(), rows(page, "cpu", "counters").size() - 1);
		List<Object[]> adapters = rows(page, "storageAdapter", "counters");
		assertFalse(adapters.isEmpty());
		for (Object[] adapter : adapters) {
			for (String[] sample : (String[][]) adapter[3]) {
				// Index 2 of each storage adapter sample holds write requests and must be set.
				assertNotNull("write requests of " + adapter[2], sample[2]);
			}
		}
		for (HostVirtualNicConfig nic : host.getHostNetworkSystem().getNetworkConfig().getVnic()) {
			// Each virtual NIC gets one "host" row named after its device.
			assertEquals("network counters of " + nic.getDevice(), 1, rows(page, "host", nic.getDevice()).size());
		}
		// The services row has one entry per service the host reports.
		assertEquals(host.getHostServiceSystem().getServiceInfo().getService().length, ((String[][]) rows(page, "host", "services").get(0)[3]).length);
		assertEquals(names(host.getVms()), column(rows(page, "managedEntity", "virtualMachineBasic"), 0));
		// The host page has one counters row per datastore of the host.
		assertEquals(host.getDatastores().length, rows(page, "datastore", "counters").size());
	}

	@Test
	public void virtualMachinePageShowsConfigurationGuestAndCounters() throws Exception {
		VirtualMachine vm = (VirtualMachine) entities("VirtualMachine")[0];
		// The datacenter page is loaded before the VM page, in the same order the action test
		// uses.
		module.loadManagedObjectPropertiesData(MO, entities("Datacenter")[0].getMOR().getVal());
		Collection<Object> page = module.loadManagedObjectPropertiesData(MO, vm.getMOR().getVal());
		// In the VM array, index 0 is the name and index 19 the memory in MB. In the guest array,
		// index 11 is the IP address.
		String[] row = (String[]) rows(page, "managedEntity", "virtualMachine").get(0)[3];
		assertEquals(vm.getName(), row[0]);
		assertEquals(Integer.toString(vm.getConfig().getHardware().getMemoryMB()), row[19]);
		assertEquals(vm.getGuest().getIpAddress(), ((String[]) rows(page, "virtualMachine", "guest").get(0)[3])[11]);
		assertEquals(vm.getConfig().getHardware().getDevice().length, rows(page, "virtualMachine", "device").size());
		assertEquals(1, rows(page, "virtualMachine", "runtimeStatistics").size());
		assertEquals(1, rows(page, "virtualMachine", "flags").size());
		assertNotNull(((String[][]) rows(page, "cpu", "counters").get(0)[3])[0][3]);
		assertNotNull(((String[][]) rows(page, "performance", "counters").get(0)[3])[0][0]);
	}

	@Test
	public void actionsChangeTheVirtualMachinesPowerState() throws Exception {
		// Works on the second VM. Result index 3 holds "success" or a text starting with "error -
		// ".
		String vmId = entities("VirtualMachine")[1].getMOR().getVal();
		module.loadManagedObjectPropertiesData(MO, entities("Datacenter")[0].getMOR().getVal());
		try {
			// Action code 1 powers the VM off.
			Object[] result = (Object[]) module.loadManagedObjectPropertiesData(MO, new Object[] { 1, vmId }).iterator().next();
			assertEquals("success", result[3]);
			assertEquals(VirtualMachinePowerState.poweredOff, powerState(vmId));

			// A second power-off of a VM that is already off reports an error, and code 5 is
			// refused in the powered-off state.
			result = (Object[]) module.loadManagedObjectPropertiesData(MO, new Object[] { 1, vmId }).iterator().next();
			assertTrue((String) result[3], ((String) result[3]).startsWith("error - "));
			result = (Object[]) module.loadManagedObjectPropertiesData(MO, new Object[] { 5, vmId }).iterator().next();
			assertEquals("error - operation cannot be performed in the current power state of the virtual machine", result[3]);
		} finally {
			// The finally block powers the VM on again with code 0, so later tests, which expect
			// every VM to be running, still see it on.
			Object[] result = (Object[]) module.loadManagedObjectPropertiesData(MO, new Object[] { 0, vmId }).iterator().next();
			assertEquals("success", result[3]);
			assertEquals(VirtualMachinePowerState.poweredOn, powerState(vmId));
		}
		// Comma-separated ids give one result row per VM.
		Collection<Object> both = module.loadManagedObjectPropertiesData(MO, new Object[] { 5, vmId + "," + entities("VirtualMachine")[0].getMOR().getVal() });
		assertEquals(2, both.size());
		for (Object row : both) {
			assertEquals("success", ((Object[]) row)[3]);
		}
	}

	@Test
	public void counterTreeListsEntitiesGroupsAndCounters() throws Throwable {
		// The tree is XML. Type nodes cannot be selected, and counters appear as "Name (rollup,
		// unit)" with an optional instance number.
		String tree = (String) module.process("readCountersTree", MO_ID);
		assertTrue(tree.contains("<node name=\"HostSystem\" selectable=\"false\" selection=\"one\">\n<node name=\""
				+ entities("HostSystem")[0].getName() + "\""));
		assertTrue(tree.contains("<node name=\"Usage (average, percent)\" selectable=\"true\">"));
		assertTrue(tree.contains("<node name=\"Usage (average, percent) 0\" selectable=\"true\">"));
		assertTrue(tree.contains("<node name=\"" + entities("VirtualMachine")[0].getName() + "\""));
		assertTrue(tree.endsWith("</root>\n"));
		// An unknown command gives null, and so does the id passed as a String instead of a Long.
		assertNull(module.process("readCounters", MO_ID));
		assertNull(module.process("readCountersTree", "1"));
	}

	@Test
	public void treesKeepEntityNamesWithMarkupCharacters() throws Throwable {
		VirtualMachine vm = (VirtualMachine) entities("VirtualMachine")[1];
		String name = vm.getName();
		// A name with <, >, & and quotes must come through both trees intact, and the XML must
		// still parse. The finally block puts the old name back.
		vm.rename_Task("<VM> & \"VM's\"").waitForTask();
		try {
			String sensorTree = new ArrayList<ProbingObjectParameterDefinitionDTO>(((SelfDescribing) module.getSensorManager().get("VMware Sensor"))
					.getDefinition("en", MO_ID, HOST, true).getParameters()).get(2).additionalProperties.get(0).getValue();
			for (String tree : new String[] { (String) module.process("readCountersTree", MO_ID), sensorTree }) {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(tree)))
						.getElementsByTagName("node");
				Collection<String> names = new ArrayList<String>();
				for (int i = 0; i < nodes.getLength(); i++) {
					names.add(((Element) nodes.item(i)).getAttribute("name"));
				}
				assertTrue(names.contains("<VM> & \"VM's\""));
			}
		} finally {
			vm.rename_Task(name).waitForTask();
		}
	}

	@Test
	public void documentationActionOpensTheUrl() {
		// The action returns the address it was given.
		assertEquals("http://example.invalid/manual", new VMwareHostAction(null).openDocumentation("http://example.invalid/manual"));
	}

	@Test
	public void findEntitiesFiltersByTypeAndName() throws Exception {
		ServiceInstance si = VMwareHost.getConnection(HOST, USER, PASSWORD);
		ManagedEntity[] vms = entities("VirtualMachine");
		// With a null name and false, findEntities returns every VM, in the same order as the
		// inventory search.
		assertEquals(names(vms), names(VMwareHost.findEntities("VirtualMachine", null, false, si).toArray(new ManagedEntity[0])));
		List<ManagedEntity> named = VMwareHost.findEntities("VirtualMachine", vms[1].getName(), true, si);
		assertEquals(1, named.size());
		assertEquals(vms[1].getMOR().getVal(), named.get(0).getMOR().getVal());
		assertTrue(VMwareHost.findEntities("HostSystem", vms[1].getName(), false, si).isEmpty());
		List<ManagedEntity> all = VMwareHost.findEntities("ManagedEntity", null, false, si);
		// A search by ManagedEntity covers more than the VMs plus two other entities.
		assertTrue(all.size() > vms.length + 2);
		// Entities of one type stand together.
		Set<String> types = new HashSet<String>();
		for (int i = 0; i < all.size(); i++) {
			String type = all.get(i).getMOR().getType();
			// A type may appear again only right after an entity of the same type. Otherwise
			// types.add must see it for the first time.
			assertTrue(type, (i > 0 && type.equals(all.get(i - 1).getMOR().getType())) || types.add(type));
		}
	}

	@Test
	public void getConnectionLogsInAgainForAnotherUser() throws Exception {
		ServiceInstance root = VMwareHost.getConnection(HOST, USER, PASSWORD);
		// Asking again with the same credentials returns the same instance.
		assertSame(root, VMwareHost.getConnection(HOST, USER, PASSWORD));
		ServiceInstance viewer = VMwareHost.getConnection(HOST, "viewer", "viewer");
		assertNotEquals(root, viewer);
		assertEquals("viewer", viewer.getSessionManager().getCurrentSession().getUserName());
		// Asking for root after viewer gives a session that belongs to root again.
		assertEquals(USER, VMwareHost.getConnection(HOST, USER, PASSWORD).getSessionManager().getCurrentSession().getUserName());
	}

	@Test
	public void pageReportsAFailedLogin() {
		// A failed login on the server page gives a single row whose type is "error".
		Collection<Object> page = newModule("localhost:" + HOST.split(":")[1], USER, "wrong").loadManagedObjectPropertiesData(MO, "VMware Server");
		assertEquals(1, page.size());
		assertEquals("error", ((Object[]) page.iterator().next())[0]);
	}
}
