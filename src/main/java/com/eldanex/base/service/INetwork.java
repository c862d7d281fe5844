/*
 * Holds the network constants shared by peer code: field-name keys, peer-type bytes, timeouts in
 * milliseconds, buffer sizes in bytes and option lists for settings. Each key string is the name()
 * of a PeerField constant, so keys always match the enum's names. Each peer-type byte is read from
 * a PeerType value. As interface fields, all of these are implicitly public, static and final.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.PeerConstants;

public interface INetwork extends PeerConstants {
	/**
	 * Compression levels as text, ten strings from "0" to "9".
	 */
	static String[] 	compressionStrings 	   		 = new String[] { "0", "1", "2", "3", "4","5", "6", "7", "8", "9"};
	/**
	 * The two ways a connection can be made; TRANSPORT_DEFAULT below picks HUC.
	 */
	static enum TRANSPORT {HUC, SOCKET};
	static final int	httpPort					 = 1212;
	/**
	 * Raw byte values are copied from PeerType so they can be compared directly with a byte taken
	 * from stored or received data.
	 */
	static final byte PEER_BASIC			 = PeerType.PEER_BASIC.getValue();
	static final byte PEER_HTTP_LOCAL		 = PeerType.PEER_HTTP_LOCAL.getValue();
	static final byte PEER_HTTP_EXT		 = PeerType.PEER_HTTP_EXT.getValue();
	
		
	/**
	 * Each key is the constant's own name, so EXTERNALIP is the text "EXTERNALIP". Renaming a
	 * PeerField constant changes the key text as well.
	 */
	static final String   EXTERNALIP 			 = PeerField.EXTERNALIP.name();
	static final String   INTERNALIP 			 = PeerField.INTERNALIP.name();
	static final String   EXTERNALIP_PREV		 = PeerField.EXTERNALIP_PREV.name();
	static final String   INTERNALIP_PREV		 = PeerField.INTERNALIP_PREV.name();
	
	static final String   HTTPPORT 				 = PeerField.HTTPPORT.name();
	static final String   ADMINPORT 			 = PeerField.ADMINPORT.name();
	static final String   ADMINPORTSSL 		 = PeerField.ADMINPORTSSL.name();
	

	static final String   IP 	    			 = PeerField.IP.name();
	static final String   ENCRYPTED  				 = PeerField.ENCRYPTED.name();	
	static final String   COMPRESSION  			 = PeerField.COMPRESSION.name();
	static final String   ISONLINE  			 	 = PeerField.ISONLINE.name();
	static final String   PEERTYPE  			 	 = PeerField.PEERTYPE.name();
	static final String   ISLAN  			 	 = PeerField.ISLAN.name();
	static final String   PINGCOUNT  			 	 = PeerField.PINGCOUNT.name();
	static final String   RELAYIP  				 = PeerField.RELAYIP.name();
	/**
	 * Kept as a key, but marked deprecated.
	 */
	@Deprecated
	static final String   RELAYID  			 	 = PeerField.RELAYID.name();
	static final String   RELAYDN  				 = PeerField.RELAYDN.name();
	static final String   RELAYPORT  			 = PeerField.RELAYPORT.name(); //port
	static final String   RELAYPROTOCOL		 	 = PeerField.RELAYPROTOCOL.name();
	static final String   RELAYHTTPS		 	 = PeerField.RELAYHTTPS.name();
	static final String   DOMAIN	 			 = PeerField.DOMAIN.name(); 
	static final String   DOMAINPORT	 			 = PeerField.DOMAINPORT.name();
	static final String   DOMAINPROTOCOL		 	 = PeerField.DOMAINPROTOCOL.name();
	static final String   DOMAINHTTPS		 	 = PeerField.DOMAINHTTPS.name();
	static final String   DOMAINCONTEXT		 	 = PeerField.DOMAINCONTEXT.name();
	static final String   SESSIONID	 			 = PeerField.SESSIONID.name(); //sessionid
	static final String   PCSERVER_EXTERNALIP	 = PeerField.PCSERVER_EXTERNALIP.name();
	static final String   PCSERVER_INTERNALIP	 = PeerField.PCSERVER_INTERNALIP.name();
	static final String   PCSERVER_HTTPPORT	 	 = PeerField.PCSERVER_HTTPPORT.name();
	static final String   IS_IIP_REACHABLE	 	 = PeerField.IS_IIP_REACHABLE.name();
	static final String   IS_EIP_REACHABLE	 	 = PeerField.IS_EIP_REACHABLE.name();
	static final String   IS_DOMAIN_REACHABLE  	 = PeerField.IS_DOMAIN_REACHABLE.name();
	static final String   ISPRIVATECLOUD_ENDPOINT  = PeerField.ISPRIVATECLOUD_ENDPOINT.name();
	static final String   TRANSPORT_TYPE  		   = PeerField.TRANSPORT_TYPE.name();
	static final String   ISPRIVATECLOUD		   = PeerField.ISPRIVATECLOUD.name();
	static final String   DETECTEDIP		   = PeerField.DETECTEDIP.name();
	static final String   LASTLOGINDATE		   = PeerField.LASTLOGINDATE.name();
	static final String   FILE_TRANSFER_THREADS		   = PeerField.FILE_TRANSFER_THREADS.name();
	/**
	 * All timeouts are in milliseconds: 30 000 for the wait, 65 000 for an HTTP read, 60 000 for
	 * an HTTP connect and 20 000 for a file-receive read.
	 */
	static final int timeoutWait30 = 1000*30;
	static final int timeoutHttpRead = 1000*65;
	static final int timeoutHttpConnect = 1000*60;
	static final int timeoutHttpFileReceiveRead = 1000*20;
	static final int timeoutWait = 1000*60;
	/**
	 * 40 000 ms for the connect warning, and 5 000 ms for the HTTP port check two lines down.
	 */
	static final int warningHttpConnect = 1000*40;
	static final int HTTP_PORT_CHECK_TIMEOUT = 1000*5;	
	
	/**
	 * Five pings is the count this constant sets for marking a peer offline.
	 */
	static final int 	maxPingCountsToMarkOffline   = 5;
	/**
	 * The relay port is kept as a string, like the other port values handled as text.
	 */
	static final String RELAYIP_DEFAULT 			 = "www.relay.example";
	static final String RELAYPORT_DEFAULT 		 	 = "80";
	static final int DEFAULT_BUFFER_SIZE = 1024*64;

	/**
	 * 8 × 1024 = 8192, the number of bits in one kilobyte.
	 */
	static final long KBITS = 8*1024;
	
	/*	Buffer Related	*/
	//	Buffer related constants
	static final int	BUFFER_2048K			=	2048*1024;
	static final int	BUFFER_1024K			=	1024*1024;
	static final int	BUFFER_512K				=	512 *1024;
	static final int	BUFFER_256K				=	256 *1024;
	static final int	BUFFER_128K				= 128 *1024;
	/**
	 * Given as the literal 96256 bytes rather than as a product like its neighbours.
	 */
	static final int	BUFFER_96K				=	96256;
	static final int	BUFFER_64K				=	64*1024;
	static final int	BUFFER_56K				=	56*1024;
	static final int	BUFFER_32K				=	32*1024;
	static final int	BUFFER_16K				=	16*1024;
	static final int	BUFFER_8K				=	8 *1024;
	static final int	BUFFER_4K				=	4 *1024;
	static final int	BUFFER_2K				=	2 *1024;
	static final int	BUFFER_1K				=	1 *1024;

	/**
	 * The buffer size in use is 256 × 1024 = 262144 bytes. This is the same number as
	 * IPreferences.BUFFER_DEFAULT.
	 */
	static final int	BUFFER			=	BUFFER_256K;

	static final int SEND_RCV_THREAD_PRIORITY = Thread.MAX_PRIORITY;
	
	static final String   agent1 = "Mozilla/5.0 (compatible)";
	
	static final int FILE_TRANSFER_THREADS_DEFAULT = 10;
	/**
	 * Option list of buffer sizes as text in bytes, not kilobytes. It starts with "-1", then runs
	 * from "4096" to BUFFER_2048K = 2097152, and each entry doubles the one before.
	 */
	static final String[] bufferSizeInKB   				= new String[] {Integer.toString(-1), Integer.toString(4096), Integer.toString(8192), Integer.toString(16384), Integer.toString(32768), Integer.toString(65536), Integer.toString(BUFFER_128K), Integer.toString(BUFFER_256K), Integer.toString(BUFFER_512K), Integer.toString(BUFFER_1024K), Integer.toString(BUFFER_2048K) };
	/**
	 * Twenty-two choices: "-1" followed by "0" through "20". The "-1" matches
	 * IPreferences.BUFFER_COUNT_DEFAULT.
	 */
	static final String[] buffersCount     				= new String[] {"-1","0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
	static final boolean  useSockets  					 = false;
	/**
	 * 1073741824 bytes is 1024 × 1024 × 1024, one gibibyte.
	 */
	static final int		BW_TEST_DATA_SIZE 			 = 1073741824;
	
	/**
	 * Each prefix ends in "://", so a host name can be appended directly to it.
	 */
	String protocolHttp = "http://";
	String protocolHttps = "https://";
	INetwork.TRANSPORT TRANSPORT_DEFAULT = INetwork.TRANSPORT.HUC;
}
