/* Stand-in for the network management system host: the example host, a core that holds one managed object
 * (id 1) and one VMwareHost instance that runs one request a line from standard input (see README). */
package nms;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.veraxsystems.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenberen.bss.enetworkmanagementsystem.action.VMwareHostAction;
import fenberen.bss.enetworkmanagementsystem.modules.VMwareHost;
import fenberen.bss.enetworkmanagementsystem.modules.counter.DatastoreUsageCounter;
import fenberen.bss.enetworkmanagementsystem.modules.counter.VMwareHostCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.VMwareHostSensor;

public class ExampleHost {
	private static final Long MO_ID = 1L;
	private static final Integer TIMEOUT = 30000;

	private final Collection<ManagedObjectSpecificDataDTO> settings = new ArrayList<ManagedObjectSpecificDataDTO>();
	private final ICoreModule core = id -> MO_ID.equals(id) ? settings : null;
	private final VMwareHost module;

	public ExampleHost(String host, String user, String password) {
		settings.add(setting("host", host));
		settings.add(setting("user", user));
		settings.add(setting("password", password));
		module = new VMwareHost(core, null, null);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: run HOST:PORT USER PASSWORD, then one request a line on standard input");
			System.exit(2);
		}
		ExampleHost host = new ExampleHost(args[0], args[1], args[2]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isBlank()) {
				System.out.println("> " + line);
				System.out.println(host.request(line.trim()));
			}
		}
	}

	private static ManagedObjectSpecificDataDTO setting(String code, String value) {
		ManagedObjectSpecificDataDTO setting = new ManagedObjectSpecificDataDTO();
		setting.setCode(code);
		setting.setValue(value);
		return setting;
	}

	/* The probe parameters: the managed object's settings and the request's own. */
	private Map<String, Object> params(String... pairs) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (ManagedObjectSpecificDataDTO setting : settings) {
			params.put(setting.getCode(), setting.getValue());
		}
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	private String settingValue(String code) {
		return (String) params().get(code);
	}

	public String request(String line) {
		String[] words = line.split(" ", 2);
		String argument = words.length > 1 ? words[1].trim() : "";
		DeviceDTO device = new DeviceDTO(settingValue("host"));
		ManagedObjectDTO mo = new ManagedObjectDTO(MO_ID);
		try {
			switch (words[0]) {
			case "modules":
				return modules();
			case "settings":
				return lines(module.getMoSpecificData());
			case "test":
				Collection<ManagedObjectSpecificDataDTO> tested = new ArrayList<ManagedObjectSpecificDataDTO>(settings);
				if (!argument.isEmpty()) {
					tested.removeIf(setting -> setting.getCode().equals("password"));
					tested.add(setting("password", argument));
				}
				return module.testConnection(tested);
			case "discover":
				StringBuilder found = new StringBuilder();
				for (CredentialLessDiscoveredResponseDTO response : module.credentialLessDiscover(new IPDeviceDTO(new DeviceDTO(argument)))) {
					found.append(response.getCredentialLessDiscoveryStatus());
					if (response.getSuggestedObjectName() != null) {
						found.append(" ").append(response.getSuggestedObjectName()).append("\n").append(lines(response.getSpecificParameters()));
					}
				}
				return found.toString();
			case "load":
				return rows(argument.isEmpty() ? module.loadManagedObjectPropertiesData(mo) : module.loadManagedObjectPropertiesData(mo, argument));
			case "action":
				String[] action = argument.split(" ");
				return rows(module.loadManagedObjectPropertiesData(mo, new Object[] { Integer.valueOf(action[0]), action[1] }));
			case "tree":
				return String.valueOf(module.process("readCountersTree", MO_ID));
			case "counter":
				return counter(VMwareHostCounter.getName()).probeStatistics(device, MO_ID, params("counter", argument), TIMEOUT);
			case "datastore":
				return counter(DatastoreUsageCounter.getName()).probeStatistics(device, MO_ID, params("datastoreName", argument), TIMEOUT);
			case "sensor":
				String[] sensor = argument.split(" ", 2);
				int counterStart = sensor[1].indexOf('"');
				Map<String, Object> sensorParams = params("operator", sensor[0], "expectedResult", sensor[1].substring(0, counterStart).trim(),
						"counter", sensor[1].substring(counterStart));
				SensorProbingModule probe = (SensorProbingModule) module.getSensorManager().get(VMwareHostSensor.getName());
				return "elapsed ms: " + probe.probe(device, MO_ID, sensorParams, TIMEOUT, false, true);
			case "definition":
				return definition(argument);
			case "monitor":
				return monitor();
			case "documentation":
				return new VMwareHostAction(null).openDocumentation(argument);
			default:
				return "unknown request; requests: modules, settings, test [PASSWORD], discover ADDRESS, load [ENTITY-ID], action TYPE VM-IDS, "
						+ "tree, counter COUNTER, datastore NAME, sensor OPERATOR EXPECTED COUNTER, definition MODULE-NAME, monitor, documentation URL";
			}
		} catch (Throwable t) {
			return "error: " + t.getClass().getSimpleName() + ": " + t.getMessage();
		}
	}

	private CounterProbingModule counter(String name) {
		return (CounterProbingModule) module.getCounterManager().get(name);
	}

	private String modules() {
		StringBuilder sb = new StringBuilder();
		sb.append("plugin ").append(module.getPluginName()).append(", device class ").append(module.getDeviceClass()).append(", device type ")
				.append(module.getDeviceType()).append(", jar ").append(module.getJarFile()).append("\n");
		sb.append("common counter templates ").append(module.getCommonCounterTemplatesV2()).append(", device counter templates ")
				.append(module.getDeviceCounterTemplatesV2());
		for (Map<String, Object> modules : List.of(module.getSensorManager().getModules(), module.getCounterManager().getModules())) {
			for (Map.Entry<String, Object> entry : modules.entrySet()) {
				Object probe = entry.getValue();
				sb.append("\n").append(probe instanceof CounterProbingModule ? "counter " : "sensor ").append(entry.getKey()).append(": ")
						.append(probe.getClass().getName());
				if (probe instanceof CoreReferenceRequired) {
					sb.append(((CoreReferenceRequired) probe).getCoreReference() == core ? ", holds the core reference" : ", no core reference");
				}
			}
		}
		return sb.toString();
	}

	private String definition(String name) {
		Object probe = module.getSensorManager().get(name);
		if (probe == null) {
			probe = module.getCounterManager().get(name);
		}
		if (!(probe instanceof SelfDescribing)) {
			return probe == null ? "no such module" : name + " describes no parameters";
		}
		ProbingObjectDefinitionDTO definition = ((SelfDescribing) probe).getDefinition("en", MO_ID, settingValue("host"), true);
		StringBuilder sb = new StringBuilder(definition.toString());
		for (ProbingObjectParameterDefinitionDTO parameter : definition.getParameters()) {
			sb.append("\n  ").append(parameter);
			if (parameter.additionalProperties != null) {
				for (ProbingObjectParameterAdditionalPropertyDTO property : parameter.additionalProperties) {
					sb.append("\n    ").append(property.getName()).append(" = ").append(property.getValue());
				}
			}
		}
		return sb.toString();
	}

	private String monitor() throws Exception {
		HypervisorMonitor monitor = (HypervisorMonitor) module.getSensorManager().get("VMware Monitor");
		Float elapsed = monitor.probe(new DeviceDTO(settingValue("host")), MO_ID, params(), TIMEOUT, false, true);
		StringBuilder sb = new StringBuilder("elapsed ms: " + elapsed);
		for (Map.Entry<String, Map<HypervisorMonitor.StatisticName, Object>> check : monitor.getStatistics().entrySet()) {
			sb.append("\n").append(check.getKey());
			check.getValue().forEach((name, value) -> sb.append("\n  ").append(name).append(" = ").append(value));
		}
		monitor.getVirtualHosts().forEach(vm -> sb.append("\nVM ").append(vm));
		return sb.toString();
	}

	private static String lines(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(sb.length() > 0 ? "\n" : "").append(item);
		}
		return sb.toString();
	}

	private static String rows(Collection<Object> rows) {
		StringBuilder sb = new StringBuilder();
		for (Object row : rows) {
			sb.append(sb.length() > 0 ? "\n" : "").append(Arrays.deepToString((Object[]) row));
		}
		return sb.toString();
	}
}
