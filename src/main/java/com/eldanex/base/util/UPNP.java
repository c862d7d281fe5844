/*
 * Uses the weupnp library to find an internet gateway on the local network and to add, remove or
 * query port mappings. Each mapping sends an external port to the same port on this host. The
 * constructor throws when discovery finds no gateway. openPort picks the valid gateway again on
 * every call, while closePort and isOpen use the last one chosen. Failures in these three methods
 * are swallowed and reported as false or ignored.
 */
package com.eldanex.base.util;

import java.net.InetAddress;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

public class UPNP {

	GatewayDiscover gatewayDiscover;
	GatewayDevice activeGW;

	/**
	 * @throws Exception if no gateway is found
	 */
	public UPNP() throws Exception {

		// Create gateway discover object
		gatewayDiscover = new GatewayDiscover();

		// Discover possible gateways
		Map gateways = gatewayDiscover.discover();
		if (gateways.isEmpty()) {
			throw new Exception("UPNP.no gateways found");
		} else {
			this.activeGW = this.gatewayDiscover.getValidGateway();
		}
	}

	public boolean openPort(int port,String protocol) {
		
		try {
			
			this.activeGW = this.gatewayDiscover.getValidGateway();
			InetAddress localAddress = this.activeGW.getLocalAddress();

			// The external port equals the internal one, and the mapping is tied to the gateway's
			// local address for this host.
			if (this.activeGW.addPortMapping(port,
					port, // external port same as internal
					localAddress.getHostAddress(), protocol, "Sharebox-"+String.valueOf(port))) {

				return true;
			}
		} catch (Exception e) {
		} catch (Throwable ignored) {
		}
		return false;

	}

	public void closePort(int port, String protocol) {

		try {

			// Errors are ignored, so the caller cannot tell whether the mapping was removed.
			this.activeGW.deletePortMapping(port, protocol);
		} catch (Exception e) {
		}

	}

	public boolean isOpen(int port, String protocol) {

		try {
			PortMappingEntry portMapping = new PortMappingEntry();
			// True when the gateway reports a mapping for this port and protocol; any error gives
			// false.
			return this.activeGW.getSpecificPortMappingEntry(port, protocol,
					portMapping);

		} catch (Exception e) {

		}
		return false;
	}

}
