/*
 * A synced key-value pair built from JSON with the keys key, val, isSync and isDeleted. Equality
 * and hashing use only key and value, so deleted and sync state do not affect matching in sets or
 * maps.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

public class CloudKV {

    protected final String key;
    protected String value;
    protected boolean deleted, sync;

    public static CloudKV fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            CloudKV kv = new CloudKV(CloudManager.getInstance(),
                    json.getString("key"),
                    json.getString("val"),
                    json.getBoolean("isSync"));

            if (json.getBoolean("isDeleted")) {
                // A deleted entry is also marked not synced.
                synchronized (kv) {
                    kv.deleted = true;
                    kv.sync = false;
                }
            }

            return kv;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public CloudKV(CloudManager manager, String key, String value, boolean sync) {
        this.key = key;
        this.value = value;
        this.sync = sync;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // key must be non-null here and in hashCode, since both dereference it without a check.
        if (o == null || CloudKV.class != o.getClass()) return false;

        CloudKV cloudKV = (CloudKV) o;

        if (!key.equals(cloudKV.key)) return false;
        return value != null ? value.equals(cloudKV.value) : cloudKV.value == null;

    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
