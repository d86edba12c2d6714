/*
 * Stand-in for a device vendor's id service (part of the device, not rebuilt): the binder it
 * serves for the bind. It makes the device's id once, when the service starts, and keeps it.
 */
package com.vendor.ids.second;

import java.util.UUID;

public class SecondIdService extends ISecondIdService.Stub {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }
}
