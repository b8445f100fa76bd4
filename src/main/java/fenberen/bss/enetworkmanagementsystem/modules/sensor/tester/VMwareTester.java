/*
 * Confirms that a URL response comes from a VMware ESXi host by scanning its meta tags.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor.tester;

import com.veraxsystems.eNetworkManagementSystem.core.sensor.tester.URLServiceTester;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Testing VMware instances.
 * 
 */

public class VMwareTester extends URLServiceTester {

	protected void scenario() throws IOException, ProtocolException {
		boolean success = false;
			
		// Parses the body read from the inherited connection.
		Source source = new Source(connection.getInputStream());
		
		List<Element> metas = source.getAllElements("meta");
		if(metas != null) {
			for(Element meta: metas) {
				String value = meta.getAttributeValue("content");
				// Only a content attribute naming both VMware and ESXi counts, and the first match
				// ends the scan.
				if(value != null && value.contains("VMware") && value.contains("ESXi")) {
					success = true;
					break;
				}
			}
		}
		// Without such a tag, the check fails with ProtocolException.
		if(!success)
			throw new ProtocolException();	
	}
}
