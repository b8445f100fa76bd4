package fenberen.bss.enetworkmanagementsystem.modules;

import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;

import java.rmi.RemoteException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * VMware performance counter query class. Contains logic for searching and retrieving VMware performance counter values.
 * 
 *
 */
public class CounterQuery {

	/* Query parameters */
	private QueryParameters[] queryParams;
	
	/* Collection of found counters */
	private PerfMetricId[] countersFound;
	
	/* Number of counters found using counterQuery */
	private int countersFoundNumber;

	/* VMware managed entity */
	private ManagedEntity me;
	
	/* VMware's performance counters information collection */
	private PerfCounterInfo[] pci;
	
	/* VMware's performance provider summary (contains probing interval for the managed entity) */
	private PerfProviderSummary pps;

	/* Logger */
	private static final Logger logger = Logger.getLogger(CounterQuery.class);
	
	/* Default performance sampling interval */
	private static final int DEFAULT_REFRESH_RATE = 20;
	
	/**
	 * Constructor.
	 * @param queryParams Query parameters for counters to be found by counterQuery
	 * @param me The entity on which counters are to be found
	 */
	public CounterQuery(QueryParameters[] queryParams, ManagedEntity me) {
		setQueryParams(queryParams);
		this.me = me;
	}
	
	/**
	 * Query parameters getter.
	 * 
	 * @return Query parameters.
	 * @see QueryParameters
	 */
	public QueryParameters[] getQueryParams() {
		// Returns a shallow copy, so reordering the returned array does not change the query.
		return Arrays.copyOf(queryParams, queryParams.length);
	}
	
	/**
	 * Query parameters setter.
	 * 
	 * @param queryParams New query parameters.
	 * @see QueryParameters
	 */
	public void setQueryParams(QueryParameters[] queryParams) {
		// A null array is ignored and the previous parameters are kept. The copy is shallow, so
		// the caller can later reorder its own array without affecting this query, but the
		// QueryParameters objects are shared.
		if(queryParams != null) {
			this.queryParams = Arrays.copyOf(queryParams, queryParams.length);
		}
	}

	/**
	 * Getter for number of counters found after VMware search.
	 * 
	 * @return Number of counters found.
	 * @see searchCounters
	 */
	public int getCountersFoundNumber() {
		return countersFoundNumber;
	}

	/**
	 * Getter for collection of counters found, stored in VMware-specific performance counter metrics.
	 * 
	 * @return Collection of counters found, stored in VMware-specific performance counter metrics.
	 * @see searchCounters
	 */
	public PerfMetricId[] getCountersFound() {
		return countersFound;
	}
	
	/**
	 * Get detailed information about each available from the entity provided performance counter metric. Entity is defined
	 * by the managed object provided in the CounterQuery constructor. Gets metric information from the provided PerformanceManager
	 * object. The information acquired is a list of PerfCounterInfo objects, which can be searched by this class' methods and 
	 * probably can be used in some external methods. RefreshRate is used from the managed entity description - PerfProviderSummary
	 * object.
	 * 
	 * @param pm PerformanceManager object. Must be provided.
	 * @param refreshRate RefreshRate for the entity. Probing interval is used to get information about metric. 
	 * 
	 * @return PerfCounterInfo[] collection of available metrics.
	 */
	public PerfCounterInfo[] getAvailableCountersDetails(PerformanceManager pm, Integer refreshRate) {
		PerfCounterInfo[] result = null;
		try {
			// This briefly fills countersFound with every available metric. prepareQuery then
			// overwrites it with the search result, so callers see the full list only between
			// these two steps.
			countersFound = pm.queryAvailablePerfMetric(me, null, null, refreshRate);
			if (countersFound != null) {
				int[] counterIds = new int[countersFound.length];
				for (int i = 0; i < counterIds.length; i++) {
					counterIds[i] = countersFound[i].getCounterId();
				}
				// Counter ids are passed in the same order as the available metrics. The result is
				// null when the entity reports no metrics or either remote call fails.
				result = pm.queryPerfCounter(counterIds);
			}
		} catch (RuntimeFault e) {
			logger.error("Runtime fault while retrieving VMware counters details: ", e);
		} catch (RemoteException e) {
			logger.error("Remote exception while retrieving VMware counters details: ", e);
		}
		return result;
	}
	
