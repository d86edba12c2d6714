/*
 * Stand-in for a device vendor's open-id service (part of the device, not rebuilt): the binder it
 * serves for the bind. It makes each app's id for a key once, at the first ask, and keeps it.
 */
package com.vendor.ids.ouid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OuidService extends IOuidService.Stub {

    private final Map<String, String> ids = new HashMap<String, String>();

    @Override
    public synchronized String getValue(String packageName, String key) {
        String name = packageName + "/" + key;
        if (!ids.containsKey(name)) {
            ids.put(name, UUID.randomUUID().toString());
        }
        return ids.get(name);
    }
}
