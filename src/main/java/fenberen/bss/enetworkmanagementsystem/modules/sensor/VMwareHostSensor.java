/*
 * Checks the overall status of named VMware entities and reports how long the check took, and
 * describes its own configuration form. probe connects through VMwareHost with the host, user and
 * password parameters. It then resolves each entity listed in the counter parameter and compares
 * its status colour against the expected result under the chosen operator, throwing on a mismatch.
 * getDefinition builds the form, whose counter field carries an XML tree from getStateSensors;
 * that method connects using the managed object's stored parameters. The core reference set by
 * setCoreReference must be in place before getDefinition asks for populated parameters.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.TimeoutException;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.sensor.SensorProbingModule;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.VMwareHost;

/** eNMS VMwareHost sensor module, responsible for probing state sensors.
 * 
 */
public class VMwareHostSensor implements SensorProbingModule,
	CoreReferenceRequired, SelfDescribing {
    
    /**
      * Sensor name.
      */
    private static final String sensorName = "VMware Sensor";
    /**
      * Serial Version ID.
      */
    private static final long serialVersionUID = 1L;
    /**
      * Logger.
      */
    private static final Logger logger = Logger.getLogger(VMwareHostSensor.class);
    
    /**
      * @return the name of the sensor
      */
    public static String getName() {
	return sensorName;
    }

    /** 
      * @see com.veraxsystems.eNetworkManagementSystem.probing.sensor.SensorProbingModule#getCredentialType()
      */
     public CredentialType getCredentialType() {
     	// No credential is requested from the core; connection details arrive instead as plain
     	// host, user and password entries in the probe parameters.
     	return CredentialType.NO_CREDENTIAL;
     }

    /**
     * A reference to the ICoreModule. By implementing Core referenceRequired 
     * interface, any object could be a receiver of an invocation on setCoreReference. 
     */
    private ICoreModule coreReference = null;

    /**
     * Sets the reference to the core.
     * 
     * @param coreReference Reference to ICoreModule.
     */

    public void setCoreReference(ICoreModule coreReference) {
	// Must be called before getDefinition populates parameters, since getStateSensors reads the
	// managed object's data through this reference.
	this.coreReference = coreReference;
    }

    /**
     * Gets the reference to the core.
     * 
     * @return the reference to ICoreModule
     */

    public ICoreModule getCoreReference() {
	return coreReference;
    }

	/**
	 * Code for execution of sensor.
	 */
	public Float probe(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout, boolean discoveryLaunch,
			boolean acquireSingleSample) throws TimeoutException {
		// Returns the elapsed wall-clock milliseconds of the whole check only when every listed
		// entity passes; any mismatch or failure ends in an exception instead of a value.
		long start = 0;
		long timeElapsed = 0;
		boolean timeoutException = false;
		Float value = null;
		logger.info("VMwareHost sensor started");
		start = System.currentTimeMillis();
		ServiceInstance si = null;
                String expectedResultRaw = (String)params.get("expectedResult");
		// Maps user words to status colours, so "OK" becomes "green" and "OK, warning" becomes
		// "green, yellow", matching the text produced from getOverallStatus.
		String expectedResult = translateStateValue(expectedResultRaw, true);
		String operator = (String)params.get("operator");
		String result = null;
		
		try {
    		// Holds the VMwareHostMonitor class lock while connecting and during all lookups, so
    		// probes that share that lock run one at a time.
    		synchronized (VMwareHostMonitor.class) {
    			String address = (String)params.get("host");
    			String username = (String)params.get("user");
    			String password = (String)params.get("password");
    			si = VMwareHost.getConnection(address, username, password);

    			String counter = (String)params.get("counter");
    			// Entries are separated by a quote followed by a semicolon, and each is written as
    			// a quoted type, a dot and a quoted name:
    			// "HostSystem"."esx1";"VirtualMachine"."vm1" splits into "HostSystem"."esx1 and
    			// "VirtualMachine"."vm1".
    			String[] counters = counter.split("\";");
    			for (int i=0; i<counters.length; i++) {
    				// Splitting on quote-dot gives "HostSystem and "esx1; dropping the first
    				// character strips the leading quote from each part.
    				String sensorParams[] = counters[i].split("\"\\.");
    	    		String entityType = sensorParams[0].substring(1);
    	    		String entityName;
	    			// Only the last entry still ends in its closing quote, because the earlier
	    			// entries lost theirs in the entry split, so only there is the final character
	    			// cut as well.
	    			if (i == counters.length - 1)
	    				entityName = sensorParams[1].substring(1, sensorParams[1].length()-1);
	    			else
	    				entityName = sensorParams[1].substring(1, sensorParams[1].length());
    	    		List<ManagedEntity> entities = VMwareHost.findEntities(entityType, entityName, true, si);
    	    		// An empty match list fails the probe; when several entities match, only the
    	    		// first one is checked.
    	    		if(entities.size() == 0) {
    					logger.error(entityName + " could not be found");
    					throw new VxGeneralException(entityName + " could not be found.");
    	    		}
    	    		ManagedEntity me = entities.get(0);
                
    	    		result = me.getOverallStatus().toString();
    	    		// Operator "0" means equals: the single translated expected colour must match
    	    		// the status exactly.
    	    		if(operator.compareTo("0") == 0){
    	    			if (result == null || !result.equals(expectedResult)) {
    	    				String sensorName = (String)params.get("counter");
    	    				logger.error("Unexpected result for sensor: "+sensorName+" ("+entityName+"), expected: "+expectedResultRaw+", got: " + result);
    	    				// The message and the value are translated back to user words, so a
    	    				// "yellow" status is reported as "warning".
    	    				throw new VxUnexpectedValueException("Unexpected result for VMwareHost sensor ("+entityName+"), expected: "+expectedResultRaw+", got: " + translateStateValue(result, false), translateStateValue(result, false));
    	    			}
    	    		}
    	    		else if (operator.compareTo("1") == 0){
    	    			// Operator "1" means one of: the translated expected text is split on
    	    			// comma-space, so "OK, warning" accepts either green or yellow. Any other
    	    			// operator value skips the comparison, and the entity passes.
    	    			boolean success = false;
    	                String[] expectedValues = expectedResult.split(", ");
    	                for (int j = 0; j < expectedValues.length; j++) {
    	                        if (expectedValues[j].equals(result))
    	                                success = true;
    	                }
    	                if(!success) {
    						String sensorName = (String)params.get("counter");
    						logger.error("Unexpected result for sensor: "+sensorName+" ("+entityName+"), expected: "+expectedResultRaw+", got: " + result);
    	    				throw new VxUnexpectedValueException("Unexpected result for VMwareHost sensor ("+entityName+"), expected: "+expectedResultRaw+", got: " + translateStateValue(result, false), translateStateValue(result, false));
    	                }	    			
    	        	}
    			}
    		}
		}
		catch (RemoteException e) {
			// Connection and authentication failures come from the VMware calls as RemoteException
			// and are reported as a connection error.
			logger.info("Error while communicating with VMware server: " + e.toString());
			throw new VxGeneralException("Connection error. Verify connection to the host, check user name and password.");
		}catch (MalformedURLException e) {
			logger.error("Unable to login. Malformed URL. " + e.getMessage());
			throw new VxGeneralException("Connection error. Verify host address.");
		}
		catch (VxUnexpectedValueException e) {
			// Rethrown unchanged so that the catch-all below does not wrap the mismatch as a
			// general error.
			throw e;
		}
		catch (Throwable t) {
			// Other failures, including the entity-not-found error raised above, are rewrapped as
			// VxGeneralException with the original message and cause; the timeout branch runs only
			// when timeoutException is set.
			if (!timeoutException) {
				throw new VxGeneralException(t.getMessage(), t.getCause());
			} else {
				throw new TimeoutException(
						"VMwareHost does not respond in " + timeout + "ms.");
			}
		}

		timeElapsed = System.currentTimeMillis() - start;

		logger.info("VMwareHost sensor finished");

                //setting value to 1 if is equal 0.
		if(timeElapsed == 0){
			timeElapsed = 1;
		}

		// Even a successful probe that measured zero milliseconds reports 1.
		value = (float) timeElapsed;
		return value;
	}

	/**
	 * Translates state values shown to the user into status names, or status names back into
	 * values to be displayed for the user.
	 */
	private String translateStateValue(String state, boolean toStatusNames){
		// The replacements run in sequence over the whole string, so a list such as "OK, error" is
		// translated item by item; state must not be null, since replace is called on it directly.
		if(toStatusNames)
			return state.replace("unknown", "gray").replace("OK", "green").replace("warning", "yellow").replace("error", "red");
		else
			return state.replace("gray", "unknown").replace("green", "OK").replace("yellow", "warning").replace("red", "error");
	}

	/**
	 *The purpose of this function is to make queries to another objects and return data that will be written to params Map. 
	 * The UI will use paramsMap for showing the received data and let the user choose among them.  
	 */
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	/**
	 * Get the xml containing vmware entities to be displayed in the available parameters section.
	 * 
	 * @param managedObjectId
	 * @return results - xml containing vmware entities
	 */
	@SuppressWarnings("deprecation")
	private String getStateSensors(Long managedObjectId) {
		// Returns an empty string when the connection or any lookup fails, because each exception
		// is only logged.
		String result = "";
		String address = "";
		String username = "";
		String password = "";
		// Connection details come from the managed object's stored parameters with the codes user,
		// password and host; a missing code leaves that value empty.
		Collection<ManagedObjectSpecificDataDTO> parameters = getCoreReference()
				.getManagedApplicationSpecificParameters(managedObjectId);
		if (parameters != null) {
			for (ManagedObjectSpecificDataDTO mosdDTO : parameters) {
				if ("user".equals(mosdDTO.getCode())) {
					username = mosdDTO.getValue();
				} else if ("password".equals(mosdDTO.getCode())) {
					password = mosdDTO.getValue();
				} else if ("host".equals(mosdDTO.getCode())){
					address = mosdDTO.getValue();
				}
			}
		}
		
	    ServiceInstance si = null;
		try {
	    	si = VMwareHost.getConnection(address, username, password);
			List<ManagedEntity> foundEntities = VMwareHost.findEntities("ManagedEntity", null, false, si);
				
			ArrayList<String> entities = new ArrayList<String>();
			entities.add("<?xml version=\"1.0\" encoding=\"windows-1250\"?>");
			entities.add("<root>");
			
			// Groups entities by managed object reference type, keeping the order in which they
			// were found within each type.
			Map <String, List<ManagedEntity>> data = new HashMap<String, List<ManagedEntity>>();
			for (ManagedEntity me : foundEntities) {
				String type = me.getMOR().getType();
				List<ManagedEntity> list = data.get(type);
				if (list == null) {
					list = new ArrayList<ManagedEntity>();
					data.put(me.getMOR().getType(), list);
				}
				list.add(me);
			}
			
			// The TreeSet emits type nodes in sorted order. Each type node is not selectable,
			// while each entity child is, and entity names are passed through escapeXml.
			for (String type : new TreeSet<String>(data.keySet())) {
				String node = "<node name=\"" + type + "\" selectable=\"false\" selection=\"one\">";
				entities.add(node);
				for (ManagedEntity me : data.get(type)) {
					String subnode = "<node name=\"" + VMwareHost.escapeXml(me.getName()) + "\" selectable=\"true\" selection=\"one\">";
					entities.add(subnode);
					entities.add("</node>");
				}
				entities.add("</node>");
			}

			entities.add("</root>");
			StringBuilder sb = new StringBuilder();
			for (String line : entities) {
				sb.append(line);
				sb.append("\n");
			}
			result = sb.toString();
		} catch (InvalidProperty e) {
			logger.error("Invalid property specified: " + e.toString());
		} catch (MalformedURLException e) {
			logger.error("Unable to login. Malformed URL." + e.getMessage());
		} catch (RemoteException e) {
			logger.info("Error while communicating with VMware server: " + e.toString());
		} catch (Throwable t) {
			logger.error("Could not retrieve available state sensors: " + t.getMessage());
		} 
		return result;
	}

	/**
	 *  This function is a main function which is a point to getting data for User Iterface.  
	 *  It returns ProbingObjectDefinitionDTO that consists information for UI about 
	 *  the modules, that is possible to configure. In getName you have to insert the name of
	 *  the ProbingObjectDefinitionDTO, in Type the Type of probe. Parameters contain information
	 *  about User Interface fields that have to be filled out during configuration the sensor.  
	 */
	
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId,
		String address, boolean populateParameters) {
		// Name and type are both the sensor name; parameters are added only when
		// populateParameters is true, which is also the only case that triggers the VMware
		// connection in getStateSensors.
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO(); 
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());
		if(populateParameters){
			Collection <ProbingObjectParameterDefinitionDTO> params = new ArrayList <ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = null;
		
			// Offers the equals and one-of choices that probe handles.
			param = new ProbingObjectParameterDefinitionDTO("operator", "Collection", "equals (String);one of (String, String, ...)", true);
			params.add(param);
			
			// The default expected result is OK, the user word that probe translates to green.
			param = new ProbingObjectParameterDefinitionDTO("expectedResult", "String", "OK", true);
			params.add(param);
			
			param = new ProbingObjectParameterDefinitionDTO("counter", "TreeSelector", "", true);
			// The entity tree from getStateSensors is attached under vmwareEntitiesTree so that
			// the counter selector can show it; it is an empty string if the host cannot be
			// reached.
			ProbingObjectParameterAdditionalPropertyDTO xmlTree = new ProbingObjectParameterAdditionalPropertyDTO("vmwareEntitiesTree", getStateSensors(managedObjectId));
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(xmlTree);
			params.add(param);
			
		      
			result.setParameters(params);
		}
		return result;
	}

	public String validateParam(String paramName, Object paramValue) {
		return "";
	}
}
