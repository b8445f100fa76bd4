// Stand-in for a VMware server: govmomi's simulator with the ESX model, set up for the module's vijava 5.1.
// Plain http on -listen; the adapter (stubs/java/vsphere/SdkAdapter.java) serves it over https.
package main

import (
	"flag"
	"fmt"
	"html"
	"io"
	"log"
	"net/http"
	"regexp"
	"strings"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/esx"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const welcomePage = `<html><head><meta http-equiv="Content-Type" content="text/html; charset=utf-8">
<meta name="description" content="VMware ESXi 5.1 Welcome"><title>VMware ESXi 5.1</title></head>
<body><h1>VMware ESXi 5.1</h1></body></html>`

// perfManager answers QueryPerfCounter from the simulator's counter list.
type perfManager struct {
	simulator.PerformanceManager
}

func (p *perfManager) QueryPerfCounter(req *types.QueryPerfCounter) soap.HasFault {
	body := &methods.QueryPerfCounterBody{Res: new(types.QueryPerfCounterResponse)}
	for _, id := range req.CounterId {
		for _, info := range p.PerfCounter {
			if info.Key == id {
				body.Res.Returnval = append(body.Res.Returnval, info)
			}
		}
	}
	return body
}

// QueryPerf without maxSample answers every sample that the server keeps: an hour of 20 s samples.
func (p *perfManager) QueryPerf(ctx *simulator.Context, req *types.QueryPerf) soap.HasFault {
	for i := range req.QuerySpec {
		if req.QuerySpec[i].MaxSample == 0 {
			req.QuerySpec[i].MaxSample = 180
		}
	}
	return p.PerformanceManager.QueryPerf(ctx, req)
}

// guestOps holds a VM's guest operations that the simulator lacks, registered as "VmGuestOps" beside the VM.
type guestOps struct {
	vm *simulator.VirtualMachine
}

func (g *guestOps) Reference() types.ManagedObjectReference {
	return types.ManagedObjectReference{Type: "VmGuestOps", Value: g.vm.Self.Value}
}

func (g *guestOps) fault() *soap.Fault {
	if g.vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOn {
		return simulator.Fault("", &types.InvalidPowerState{RequestedState: types.VirtualMachinePowerStatePoweredOn, ExistingState: g.vm.Runtime.PowerState})
	}
	if g.vm.Guest.ToolsRunningStatus != string(types.VirtualMachineToolsRunningStatusGuestToolsRunning) {
		return simulator.Fault("", &types.ToolsUnavailable{})
	}
	return nil
}

func (g *guestOps) RebootGuest(req *types.RebootGuest) soap.HasFault {
	body := &methods.RebootGuestBody{Fault_: g.fault()}
	if body.Fault_ == nil {
		body.Res = new(types.RebootGuestResponse)
	}
	return body
}

func (g *guestOps) StandbyGuest(req *types.StandbyGuest) soap.HasFault {
	body := &methods.StandbyGuestBody{Fault_: g.fault()}
	if body.Fault_ == nil {
		body.Res = new(types.StandbyGuestResponse)
	}
	return body
}

var (
	userName   = regexp.MustCompile(`<userName>([^<]*)</userName>`)
	password   = regexp.MustCompile(`<password>([^<]*)</password>`)
	guestCall  = regexp.MustCompile(`<(RebootGuest|StandbyGuest)\b`)
	thisOfCall = regexp.MustCompile(`<_this type="VirtualMachine"`)
)

// front checks logins against the accounts, sends the guest operations to guestOps and serves the welcome page.
func front(sdk http.Handler, accounts map[string]string) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if r.URL.Path == "/" {
			w.Header().Set("Content-Type", "text/html")
			fmt.Fprint(w, welcomePage)
			return
		}
		if r.Method == http.MethodPost {
			raw, _ := io.ReadAll(r.Body)
			body := string(raw)
			if strings.Contains(body, "<Login") {
				u, p := userName.FindStringSubmatch(body), password.FindStringSubmatch(body)
				if u == nil || p == nil || accounts[html.UnescapeString(u[1])] != html.UnescapeString(p[1]) {
					body = password.ReplaceAllString(body, "<password></password>")
				}
			}
			if guestCall.MatchString(body) {
				body = thisOfCall.ReplaceAllString(body, `<_this type="VmGuestOps"`)
			}
			r.Body = io.NopCloser(strings.NewReader(body))
			r.ContentLength = int64(len(body))
		}
		sdk.ServeHTTP(w, r)
	})
}

func main() {
	listen := flag.String("listen", "127.0.0.1:8990", "address to serve on")
	users := flag.String("users", "root:secret", "accounts that may log in, as user:password,user:password")
	flag.Parse()

	accounts := map[string]string{}
	for _, account := range strings.Split(*users, ",") {
		if parts := strings.SplitN(account, ":", 2); len(parts) == 2 {
			accounts[parts[0]] = parts[1]
		}
	}

	// The model holds samples for the VMs' disk.usage.average (131073) but leaves it out of their available metrics.
	esx.VmMetrics = append(esx.VmMetrics, types.PerfMetricId{CounterId: 131073, Instance: ""})
	model := simulator.ESX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	si := simulator.Map.Get(vim25.ServiceInstance).(*simulator.ServiceInstance)
	si.Content.About.ApiVersion = "5.1"
	pm := simulator.Map.Get(*si.Content.PerfManager).(*simulator.PerformanceManager)
	simulator.Map.Put(&perfManager{*pm})
	// The model's counters come from an ESXi 6.5 recording; ESXi 5.1 labels mem.usage "Usage".
	for i := range pm.PerfCounter {
		if pm.PerfCounter[i].GroupInfo.GetElementDescription().Key == "mem" && pm.PerfCounter[i].NameInfo.GetElementDescription().Key == "usage" {
			pm.PerfCounter[i].NameInfo.GetElementDescription().Label = "Usage"
		}
	}

	// The ESX model's datacenter lists a datastore that the model never creates: list the ones it has.
	for _, entity := range simulator.Map.All("Datacenter") {
		dc := entity.(*simulator.Datacenter)
		dc.Datastore = nil
		for _, ds := range simulator.Map.All("Datastore") {
			dc.Datastore = append(dc.Datastore, ds.Reference())
		}
	}
	// Each host's capabilities, network capabilities and configuration (its virtual NICs), memory and service systems,
	// which the model leaves out.
	for _, entity := range simulator.Map.All("HostSystem") {
		host := entity.(*simulator.HostSystem)
		host.Capability = &types.HostCapability{RecursiveResourcePoolsSupported: true, RebootSupported: true, ShutdownSupported: true,
			VmotionSupported: true, MaxSupportedVMs: 1200, MaxRunningVMs: 1024, MaxSupportedVcpus: 32, NfsSupported: true,
			IscsiSupported: true, VlanTaggingSupported: true, NicTeamingSupported: true, MaintenanceModeSupported: true}
		network := simulator.Map.Get(*host.ConfigManager.NetworkSystem).(*simulator.HostNetworkSystem)
		network.Capabilities = host.Config.Capabilities
		network.NetworkConfig = &types.HostNetworkConfig{}
		for _, nic := range host.Config.Network.Vnic {
			spec := nic.Spec
			network.NetworkConfig.Vnic = append(network.NetworkConfig.Vnic, types.HostVirtualNicConfig{Device: nic.Device, Portgroup: nic.Portgroup, Spec: &spec})
		}
		simulator.Map.Put(&mo.HostMemorySystem{ExtensibleManagedObject: mo.ExtensibleManagedObject{Self: *host.ConfigManager.MemoryManager},
			VirtualMachineReservationInfo: &types.VirtualMachineMemoryReservationInfo{VirtualMachineMax: host.Summary.Hardware.MemorySize,
				AllocationPolicy: "swapSome"}})
		simulator.Map.Put(&mo.HostServiceSystem{ExtensibleManagedObject: mo.ExtensibleManagedObject{Self: *host.ConfigManager.ServiceSystem},
			ServiceInfo: *host.Config.Service})
	}
	for i, entity := range simulator.Map.All("VirtualMachine") {
		vm := entity.(*simulator.VirtualMachine)
		ip := fmt.Sprintf("192.0.2.%d", 10+i)
		mac := fmt.Sprintf("00:50:56:00:00:%02x", 10+i)
		for _, device := range vm.Config.Hardware.Device {
			if card, ok := device.(types.BaseVirtualEthernetCard); ok {
				card.GetVirtualEthernetCard().MacAddress = mac
			}
		}
		boot := time.Now()
		vm.Runtime.BootTime = &boot
		vm.Guest.ToolsStatus = types.VirtualMachineToolsStatusToolsOk
		vm.Guest.ToolsRunningStatus = string(types.VirtualMachineToolsRunningStatusGuestToolsRunning)
		vm.Guest.GuestState = "running"
		vm.Guest.GuestId = vm.Config.GuestId
		vm.Guest.GuestFullName = vm.Config.GuestFullName
		vm.Guest.IpAddress = ip
		vm.Guest.Net = []types.GuestNicInfo{{
			Network:    "VM Network",
			IpAddress:  []string{ip},
			MacAddress: mac,
			Connected:  true,
			IpConfig:   &types.NetIpConfigInfo{IpAddress: []types.NetIpConfigInfoIpAddress{{IpAddress: ip, PrefixLength: 24}}},
		}}
		vm.Guest.Disk = []types.GuestDiskInfo{{DiskPath: "/", Capacity: int64(20+10*i) << 30, FreeSpace: int64(5+i) << 30}}
		if i == 1 { // a disk whose size the tools have not reported yet
			vm.Guest.Disk = append(vm.Guest.Disk, types.GuestDiskInfo{DiskPath: "/boot"})
		}
		simulator.Map.Put(&guestOps{vm})
	}

	simulator.DefaultLogin = nil
	model.Service.Listen = nil
	server := model.Service.NewServer()
	defer server.Close()
	log.Printf("VMware server stand-in on http://%s/sdk", *listen)
	log.Fatal(http.ListenAndServe(*listen, front(model.Service.ServeMux, accounts)))
}
