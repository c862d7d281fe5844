/*
 * Helpers for space identifiers, fixed groups of space type codes, and the opaque binferuid token
 * used in web app links. getWebAppURL serializes a map, encrypts it with a key built from three
 * IEnc constants, then Base64-encodes and URL-encodes the result. convertMessageUIDToMap undoes
 * those steps in reverse order with the same key and parses the pairs back into a map.
 */
package com.eldanex.base.service;

import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class SpaceService {

    public static String createSpaceID(String eMailID, byte spaceType, String accountId) {
        // The parts are concatenated without separators and hashed into a name-based UUID, so the
        // same inputs always give the same ID; the space type enters as its decimal text.
        String id1 = accountId + eMailID + Byte.toString(spaceType);
        return UUID.nameUUIDFromBytes(id1.getBytes()).toString();
    }

    public static Collection<Byte> getAllSpaceTypes() {
        // Each getter returns a new HashSet, so callers may change it freely. SYNC and
        // CONVERSATION belong to both the OUT and IN groups.
        Collection<Byte> spaceTypes = new HashSet<>();
        spaceTypes.add(ISpace.SPACE_TYPE_SENT);
        spaceTypes.add(ISpace.SPACE_TYPE_STREAM);
        spaceTypes.add(ISpace.SPACE_TYPE_SYNC);
        spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
        spaceTypes.add(ISpace.SPACE_TYPE_RECEIVED);
        spaceTypes.add(ISpace.SPACE_TYPE_COMMENT);
        return spaceTypes;
    }


    public static Collection<Byte> getOUTBinSpaceTypes() {
        Collection<Byte> spaceTypes = new HashSet<>();
        spaceTypes.add(ISpace.SPACE_TYPE_SENT);
        spaceTypes.add(ISpace.SPACE_TYPE_STREAM);
        spaceTypes.add(ISpace.SPACE_TYPE_SYNC);
        spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
        return spaceTypes;
    }

    public static Collection<Byte> getINBinSpaceTypes() {
        Collection<Byte> spaceTypes = new HashSet<>();
        spaceTypes.add(ISpace.SPACE_TYPE_RECEIVED);
        spaceTypes.add(ISpace.SPACE_TYPE_SYNC);
        spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
        spaceTypes.add(ISpace.SPACE_TYPE_COMMENT);
        return spaceTypes;
    }

    public static Collection<Byte> getPushUpdatesSpaceTypes() {
        Collection<Byte> spaceTypes = new HashSet<>();
        spaceTypes.add(ISpace.SPACE_TYPE_SENT);
        spaceTypes.add(ISpace.SPACE_TYPE_SYNC);
        spaceTypes.add(ISpace.SPACE_TYPE_COMMENT);
        spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
        return spaceTypes;
    }

    public static Map<String, String> convertMessageUIDToMap(String uid) {
        try {
            try {
                // If decoding fails, the token is used as given.
                uid = URLDecoder.decode(uid, "UTF-8");
            } catch (Exception ex) {
            }
            byte[] data = new Base64().decode(uid.toCharArray());
            String data2 = EncryptionService.deCrypt(data, IEnc.SK1 + IEnc.SK4 + IEnc.SK3);
            // Parses comma-separated key=value pairs. Any failure along the way returns an empty
            // map instead of throwing.
            Map<String, String> mapData = Collections.paramsToMap(data2, ",", "=");
            return mapData;
        } catch (Exception ex) {
            return new HashMap<>();
        }
    }

    public static String getWebAppURL(String url, Map<String, String> data) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // A ? is added only when the url has none, and &binferuid= follows either way, so /page
        // becomes /page?&binferuid= followed by the token.
        if (!url.contains("?")) {
            sb.append("?");
        }
        sb.append("&binferuid=");
        String uid = new String(new Base64().encode(EncryptionService.enCrypt(Collections.mapToString(data), IEnc.SK1 + IEnc.SK4 + IEnc.SK3)));
        // URL encoding is needed because Base64 output can contain +, / and =.
        sb.append(URLEncoder.encode(uid, "UTF-8"));
        return sb.toString();
    }
}
