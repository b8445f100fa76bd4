package fenberen.bss.enetworkmanagementsystem.modules;

/**
 * VMware performance counter query parameters. Identifies one counter by its group, name and rollup type labels,
 * together with the instance the counter is to be queried for.
 * 
 * @see CounterQuery
 */
public class QueryParameters {

	/* Counter group label, e.g. "CPU" */
	private String group;
	
	/* Counter name label, e.g. "Usage" */
	private String name;
	
	/* Counter rollup type, e.g. "average" */
	private String rollupType;
	
	/* Counter instance, "" for the whole entity */
	private String instance;
	
	/* Counter unit */
	private String unit;

	/**
	 * Constructor.
	 * @param group Counter group label
	 * @param name Counter name label
	 * @param rollupType Counter rollup type
	 * @param instance Counter instance
	 */
	public QueryParameters(String group, String name, String rollupType, String instance) {
		this.group = group;
		this.name = name;
		this.rollupType = rollupType;
		this.instance = instance;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getRollupType() {
		return rollupType;
	}

	public String getInstance() {
		return instance;
	}

	public String getUnit() {
		return unit;
	}
}
