/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class VirtualHostManagedObjectDTO {
	private String name;
	private String identifier;
	private String description;
	private Integer processors;
	private String location;
	private Integer cpuUsage;
	private Long ram;
	private Integer ramUsage;
	private Long disk;
	private Integer diskUsage;
	private String address;
	private String mac;
	private String system;
	private String startTime;
	private String status;

	public void setName(String name) {
		this.name = name;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProcessors(Integer processors) {
		this.processors = processors;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCpuUsage(Integer cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public void setRam(Long ram) {
		this.ram = ram;
	}

	public void setRamUsage(Integer ramUsage) {
		this.ramUsage = ramUsage;
	}

	public void setDisk(Long disk) {
		this.disk = disk;
	}

	public void setDiskUsage(Integer diskUsage) {
		this.diskUsage = diskUsage;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String toString() {
		return "name=" + name + ", uuid=" + identifier + ", description=" + description + ", cpus=" + processors
				+ ", cpuUsage=" + cpuUsage + ", ramMB=" + ram + ", ramUsage=" + ramUsage + ", diskGB=" + disk
				+ ", diskUsage=" + diskUsage + ", address=" + address + ", mac=" + mac + ", system=" + system
				+ ", location=" + location + ", startTime=" + startTime + ", status=" + status;
	}
}
