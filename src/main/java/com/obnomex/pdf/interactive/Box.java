/*
 * Plain rectangle with no extra data, so toJson writes no specData. Its hash comes from the type
 * name and the unscaled bounds.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class Box extends InteractiveObject {
    public Box(JSONObject data) throws JSONException {
        super(data);
    }

    @Override
    protected JSONObject getSpecData() {
        return null;
    }

    @Override
    public String computeHash() {
        // Bounds 10, 20, 30, 40 give "io_BOX_10_20_30_40"; scaling does not change the hash.
        return "io_" + typeName(this.type) + "_" + this.left + "_" + this.top + "_" + this.right + "_" + this.bottom;
    }
}
