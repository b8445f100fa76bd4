/*
 * Measures how full one VMware datastore is, as a whole-number percentage of its capacity, and
 * describes itself to the host system as a probing module. probeStatistics connects using the
 * host, user and password from its params, finds the datastore named by datastoreName, and
 * computes the used share from the datastore's free space and capacity. getDefinition builds the
 * module's definition. When asked for parameters, it fills the datastoreName default with the
 * datastores listed over a connection made from the managed object's stored user, password and
 * host. The core reference must be set through setCoreReference before getDefinition is asked for
 * parameters with a nonzero managed object id.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.VMwareHost;

public class DatastoreUsageCounter implements CounterProbingModule, SelfDescribing,
		CoreReferenceRequired {

	/**
	 * Used as both the name and the type of the definition built by getDefinition.
	 */
	private static final String counterName = "Datastore Usage Counter";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DatastoreUsageCounter.class);

	/**
	 * Set through setCoreReference and read by getDatastoreNames to load the managed object's
	 * stored connection properties.
	 */
	private ICoreModule coreReference = null;

	public static String getName() {
		return counterName;
	}

	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}
	
	/**
	 * Every failure ends in a VxGeneralException, including a datastore that is not found or lacks
	 * info or summary, so a returned value always comes from a completed calculation.
	 */
	public String probeStatistics(DeviceDTO device, Long managedObjectId, 
			Map<String, Object> params, Integer timeout) throws Throwable {
		
		String value = null;
		ServiceInstance si = null;
		
		logger.info("Datastore Usage Counter started");
		try {
			String address = (String) params.get("host");
			String username = (String)params.get("user");
			String password = (String)params.get("password");
			String datastore = (String)params.get("datastoreName");
			
			si = VMwareHost.getConnection(address, username, password);
	        String parentName = null;
	        String datastoreName = null;
	        /* Datastore name may be given as "parent\name" */
	        int index = datastore.indexOf('\\');
	        // Only the first backslash splits the value: "dc1\ds1" gives parent dc1 and name ds1,
	        // while "a\b\c" gives parent a and name b\c.
	        if (index != -1) {
	        	parentName = datastore.substring(0, index);
	        	datastoreName = datastore.substring(index + 1);
	        } else {
	        	datastoreName = datastore;
	        }
	        List<ManagedEntity> entities = VMwareHost.findEntities("Datastore", datastoreName, false, si);
	        Datastore ds = null;
	        for(ManagedEntity entity: entities) {
	        	// With a parent given, the first returned entity whose parent's name matches is
	        	// taken, and the entity's own name is not compared here. Without a parent, the
	        	// entity's name must equal datastoreName exactly.
	        	if (parentName != null) {
	        		ManagedEntity me = entity.getParent();
	        		if (me != null) {
	        			if (me.getName().equals(parentName)) {
	        				ds = (Datastore)entity;
	        		        break;
	        			}
	        		}
	        	} else {
	        		if (entity.getName().equals(datastoreName)) {
	        			ds = (Datastore)entity;
	        			break;
	        		}
	        	}
	        }
	        if (ds == null) {
	        	throw new Exception(datastoreName + " could not be found");
	        }		
			DatastoreInfo dsi = ds.getInfo();
			if (dsi != null) {
				Long freeSpace = dsi.getFreeSpace();
				DatastoreSummary dss = ds.getSummary();
				if (dss != null) {
					Long capacity = dss.getCapacity();
					// This is the used share of capacity, rounded to the nearest whole percent.
					// Capacity 200 with free space 50 gives 150*100.0/200 = 75.0, so "75".
					// Capacity 3 with free space 1 gives 66.67, so "67".
					value = Long.toString(Math.round((capacity-freeSpace)*100.0/capacity));
					logger.info("Datastore Usage Counter finished");
				} else {
					throw new Exception("Datastore capacity could not be retrieved.");
				}
			} else {
				throw new Exception("Datastore free space could not be retrieved.");
			}
		} catch (InvalidProperty e) {
			logger.error("Invalid property specified: " + e.getMessage());
			throw new VxGeneralException(e.getMessage(), e.getCause());
		} catch (RemoteException e) {
			logger.info("Error while communicating with VMware server: " + e.getMessage());
			throw new VxGeneralException("Connection error. Verify connection to the host, check user name and password.");
		} catch (MalformedURLException e) {
			logger.error("Unable to login. Malformed URL. " + e.getMessage());
			throw new VxGeneralException("Connection error. Verify host address.");
		} catch (Throwable t) {
			logger.error("Could not retrieve counter value: " + t.getMessage());
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
		return value;
	}
	
	private String getDatastoreNames(long managedObjectId) {
		String result = "";

		if(managedObjectId == 0L){
			return result;
		}

		String username="", password="", address="";
		// A code that appears more than once keeps its last value, and a missing code leaves its
		// initial empty string.
		Collection<ManagedObjectSpecificDataDTO> applicationProperties = this.getCoreReference().getManagedApplicationSpecificParameters(managedObjectId);
		for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {
			if ("user".equals(mosdDTO.getCode())) 
				username = mosdDTO.getValue();
			else if ("password".equals(mosdDTO.getCode()))
				password = mosdDTO.getValue();
			else if ("host".equals(mosdDTO.getCode()))
				address = mosdDTO.getValue();
		}
		try {
			ServiceInstance si = VMwareHost.getConnection(address, username, password);
	        List<ManagedEntity> entities = VMwareHost.findEntities("Datastore", null, false, si);
	        StringBuilder sb = new StringBuilder();
			// Each entry is written as parent\name followed by a semicolon, or just the name when
			// there is no parent. Two datastores under dc give "dc\ds1;dc\ds2" once the trailing
			// semicolon is dropped.
			for(ManagedEntity entity: entities) {
				ManagedEntity me = entity.getParent();
				if (me != null) {
					sb.append(me.getName());
					sb.append("\\");
				}
				sb.append(entity.getName());
				sb.append(";");
			}
			
			result = sb.toString();
			if(result.length() > 0)
				result = result.substring(0, result.length() - 1);
		} catch (RemoteException e) {
			logger.error("Error while communicating with VMware server. " + e.getMessage());
		} catch (MalformedURLException e) {
			logger.error("Unable to login. Malformed URL." + e.getMessage());
		} catch (Throwable t) {
			logger.error("Load VMwareHost properties error: " + t.getMessage());
		}
				
		return result;
	}

	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
			boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();

		result.setCredentialType(getCredentialType());
		result.setName(getName());

		result.setType(getName());

		if (populateParameters) {

			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			// probeStatistics later reads one chosen entry back from params under this same
			// datastoreName key, in the parent\name form this list uses.
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("datastoreName", "StringList", "", true);
			// An id of 0 passes this check, but getDatastoreNames returns at once for it without
			// connecting.
			if (managedObjectId != null && managedObjectId >= 0) {
				String datastoreNames = getDatastoreNames(managedObjectId);
				param.setDefaultValue(datastoreNames);
			}
			params.add(param);

			result.setParameters(params);
		}

		return result;
	}

	public String validateParam(String paramName, Object paramValue) {
		return "";
	}
}
