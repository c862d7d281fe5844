package com.eldanex.base.file;

public interface MemberConstants {
   enum MemberField {
      MEMBERID;
   }

}
