package com.eldanex.base.file;

public interface PeerConstants {
   enum PeerTypeHolder {
   }

   static enum PeerField {
      HTTPPORT,
      ADMINPORT,
      ADMINPORTSSL,
      ISLAN,
      DETECTEDIP,
      IP,
      EXTERNALIP,
      EXTERNALIP_PREV,
      INTERNALIP,
      INTERNALIP_PREV,
      RELAYIP,
      RELAYPORT,
      RELAYID,
      RELAYDN,
      RELAYIP_DEFAULT,
      PEERTYPE,
      DEVICE_ISPUBLIC,
      ISONLINE,
      ENCRYPTED,
      PINGCOUNT,
      COMPRESSION,
      DOMAIN,
      ISPRIVATECLOUD,
      LASTLOGINDATE,
      STARTHTTP,
      FILE_TRANSFER_THREADS,
      PCSERVER_EXTERNALIP,
      PCSERVER_INTERNALIP,
      PCSERVER_HTTPPORT,
      SESSIONID,
      TRANSPORT_TYPE,
      ISPRIVATECLOUD_ENDPOINT,
      IS_IIP_REACHABLE,
      IS_EIP_REACHABLE,
      IS_DOMAIN_REACHABLE,
      RELAYHTTPS,
      DOMAINHTTPS,
      DOMAINPORT,
      DOMAINCONTEXT,
      RELAYPROTOCOL,
      DOMAINPROTOCOL;
   }

   public static enum PeerType {
      PEER_BASIC(0),
      PEER_HTTP_LOCAL(1),
      PEER_HTTP_EXT(2);

      private final byte value;

      private PeerType(final Number value) {
         this.value = value.byteValue();
      }

      public final byte getValue() {
         return value;
      }
   }
}
