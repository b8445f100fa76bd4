package fenberen.bss.enetworkmanagementsystem.modules;

import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.PerformanceManager;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class, responsible for performing found by CounterQuery counters query. Uses PerformanceManager from VMware API library
 * to query the counters on the VMware server.
 */
public class QueryPerformer {
	
	/* Counter query whose counters are queried by this performer */
	private CounterQuery counterQuery;
	
	/* Logger */
	private static final Logger logger = Logger.getLogger(QueryPerformer.class);
	
	/**
	 * Constructor.
	 * @param counterQuery New initial CounterQuery
	 */
	public QueryPerformer(CounterQuery counterQuery) {
		setCounterQuery(counterQuery);
	}
	
	/**
	 * Counter query setter method.
	 * 
	 * @param counterQuery New counter query
	 */
	public void setCounterQuery(CounterQuery counterQuery) {
		this.counterQuery = counterQuery;
	}
	
	/**
	 * CounterQuery getter.
	 * 
	 * @return Current counterQuery
	 */
	public CounterQuery getCounterQuery() {
		return this.counterQuery;
	}
	
	/**
	 * Returns a String value for the counter's query. Should be used when there's only one counter to retrieve values
	 * for, more than one values cannot be returned by the method.
	 * 
	 * @param pm PerformanceManager object
	 * 
	 * @return Counter's value String representation
	 */
	public String getSimpleQueryResult(PerformanceManager pm) {
		String result = null;
		
		PerfMetricSeries[] counterResult = null;
		// prepareQuery also replaces the counter query's found counters, which getQueryResult
		// relies on.
		PerfQuerySpec querySpec = counterQuery.prepareQuery(pm);
		querySpec.setMaxSample(1);
		PerfEntityMetricBase[] values = null;
		try {
			 // The server is only queried when at least one counter was found. Otherwise the
			 // searched parameters are logged.
			 if ((querySpec.getMetricId() != null) && (querySpec.getMetricId().length > 0)) {
				 values = pm.queryPerf(new PerfQuerySpec[] { querySpec });
			 } else {
				StringBuilder sb = new StringBuilder();
				// A failure while building the message is logged, and whatever text was built so
				// far is still written out.
				try {
					sb.append(String.format("Could not get sample for object type=%s, value=%s, counters (group/name/rollup/instance/unit):", pm.getMOR().getType(), pm.getMOR().getVal()));
					QueryParameters[] params = counterQuery.getQueryParams();
					for (QueryParameters param: params) {
						sb.append("\n   ").append(param.getGroup()).append("/").append(param.getName()).append("/").append(param.getRollupType()).append("/").append(param.getInstance()).append("/").append(param.getUnit());
					}
				} catch (Throwable t) {
					logger.warn(t.getMessage());
				}
				logger.warn(sb.toString());
			 } 
		} catch (RuntimeFault e) {
			logger.error("Runtime fault while retrieving VMware counter result: " + e.getMessage());
		} catch (RemoteException e) {
			logger.error("Remote exception while retrieving VMware counter result: " + e.getMessage());
		}
		// Only the first entity, the first series and the first sample are read. The result stays
		// null when any of them is missing or the series is not integer-valued.
		if (values != null) {
			if (values[0] instanceof PerfEntityMetric) {
				PerfEntityMetric pem = (PerfEntityMetric)values[0];
				counterResult = pem.getValue();
				if (counterResult != null && counterResult[0] instanceof PerfMetricIntSeries) {
					PerfMetricIntSeries val = (PerfMetricIntSeries) counterResult[0];
					long[] sampleValues = val.getValue();
					result = Long.toString(sampleValues[0]);
				}
			}
		}
		return result;		
	}
	
