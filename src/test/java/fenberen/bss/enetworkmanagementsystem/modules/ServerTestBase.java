package fenberen.bss.enetworkmanagementsystem.modules;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins VMwareHost as the host does: a core that holds one managed object (id 1) with the settings of the
 * VMware server that .ci/run starts, and a separate vijava session that reads what the server holds.
 */
public abstract class ServerTestBase {
	protected static final Long MO_ID = 1L;
	protected static final String HOST = setting("VSPHERE_HOST", "127.0.0.1:8989");
	protected static final String USER = setting("VSPHERE_USER", "root");
	protected static final String PASSWORD = setting("VSPHERE_PASSWORD", "secret");

	private static ServiceInstance server;

	private static String setting(String name, String fallback) {
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : fallback;
	}

	protected static Collection<ManagedObjectSpecificDataDTO> settings(String host, String user, String password) {
		Collection<ManagedObjectSpecificDataDTO> settings = new ArrayList<ManagedObjectSpecificDataDTO>();
		String[][] values = { { "host", host }, { "user", user }, { "password", password } };
		for (String[] value : values) {
			ManagedObjectSpecificDataDTO setting = new ManagedObjectSpecificDataDTO();
			setting.setCode(value[0]);
			setting.setValue(value[1]);
			settings.add(setting);
		}
		return settings;
	}

	protected static VMwareHost newModule(String host, String user, String password) {
		return new VMwareHost(id -> MO_ID.equals(id) ? settings(host, user, password) : null, null, null);
	}

	protected static VMwareHost newModule() {
		return newModule(HOST, USER, PASSWORD);
	}

	/* Probe parameters: the managed object's settings and the probe's own. */
	protected static Map<String, Object> params(String... pairs) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (ManagedObjectSpecificDataDTO setting : settings(HOST, USER, PASSWORD)) {
			params.put(setting.getCode(), setting.getValue());
		}
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	/* The property rows [type, subtype, name, value(s)] of one type whose subtype or name is the given one. */
	protected static List<Object[]> rows(Collection<Object> properties, String type, String subTypeOrName) {
		List<Object[]> result = new ArrayList<Object[]>();
		for (Object property : properties) {
			Object[] row = (Object[]) property;
			if (row[0].equals(type) && (row[1].equals(subTypeOrName) || row[2].equals(subTypeOrName))) {
				result.add(row);
			}
		}
		return result;
	}

	protected static synchronized ServiceInstance server() throws Exception {
		if (server == null) {
			server = new ServiceInstance(new URL("https://" + HOST + "/sdk"), USER, PASSWORD, false);
		}
		return server;
	}

	protected static ManagedEntity[] entities(String type) throws Exception {
		return new InventoryNavigator(server().getRootFolder()).searchManagedEntities(type);
	}
}
