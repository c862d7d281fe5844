package com.eldanex.base.file;

import com.eldanex.base.util.Base64;

public interface SecretKeys {
   String CHARSET = "UTF-8";

   public static enum SecretKey2 {
      SK1("REPLACE_WITH_SK1"),
      SK2("REPLACE_WITH_SK2"),
      SK3("REPLACE_WITH_SK3"),
      SK4("REPLACE_WITH_SK4"),
      k1("REPLACE_WITH_K1"),
      k2("REPLACE_WITH_K2"),
      k3("REPLACE_WITH_K3"),
      DB_P1("DB_P1"),
      DB_P2("DB_P2");

      private final String value;

      private SecretKey2(final String value) {
         this.value = value;
      }

      public final String getValue() {
         if (this == SecretKey2.DB_P1) {
            return decodeDbPart1();
         }
         if (this == SecretKey2.DB_P2) {
            return decodeDbPart2();
         }
         return value;
      }

      private static String decodeDbPart1() {
         return CipherUtil.decrypt(new Base64().decode("er3aJmdgXuS0EksiDB7G138B/WmvYHonYbM+CUdi".toCharArray()), SecretKey2.SK2.value);
      }

      private static String decodeDbPart2() {
         return CipherUtil.decrypt(new Base64().decode("er1eBsekZoK1Fn9aMWmtFrd+Hf6yRPzFUsTqVn3wFRqfB1S/ccHoACm1".toCharArray()), SecretKey2.SK2.value);
      }
   }
}
