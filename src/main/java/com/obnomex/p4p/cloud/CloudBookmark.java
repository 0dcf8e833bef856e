/*
 * A bookmark on one raw page of a PDF, filled in by the bookmarks factory and ordered through
 * DateOrdered by release date, then page number; year and month always report 0.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.Date;

public class CloudBookmark implements DateOrdered {

    protected String type;
    protected String platform;
    protected int pdfId;
    protected int pdfGroupId;
    protected int rawPageNo;

    protected long timestamp;
    protected Date releaseDate;

    protected CloudFile cloudFile;

    protected CloudBookmark() {

    }

    @Override public long getTimestamp() {
        // A missing release date sorts as timestamp 0.
        return releaseDate == null ? 0 : releaseDate.getTime();
    }

    @Override public int getYear() {
        return 0;
    }

    @Override public int getMonth() {
        return 0;
    }

    @Override public int getOrder() {
        return rawPageNo;
    }
}
