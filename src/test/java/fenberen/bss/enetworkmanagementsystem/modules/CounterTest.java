/*
 * Runs the "VMware Counter" and "Datastore Usage Counter" probes, taken from the module's counter
 * manager, against the live server and checks their values, error messages and self-description. A
 * counter is named by four quoted, dot-joined parts: entity type, entity name, group, and a label
 * of the form "Name (rollup, unit)", which may end with an instance number. A datastore is named
 * either alone or as its parent's name, a backslash and its own name. Each probe call passes the
 * connection settings merged with the probe's own parameters through ServerTestBase.params.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.vmware.vim25.mo.Datastore;

import java.util.Map;

import org.junit.Test;

/** The VMware Counter and the Datastore Usage Counter, as the host gets them from the module's counter manager. */
public class CounterTest extends ServerTestBase {
	/**
	 * JUnit 4 creates a new test instance for each test method, so each test gets its own module.
	 */
	private final VMwareHost module = newModule();

	/**
	 * The counter is cast to CounterProbingModule, and its probeStatistics result is returned as
	 * the raw string value for the managed object MO_ID.
	 */
	private String probe(String counterName, Map<String, Object> params) throws Throwable {
		return ((CounterProbingModule) module.getCounterManager().get(counterName)).probeStatistics(null, MO_ID, params, 10000);
	}

	/**
	 * A probe that returns normally reaches fail, whose AssertionError is not caught here, so the
	 * test fails and shows the value it got. The last return only satisfies the compiler.
	 */
	private String failure(String counterName, Map<String, Object> params) throws Throwable {
		try {
			fail("no exception but " + probe(counterName, params));
		} catch (VxGeneralException e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * The definition's text must start with the counter's own name, and the first parameter is the
	 * one each counter asks for.
	 */
	private ProbingObjectParameterDefinitionDTO parameter(String counterName) {
		ProbingObjectDefinitionDTO definition = ((SelfDescribing) module.getCounterManager().get(counterName)).getDefinition("en", MO_ID, HOST, true);
		assertEquals(counterName, definition.toString().substring(0, counterName.length()));
		return definition.getParameters().iterator().next();
	}

	@Test
	public void vmwareCounterReadsTheLatestValue() throws Throwable {
		String host = entities("HostSystem")[0].getName();
		// The latest sample is a non-negative whole number, so it parses as a long.
		String value = probe("VMware Counter", params("counter", "\"HostSystem\".\"" + host + "\".\"CPU\".\"Usage (average, percent)\""));
		assertTrue(value, Long.parseLong(value) >= 0);
	}

	@Test
	public void vmwareCounterParsesInstanceAndNamesWithParentheses() throws Throwable {
		String host = entities("HostSystem")[0].getName();
		// The trailing " 1" selects instance 1 of the host CPU counter.
		assertNotNull(probe("VMware Counter", params("counter", "\"HostSystem\".\"" + host + "\".\"CPU\".\"Usage (average, percent) 1\"")));
		String vm = entities("VirtualMachine")[0].getName();
		assertNotNull(probe("VMware Counter", params("counter", "\"VirtualMachine\".\"" + vm + "\".\"Memory\".\"Usage (average, percent)\"")));
		// A rollup that the host does not report gives null instead of an exception.
		assertEquals(null, probe("VMware Counter", params("counter", "\"HostSystem\".\"" + host + "\".\"CPU\".\"Usage (summation, percent)\"")));
	}

	@Test
	public void vmwareCounterFailsOnAnUnknownEntityOrLogin() throws Throwable {
		// An unknown entity name gives the message "<name> could not be found", without a trailing
		// period.
		assertEquals("nohost could not be found", failure("VMware Counter", params("counter", "\"HostSystem\".\"nohost\".\"CPU\".\"Usage (average, percent)\"")));
		// The pairs are put after the settings, so they replace the host and password. The server
		// is reached through localhost on the same port, and the login is wrong.
		Map<String, Object> wrongLogin = params("counter", "\"HostSystem\".\"x\".\"CPU\".\"Usage (average, percent)\"", "host", "localhost:" + HOST.split(":")[1],
				"password", "wrong");
		assertEquals("Connection error. Verify connection to the host, check user name and password.", failure("VMware Counter", wrongLogin));
	}

	@Test
	public void vmwareCounterDefinitionAsksForACounterFromTheTree() {
		ProbingObjectParameterDefinitionDTO counter = parameter("VMware Counter");
		assertEquals("counter", counter.getCode());
		assertEquals("vmware.counter.specificParams.SpecificParametersRenderer", counter.getRendererClass());
		// The counter parameter carries three additional properties; the first one selects the
		// panel renderer.
		assertEquals(3, counter.additionalProperties.size());
		ProbingObjectParameterAdditionalPropertyDTO renderer = counter.additionalProperties.get(0);
		assertEquals("rendererType=panelRenderer", renderer.getName() + "=" + renderer.getValue());
	}

	@Test
	public void datastoreUsageIsThePercentageUsed() throws Throwable {
		Datastore ds = (Datastore) entities("Datastore")[0];
		long capacity = ds.getSummary().getCapacity();
		// The expected value is the used share rounded to a whole percent. For example, capacity
		// 1000 and free space 250 give round(750 * 100.0 / 1000) = 75. The tolerance of 1 allows
		// free space to change between the two reads.
		long expected = Math.round((capacity - ds.getInfo().getFreeSpace()) * 100.0 / capacity);
		assertEquals(expected, Long.parseLong(probe("Datastore Usage Counter", params("datastoreName", ds.getName()))), 1);
		// The "parent\name" form must resolve to the same datastore as the bare name.
		String withParent = ds.getParent().getName() + "\\" + ds.getName();
		assertEquals(expected, Long.parseLong(probe("Datastore Usage Counter", params("datastoreName", withParent))), 1);
	}

	@Test
	public void datastoreUsageFailsOnAnUnknownDatastoreOrParent() throws Throwable {
		String name = entities("Datastore")[0].getName();
		assertEquals("nods could not be found", failure("Datastore Usage Counter", params("datastoreName", "nods")));
		// With an unknown parent, the message still names the datastore and not the parent.
		assertEquals(name + " could not be found", failure("Datastore Usage Counter", params("datastoreName", "noparent\\" + name)));
	}

	@Test
	public void datastoreUsageDefinitionListsParentAndName() throws Exception {
		Datastore ds = (Datastore) entities("Datastore")[0];
		ProbingObjectParameterDefinitionDTO datastoreName = parameter("Datastore Usage Counter");
		assertEquals("datastoreName", datastoreName.getCode());
		// The default value is the first datastore, written in the "parent\name" form.
		assertEquals(ds.getParent().getName() + "\\" + ds.getName(), datastoreName.getDefaultValue());
	}
}
