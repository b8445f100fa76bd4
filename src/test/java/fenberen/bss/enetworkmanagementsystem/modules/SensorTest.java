/*
 * Runs the "VMware Sensor" and "VMware Monitor" probes, taken from the module's sensor manager.
 * The sensor takes an operator code, a comma-separated list of expected states and a ';'-separated
 * list of quoted "Type"."Name" entities. It returns a positive Float when the check passes. On a
 * mismatch it throws VxUnexpectedValueException, whose message names the entity, the expected text
 * and the state it found. The monitor is probed first and then read: its statistics map, keyed by
 * check name, and its list of virtual host records.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.sensor.SensorProbingModule;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The VMware Sensor and the VMware Monitor, as the host gets them from the module's sensor manager. */
public class SensorTest extends ServerTestBase {
	private final VMwareHost module = newModule();

	/**
	 * The probe parameters are the connection settings plus operator, expectedResult and counter.
	 */
	private Float probe(String operator, String expected, String counter) throws Exception {
		SensorProbingModule sensor = (SensorProbingModule) module.getSensorManager().get("VMware Sensor");
		return sensor.probe(null, MO_ID, params("operator", operator, "expectedResult", expected, "counter", counter), 10000, false, true);
	}

	/**
	 * Works the same way as the counter test's failure helper: fail's AssertionError is not
	 * caught, so a passing probe fails the test, and only a VxGeneralException message is
	 * returned.
	 */
	private String failure(String operator, String expected, String counter) throws Exception {
		try {
			fail("no exception but " + probe(operator, expected, counter));
		} catch (VxGeneralException e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Builds the quoted "Type"."Name" reference to the first entity of the given type, in the form
	 * the counter parameter expects.
	 */
	private static String entity(String type) throws Exception {
		return "\"" + type + "\".\"" + entities(type)[0].getName() + "\"";
	}

	@Test
	public void sensorPassesWhenTheStatusEqualsTheExpectedOne() throws Exception {
		// Operator "0" with the single state "OK" passes for the host, which the test server
		// reports as OK.
		assertTrue(probe("0", "OK", entity("HostSystem")) > 0);
	}

	@Test
	public void sensorOperatorsCompareEachEntityWithTheExpectedStates() throws Exception {
		String host = entities("HostSystem")[0].getName();
		String both = entity("HostSystem") + ";" + entity("Datastore");
		// With operator "1", the check passes when each entity's state is one of the listed
		// states.
		assertTrue(probe("1", "warning, OK", both) > 0);
		// The message names the host, repeats the expected text as given and ends with the state
		// found.
		assertEquals("Unexpected result for VMwareHost sensor (" + host + "), expected: error, got: OK", failure("0", "error", both));
		assertThrows(VxUnexpectedValueException.class, () -> probe("0", "error", both));
		assertEquals("Unexpected result for VMwareHost sensor (" + host + "), expected: warning, error, got: OK", failure("1", "warning, error", both));
		// Operator "0" does not accept the list "OK, warning" even though the state is OK.
		assertTrue(failure("0", "OK, warning", both).endsWith("got: OK"));
		// The sensor's not-found message ends with a period, unlike the counters' message.
		assertEquals("nohost could not be found.", failure("0", "OK", "\"HostSystem\".\"nohost\""));
	}

	@Test
	public void sensorDefinitionCarriesTheServersEntities() throws Exception {
		// The parameters come in a fixed order: operator, expected result defaulting to "OK", then
		// the counter parameter, whose first additional property holds the entity tree as XML.
		List<ProbingObjectParameterDefinitionDTO> parameters = new ArrayList<ProbingObjectParameterDefinitionDTO>(
				((SelfDescribing) module.getSensorManager().get("VMware Sensor")).getDefinition("en", MO_ID, HOST, true).getParameters());
		assertEquals("operator", parameters.get(0).getCode());
		assertEquals("OK", parameters.get(1).getDefaultValue());
		assertEquals("vmwareEntitiesTree", parameters.get(2).additionalProperties.get(0).getName());
		String tree = parameters.get(2).additionalProperties.get(0).getValue();
		for (String type : new String[] { "HostSystem", "VirtualMachine", "Datastore" }) {
			for (ManagedEntity entity : entities(type)) {
				// Each type becomes a non-selectable node, and each entity under it a selectable
				// node; both allow one selection.
				assertTrue(tree.contains("<node name=\"" + type + "\" selectable=\"false\" selection=\"one\">"));
				assertTrue(tree.contains("<node name=\"" + entity.getName() + "\" selectable=\"true\" selection=\"one\">"));
			}
		}
	}

	@Test
	public void monitorCollectsHostAndVirtualMachineStatistics() throws Exception {
		HypervisorMonitor monitor = (HypervisorMonitor) module.getSensorManager().get("VMware Monitor");
		// Statistics are read only after a probe, since the probe is what fills them.
		monitor.probe(null, MO_ID, params(), 10000, false, true);
		Map<String, Map<HypervisorMonitor.StatisticName, Object>> statistics = monitor.getStatistics();
		// Set.of makes the comparison ignore order, but exactly these seven check names must be
		// present.
		assertEquals(Set.of("Host CPU check", "Host Memory check", "Host Disk check", "VM CPU check", "VM Memory check", "VM Disk check",
				"VM State check"), statistics.keySet());
		Datastore ds = (Datastore) entities("Datastore")[0];
		// The host disk value is compared with the used percentage of the first datastore, within
		// 0.1.
		double used = (ds.getSummary().getCapacity() - ds.getInfo().getFreeSpace()) * 100D / ds.getSummary().getCapacity();
		Object hostDisk = statistics.get("Host Disk check").values().iterator().next();
		assertEquals(used, (Double) hostDisk, 0.1);
		// The VM State and VM Disk checks hold one entry per virtual machine.
		assertEquals(entities("VirtualMachine").length, statistics.get("VM State check").size());
		assertEquals(entities("VirtualMachine").length, statistics.get("VM Disk check").size());
		// Every virtual machine on the test server is expected to be running.
		assertTrue(statistics.get("VM State check").values().stream().allMatch(HypervisorMonitor.VM_RUNNING::equals));
		assertTrue(statistics.get("Host CPU check").size() > 3);
		assertEquals(1, statistics.get("Host Memory check").size());

		Set<String> records = new TreeSet<String>();
		for (VirtualHostManagedObjectDTO vm : monitor.getVirtualHosts()) {
			// The greedy patterns remove everything from ", cpuUsage=" up to the last ",
			// address=", and everything from ", system=" to the end. This leaves name, uuid,
			// description, cpus, address and mac, which can be compared with the server's values.
			records.add(vm.toString().replaceAll(", cpuUsage=.*, address=", ", address=").replaceAll(", system=.*", ""));
		}
		Set<String> expected = new TreeSet<String>();
		for (ManagedEntity entity : entities("VirtualMachine")) {
			VirtualMachine vm = (VirtualMachine) entity;
			// The expected record takes the uuid and CPU count from the VM's config summary, and
			// the address and the first NIC's MAC from the guest info. The description is null.
			expected.add("name=" + vm.getName() + ", uuid=" + vm.getSummary().getConfig().getUuid() + ", description=null, cpus="
					+ vm.getSummary().getConfig().getNumCpu() + ", address=" + vm.getGuest().getIpAddress() + ", mac="
					+ vm.getGuest().getNet()[0].getMacAddress());
		}
		// Both sides are TreeSets, so the order of the virtual hosts does not matter.
		assertEquals(expected, records);
	}
}
