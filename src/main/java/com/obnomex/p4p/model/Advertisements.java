/*
 * Cacheable holder of a content string whose write method stores nothing.
 */
package com.obnomex.p4p.model;

import java.io.DataOutput;

public class Advertisements implements P4PCache.P4PCacheable{

    private String content;

    String getContent() {
        return content;
    }

    @Override
    public void write(DataOutput output) {
    }
}
