/*
 * Reads one VMware performance counter value from a host, and lists the counters a host offers as
 * an XML tree. probeStatistics splits a quoted, dot-separated counter string from its params,
 * connects through VMwareHost, finds the named entity and asks CounterQuery and QueryPerformer for
 * one value. getCounters reads host, user and password from the managed object's stored parameters
 * and emits nested nodes for entity type, entity name, counter group and counter. The names at
 * those levels match the parts probeStatistics parses. Both methods do their VMware work while
 * holding the VMwareHostMonitor class lock. getCounters uses the core reference, so
 * setCoreReference must be called before it.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.CounterQuery;
import fenberen.bss.enetworkmanagementsystem.modules.QueryParameters;
import fenberen.bss.enetworkmanagementsystem.modules.QueryPerformer;
import fenberen.bss.enetworkmanagementsystem.modules.VMwareHost;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.VMwareHostMonitor;

public class VMwareHostCounter implements CounterProbingModule, SelfDescribing, CoreReferenceRequired {
	/**
	 * Returned by getName, which getDefinition uses as both the name and the type of the
	 * definition.
	 */
	private static final String counterName = "VMware Counter";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger
			.getLogger(VMwareHostCounter.class);
	
	public static final String READ_COUNTERS_TREE_OPERATION = "readCountersTree";
	/**
	 * Refresh rate passed to getAvailableCountersDetails when the provider summary reports none.
	 */
	private static final int DEFAULT_REFRESH_RATE = 20;
	
	public static String getName()
	{
		return counterName;
	}
	

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	@Override
	public CredentialType getCredentialType() {

		return CredentialType.NO_CREDENTIAL;
	}

	@Override
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	@Override
	public ICoreModule getCoreReference() {

		return coreReference;
	}

	/**
	 * Stays null until setCoreReference is called.
	 */
	private ICoreModule coreReference = null;
	
	@Override
	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		
		throw new RuntimeException("not implemented");
	}

	@Override
	public String probeStatistics(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		String value = null;
		logger.info("VMwareHost counter started");

		ServiceInstance si = null;
		try {
			// These keys match the codes getCounters looks up among the managed object's stored
			// parameters.
			String address = (String) params.get("host");
			String username = (String) params.get("user");
			String password = (String) params.get("password");
			String counter  = (String) params.get("counter");	
			// Expected form: "entityType"."entityName"."group"."name (rollupType, unit) instance"
			String[] counterParams = counter.split("\"\\.");
			
			// Splitting on a quote followed by a dot turns "HostSystem"."esx1"."CPU"."Usage
			// (average, percent) 0" into four parts; substring(1) drops the opening quote of each
			// of the first three, giving HostSystem, esx1 and CPU, while the fourth part keeps
			// both of its quotes.
			String entityType = counterParams[0].substring(1).trim();
			String entityName = counterParams[1].substring(1).trim(); 
			String group =	counterParams[2].substring(1).trim();
			String fullCounterName = counterParams[3];
			// lastIndexOf is used so parentheses inside the counter label stay in the name; for
			// "Usage (average, percent) 0" this gives the name Usage, the couple "average,
			// percent" and the instance 0, and the final character, the closing quote, is cut off.
			int nameEnd = fullCounterName.lastIndexOf("(");
			int instanceBegin = fullCounterName.lastIndexOf(")"); 

			String simpleCounterName = fullCounterName.substring(1, nameEnd).trim();
			String couple =  fullCounterName.substring(nameEnd +1, instanceBegin);
			String instance = fullCounterName.substring(instanceBegin +1, fullCounterName.length()-1).trim();
			// Only the rollup type is kept and the unit is dropped. If the couple has no comma,
			// substring throws, and the Throwable handler below rethrows it as a
			// VxGeneralException.
			int coupleIndex = couple.indexOf(",");
			String rollupType =couple.substring(0, coupleIndex);
			
			// Holding the lock means this connection and query never overlap getCounters or any
			// other code that locks the same class.
			synchronized (VMwareHostMonitor.class) {
				si = VMwareHost.getConnection(address, username, password);

				/* Look up the entity named in the counter string
				 */
				List<ManagedEntity> entities = VMwareHost.findEntities(entityType, entityName, true, si);

				// An empty result ends up in the Throwable handler, so the caller sees the entity
				// name in the exception message.
				if (entities.size() == 0) {
					throw new Exception(entityName + " could not be found");
				}

				// When several entities share the name, the first one returned is queried.
				ManagedEntity me = entities.get(0);
				PerformanceManager pm = si.getPerformanceManager();
				// One QueryParameters entry, so getSimpleQueryResult yields a single value string.
				QueryParameters[] qp = new QueryParameters[1];
				qp[0] = new QueryParameters(group, simpleCounterName, rollupType, instance);

				CounterQuery cq = new CounterQuery(qp, me);
				QueryPerformer queryPerf = new QueryPerformer(cq);
				value = queryPerf.getSimpleQueryResult(pm);
			}
			logger.info("VMwareHost counter finished");
		} catch (InvalidProperty e) {
			// InvalidProperty is a vim25 fault and therefore also a RemoteException, so it has to
			// be caught before the RemoteException handler.
			logger.error("Invalid property specified: " + e.toString());
			throw new VxGeneralException(e.toString(), e.getCause());
		} catch (RemoteException e) {
			logger.info("Error while communicating with VMware server: " + e.toString());
			// The original exception is replaced by a fixed message with no cause attached, and it
			// is logged only at info level.
			throw new VxGeneralException("Connection error. Verify connection to the host, check user name and password.");
		} catch (MalformedURLException e) {
			logger.error("Unable to login. Malformed URL. " + e.getMessage());
			throw new VxGeneralException("Connection error. Verify host address.");
		} catch (Throwable t) {
			logger.error("Could not retrieve counter value: " + t.getMessage());
			// Everything else ends here, including index and parse errors from a malformed counter
			// string and the missing-entity case.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}

		return value;
	}


	public String getCounters(Long managedObjectId) {
		
		// Builds an XML tree: entity type / entity name / counter group / counter


		String result = "";
		// Each value stays empty when the managed object has no parameter with that code. If a
		// code appears more than once, the last one wins.
		String address = "";
		String username = "";
		String password = "";

		Collection<ManagedObjectSpecificDataDTO> parameters = getCoreReference().getManagedApplicationSpecificParameters(managedObjectId);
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

		ServiceInstance si = null;
		try {
			synchronized (VMwareHostMonitor.class) {
				
				
				si = VMwareHost.getConnection(address, username, password);
				PerformanceManager pm = si.getPerformanceManager();
				
				// The grouping loop below only merges entities of one type when they come one
				// after another in this list.
				List<ManagedEntity> foundEntities = VMwareHost.findEntities("ManagedEntity", null, false, si);
				
				ArrayList<String> entities = new ArrayList<String>(); 
				
				entities.add("<?xml version=\"1.0\" encoding=\"windows-1250\"?>");
				entities.add("<root>");
				
				for (int i = 0; i < foundEntities.size(); i++)
				{
					PerfProviderSummary pps = null;
					ManagedEntity managedEntity = foundEntities.get(i);
					try 
					{
						// Entities that the performance manager rejects, or that the user may not
						// read, are left out of the tree entirely.
						pps = pm.queryPerfProviderSummary(managedEntity);
					} 
					catch (InvalidArgument e) 
					{
						
						continue;
					}
					catch (NoPermission e) 
					{
						continue;
					}
					
					// The provider summary of the first entity in a run supplies the refresh rate
					// for every entity of that run.
					String type = managedEntity.getMOR().getType();
					Boolean nodeAdded = false;
					String node = "";
					
					// Consecutive entities of the same type are grouped under one node
					for (int j = i; j < foundEntities.size(); j++)
					{
						ManagedEntity me = foundEntities.get(j);
						if (!me.getMOR().getType().equals(type)) {
							// Setting i to j-1 lets the outer i++ land on the first entity of the
							// next type; for types Host, Host, VM starting at 0, j stops at 2, i
							// becomes 1, then 2.
							i = j-1;
							break;
						}
						i = j;
						
						Boolean subnodeAdded = false;
						String subnode = "";
						CounterQuery cq = new CounterQuery(null, me);
							
						Integer refreshRate = pps.getRefreshRate();
						if (refreshRate == null) 
						{
							refreshRate = DEFAULT_REFRESH_RATE;
						}
							
						PerfCounterInfo[] pci = cq.getAvailableCountersDetails(pm, refreshRate);
						
						ArrayList<String> counters = new ArrayList<String>();
						
						if (pci != null) {
							for (int k = 0; k < pci.length; k++) {
								// The type node and the entity node are opened only once a counter
								// exists, so entities without counters add no nodes at all.
								if (!nodeAdded) {
									node = "<node name=\"" + type + "\" selectable=\"false\" selection=\"one\">";
									entities.add(node);
									nodeAdded = true;
								}
								if (!subnodeAdded) {
									subnode = "<node name=\"" + VMwareHost.escapeXml(me.getName()) + "\" selectable=\"false\" selection=\"one\">";
									entities.add(subnode);
									subnodeAdded = true;
								}
								
								PerfCounterInfo info = pci[k];
								
								boolean categoryAdded = false;

								// node is reused here as the group node; its exact string is the
								// key that groups counters in the counters list.
								node = "<node name=\"" + VMwareHost.escapeXml(info.getGroupInfo().getLabel()) + "\" selectable=\"false\" selection=\"one\">";
								
								// This relies on getCountersFound being indexed the same way as
								// the PerfCounterInfo array.
								String instance = cq.getCountersFound()[k].getInstance();
								// Yields text such as "Usage (average, percent) 0", the same shape
								// probeStatistics splits into name, rollup type and instance.
								String subnodeValues = info.getNameInfo().getLabel() + " (" + info.getRollupType().toString() + ", " + info.getUnitInfo().getKey() + ")";
								if (!instance.equals("")) {
									subnodeValues+= (" " + instance);
								}
								subnode = "<node name=\"" + VMwareHost.escapeXml(subnodeValues) + "\" selectable=\"true\">";
								
								// A new group appends its open tag, the counter, the counter's
								// close tag and, through categoryAdded, the group's close tag.
								// Later counters of the same group are inserted right after the
								// group's open tag, so they come out in reverse order.
								if (!counters.contains(node)) {
									counters.add(node);
									counters.add(subnode);
									counters.add("</node>");
									categoryAdded = true;
								}
								else {
									int index = counters.indexOf(node);
									counters.add(index+1, subnode);
									counters.add(index+2, "</node>");
								}
								
								if (categoryAdded) {
									counters.add("</node>");
								}
								
							}
						}
						
						// The groups of this entity go inside its entity node, which is closed
						// only if it was opened.
						entities.addAll(counters);
						if (subnodeAdded) {
							entities.add("</node>");
						}
					}
					// Closes the type node after every entity of the run has been processed.
					if (nodeAdded) {
						entities.add("</node>");
					}
					
				}
				entities.add("</root>");
				StringBuilder sb = new StringBuilder();
				// Each entry becomes one line of the result.
				for (String line : entities) {
					sb.append(line);
					sb.append("\n");
				}
				
				result = sb.toString();
			}
		} catch (InvalidProperty e) {
			// Failures are only logged. Because result is assigned only after the whole tree is
			// built, any error makes the method return the empty string.
			logger.error("Invalid property specified: " + e.toString());
		} catch (MalformedURLException e) {
			logger.error("Unable to login. Malformed URL." + e.toString());

		} catch (RemoteException e) {
			logger.info("Error while communicating with VMware server: " + e.toString());

		} catch (Throwable t) {
			logger.error("Could not retrieve available counters: " + t.getMessage());
		}
		return result;
	}



	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters) {
		// lang, managedObjectId and address are not used; the definition is the same for every
		// call.
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			
			
			// Declares the single counter parameter, a TreeSelector, whose chosen value reaches
			// probeStatistics under the key counter.
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("counter", "TreeSelector", "", true); 
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererType", "panelRenderer"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererCreationPolicy", "once"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("scopeName", "commonScope"));
			// Names the client-side renderer class for this parameter; the three properties above
			// are attached with it.
			param.setRendererClass("vmware.counter.specificParams.SpecificParametersRenderer");
			params.add(param);
			result.setParameters(params);
		}
		return result;
	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		return "";
	}

}
