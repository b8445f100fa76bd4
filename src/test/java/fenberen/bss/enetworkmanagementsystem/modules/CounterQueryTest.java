/*
 * Checks how CounterQuery matches a list of QueryParameters against the counters the performance
 * manager reports for one host, and how QueryPerformer turns the matches into result rows. The
 * first test resolves the found metric ids back to "group/name/rollup" labels, which shows that
 * only matching counters are kept and that they stay in parameter order. The second test checks
 * that each result row has one column per parameter, null where no counter matched, plus a final
 * column holding a millisecond timestamp.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.PerformanceManager;

import org.junit.Test;

/** The counter search and the result columns that every page's counters rest on. */
public class CounterQueryTest extends ServerTestBase {
	/**
	 * The tests expect the summation rollups, CPU Usage and Memory Idle, to have no counter on the
	 * test host, and the two average rollups to match one counter each.
	 */
	private static final QueryParameters[] PARAMS = { new QueryParameters("CPU", "Usage", "average", ""),
			new QueryParameters("CPU", "Usage", "summation", ""), new QueryParameters("Memory", "Usage", "average", ""),
			new QueryParameters("Memory", "Idle", "summation", "") };

	@Test
	public void searchMatchesGroupNameAndRollupAndKeepsTheParameterOrder() throws Exception {
		PerformanceManager pm = server().getPerformanceManager();
		CounterQuery query = new CounterQuery(PARAMS, (HostSystem) entities("HostSystem")[0]);
		// The metric ids in the prepared query cover only the matched parameters, so their count
		// must agree with getCountersFoundNumber.
		PerfMetricId[] found = query.prepareQuery(pm).getMetricId();
		assertEquals(2, query.getCountersFoundNumber());
		assertEquals(2, found.length);
		String[] labels = new String[found.length];
		for (int i = 0; i < found.length; i++) {
			// Each id is looked up again so the comparison runs on readable labels, in the order
			// prepareQuery produced them.
			PerfCounterInfo info = pm.queryPerfCounter(new int[] { found[i].getCounterId() })[0];
			labels[i] = info.getGroupInfo().getLabel() + "/" + info.getNameInfo().getLabel() + "/" + info.getRollupType();
		}
		assertArrayEquals(new String[] { "CPU/Usage/average", "Memory/Usage/average" }, labels);
	}

	@Test
	public void resultPutsEachCounterInItsParametersColumn() throws Exception {
		CounterQuery query = new CounterQuery(PARAMS, (HostSystem) entities("HostSystem")[0]);
		String[][] result = new QueryPerformer(query).getQueryResult(server().getPerformanceManager(), true);
		// One row is expected, with columns 0 to 3 following the positions in PARAMS, so unmatched
		// entries 1 and 3 stay null.
		assertEquals(1, result.length);
		assertNotNull(result[0][0]);
		assertNull(result[0][1]);
		assertNotNull(result[0][2]);
		assertNull(result[0][3]);
		// The tolerance of 120000 ms lets the sample time be up to two minutes away from the local
		// clock.
		assertEquals(System.currentTimeMillis(), Long.parseLong(result[0][4]), 120000);
	}
}