	/**
	 * Returns detailed results of the query.
	 * 
	 * @param pm PerformanceManager object
	 * @param lastProbeOnly If true, the return value will represent the last result of all counters queried. If false - the return
	 * 		  value will represent all the historical probed values available.
	 * 
	 * @return 	Table of strings. Table[i][j] where i stands for the i'st probe's time stamp, j stands for j'st counter in order they are
	 * 		  	specified in query. For each table's row the time stamp will be a the last, i.e. for a row of [value, value, timestamp]
	 * 		  	we can say that it was timestamp when the last value was probed. Values in this row will be from the same probing time.
	 */
	public String[][] getQueryResult(PerformanceManager pm, boolean lastProbeOnly) {
		String[][] result = null;
		PerfMetricSeries[] countersResults = null;
		PerfSampleInfo[] countersSampleInfo = null;
		PerfQuerySpec querySpec = counterQuery.prepareQuery(pm);
		if (lastProbeOnly) {
			querySpec.setMaxSample(1);
		}
		// After prepareQuery this array is sized like the query parameters, with null for each
		// parameter that was not found.
		PerfMetricId[] countersFound = counterQuery.getCountersFound();
		int foundCountersNumber = 0;
		if (countersFound != null) {
			for (PerfMetricId metricId : countersFound) {
				if (metricId != null) {
					foundCountersNumber++;
				}
			}
		}
		PerfEntityMetricBase[] values = null;
		try {
			 values = pm.queryPerf(new PerfQuerySpec[] { querySpec });
		} catch (RuntimeFault e) {
			logger.error("Runtime fault while retrieving VMware counter result: " + e.getMessage());
		} catch (RemoteException e) {
			logger.error("Remote exception while retrieving VMware counter result: " + e.getMessage());
		}
		// The result stays null when the query failed or nothing was found.
		if ((values != null) && (foundCountersNumber > 0)) {
			if (values[0] instanceof PerfEntityMetric) {
				PerfEntityMetric pem = (PerfEntityMetric)values[0];
				countersResults = pem.getValue();
				countersSampleInfo = pem.getSampleInfo();
				
				/* Size depends on how many counters were provided by query parameters and on the time stamp additional column */
				result = new String[countersSampleInfo.length][counterQuery.getQueryParams().length + 1];
				
				if (countersResults != null) {
					List<Integer> foundElements = new LinkedList<Integer>();
					// The loop deliberately runs one step past the last series. That final step,
					// or any series that is not integer-valued, takes the else branch and fills
					// the timestamp column.
					for (int i = 0; i <= countersResults.length; i++) {
						if (i == 0) {
							// A mapping from series position to parameter column is built when
							// some parameters were not found or fewer series came back. For
							// example, with parameters A, B, C and B missing, series [a, c] map to
							// [0, 2], so c lands in column 2 and column 1 stays null.
							if (foundCountersNumber < counterQuery.getQueryParams().length || 
								foundCountersNumber > countersResults.length) {
								for (int j = 0; j < countersResults.length; j++) {
									for (int k = 0; k < countersFound.length; k++) {
										if ((countersFound[k] != null) && (countersResults[j].getId().getCounterId() == countersFound[k].getCounterId())) {
											foundElements.add(k);
										}
									}
									
								}
							}
						}
						if (i < countersResults.length && countersResults[i] instanceof PerfMetricIntSeries) {
							PerfMetricIntSeries val = (PerfMetricIntSeries) countersResults[i];
							long[] sampleValues = val.getValue();
							for (int j = 0; j < sampleValues.length; j++) {
								if (foundElements.size() > 0) {
									result[j][foundElements.get(i)] = Long.toString(sampleValues[j]);
								} else {
								result[j][i] = Long.toString(sampleValues[j]);
								}
							}
						} else {
							for (int j = 0; j < countersSampleInfo.length; j++) {
								// The timestamp is written as milliseconds since the epoch.
								result[j][counterQuery.getQueryParams().length] = Long.toString(countersSampleInfo[j].getTimestamp().getTime().getTime());
							}
						}
					}
				}
			}
		}
		return result;
	}
}
