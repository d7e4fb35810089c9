/*
 * Holds named values in one map shared by every rule in the process. get, put and remove lock the
 * instance, so frames handled on different threads see one another's values. resolve is static and
 * never reads the map.
 */
package com.wellevel.mxp.module.comm.engine.store;

import com.wellevel.mxp.module.comm.engine.util.ByteCodec;

import java.util.HashMap;

/**
 * Values that the socket rules save under a name and read back: a {@link Payload}, or a list of them.
 */
public final class ResourceRegistry {
    private static ResourceRegistry instance = new ResourceRegistry();
    private final HashMap<String, Object> resources = new HashMap<String, Object>();

    private ResourceRegistry() {
    }

    public static ResourceRegistry getInstance() {
        return instance;
    }

    public synchronized Object get(String name) {
        // A null name gives null, as does a name that was never put or has been removed.
        return name == null ? null : resources.get(name);
    }

    public synchronized void put(String name, Object value) {
        resources.put(name, value);
    }

    public synchronized void remove(String name) {
        resources.remove(name);
    }

    public Object lookup(String name) {
        return get(name);
    }

    /**
     * The payload's bytes as the value of its type (see {@link ByteCodec#decode}); null for no payload.
     */
    public static Object resolve(Payload payload) {
        return payload == null ? null : ByteCodec.decode(payload.getData(), payload.getType());
    }
}