	/**
	 * Prepares the query for the counters specified in QueryParameters. Retrieves the performance provider summary and the
	 * available counters of the managed entity via the PerformanceManager object (both are kept after the first call), searches
	 * them for the specified counters and returns a PerfQuerySpec object with the search query to be performed later by other
	 * classes. The entity's refresh rate is used as the query interval; if none is reported, the default one is used.
	 * Since a counter is searched by its Group, Name and RollupType parameters, only one can be found for each query parameter.
	 * 
	 * @param pm PerformanceManager object
	 * 
	 * @return PerfQuerySpec object
	 */
	public PerfQuerySpec prepareQuery(PerformanceManager pm) {
		PerfQuerySpec result = new PerfQuerySpec();
		
		try {
			// The provider summary and counter details are fetched once and reused by later calls.
			// Counters that appear on the server afterwards are not seen. If the details lookup
			// returned null, pci stays null and the lookup is retried on the next call.
			if (pps == null) {
				pps = pm.queryPerfProviderSummary(me);
			}
			Integer refreshRate = pps.getRefreshRate();		
			if (refreshRate == null) {
				// The fallback is used as the interval id, both here and in the metric lookup.
				refreshRate = DEFAULT_REFRESH_RATE;
			}	
			if (pci == null) {
				pci = getAvailableCountersDetails(pm, refreshRate);
			}
			// searchCounters resets countersFoundNumber, which sizes the compacted array below, so
			// it must run first.
			countersFound = searchCounters(pci);
			
			/* Prepare collection, but remove all null values */
			PerfMetricId[] countersFoundFinal = new PerfMetricId[countersFoundNumber];
			// Drops unfound entries but keeps query-parameter order. For example, parameters A, B,
			// C with B missing give [a, null, c] and then [a, c].
			int j = 0;
			for (int i = 0; i < countersFound.length; i++) {
				if (countersFound[i] != null) {
					countersFoundFinal[j] = countersFound[i];
					j++;
				}
			}
			
			result.setEntity(me.getMOR());
			result.setFormat("normal");
			result.setIntervalId(refreshRate);
			result.setMetricId(countersFoundFinal);
		} catch (RuntimeFault e) {
			logger.error("Runtime fault while preparing VMware counter query: " + e.getMessage());
		} catch (RemoteException e) {
			logger.error("Remote exception while preparing VMware counter query: " + e.getMessage());
		}
		// After a RuntimeFault or RemoteException, the returned spec has no entity, interval or
		// metrics set.
		return result;
	}
	
	/**
	 * Search for the counters specified in QueryParameters, among all of the pci elements. Number of found counters does not
	 * depend on how many elements are in PerfCounterInfo[] array - only searches for counters, specified in QueryParameters.
	 * searchCounters looks for all the counters and returns a collection sized exactly as query parameters, with null
	 * elements for counters not found.
	 * 
	 * @param pci PerfCountersInfo array, containing all currently available metrics infromation
	 * 
	 * @return PerfMetricId array of metrics, found among the PerCountersInfo, which were provided.
	 */
	private PerfMetricId[] searchCounters(PerfCounterInfo[] pci) {

		// Slot i belongs to query parameter i, and a slot that stays null means that parameter was
		// not found.
		PerfMetricId[] result = new PerfMetricId[queryParams.length];
		countersFoundNumber = 0;
		if (pci != null) {
			for (PerfCounterInfo counterInfo : pci) {
				for (int i = 0; i < queryParams.length; i++) {
					// The group and name labels must match exactly, and the rollup is compared
					// through its toString form. Only an empty slot is filled, so the first
					// matching counter wins. The break stops one counter from filling two
					// parameters.
					if (queryParams[i].getGroup().equals(counterInfo.getGroupInfo().getLabel()) &&
						queryParams[i].getName().equals(counterInfo.getNameInfo().getLabel()) &&
						queryParams[i].getRollupType().equals(counterInfo.getRollupType().toString()) &&
						result[i] == null) {
						result[i] = new PerfMetricId();
						result[i].setCounterId(counterInfo.getKey());
						result[i].setInstance(queryParams[i].getInstance());
						countersFoundNumber++;
						break;
					}
				}
				// Stops scanning once every parameter has a counter.
				if (countersFoundNumber == queryParams.length) {
					return result;
				}
			}
		}		
		return result;
	}
}
