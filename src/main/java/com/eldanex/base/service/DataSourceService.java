/*
 * Keeps a static registry of data source services keyed by protocol and source, so other code can
 * look a service up by the key string alone.
 */
package com.eldanex.base.service;

import java.util.HashMap;
import java.util.Map;

public class DataSourceService {

    private static Map<String, IDataSourceService> serviceMap = new HashMap<>();

    public static void register(IDataSourceService.PROTOCOL protocol, String source, IDataSourceService service) {
        if (service == null) {
            // Registering null removes any service under that key instead of storing null.
            serviceMap.remove(createKey(protocol, source));
        } else {
            serviceMap.put(createKey(protocol, source), service);
        }
    }

    public static String createKey(IDataSourceService.PROTOCOL protocol, String source) {
        return protocol.name() + "://" + source + "/";
    }

    public static IDataSourceService get(String key) throws Exception {
        IDataSourceService service = serviceMap.get(key);
        if (service == null) {
            // An unknown key throws rather than returning null.
            throw new Exception("Invalid key:" + key + ". Must be protocol:source");
        }
        return service;
    }

}
