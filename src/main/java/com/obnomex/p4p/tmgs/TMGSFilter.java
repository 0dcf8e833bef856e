/*
 * Parcelable filter state for an issue list. It holds the issue option (all, accessible or
 * downloaded), content type (all, PDF or HTML), a start/end date range with previous values,
 * checked positions and selected issue ids. writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order. equals and hashCode cover only option, content type, start
 * and end dates and checked issues; previous dates, both flags and selected ids do not affect
 * equality.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Date;

public class TMGSFilter implements Parcelable {

    /**
     * Both enums are parceled by ordinal, so reordering their constants changes how existing
     * parcels are read.
     */
    public enum SELECTED_OPTION {ALL_ISSUES, ACCESSIBLE_ISSUES, DOWNLOADED_ISSUES}
    public enum SELECTED_CONTENT_TYPE {ALL_ISSUES, PDF_ISSUES, HTML_ISSUES}

    protected SELECTED_OPTION selectedOption;
    protected SELECTED_CONTENT_TYPE selectedContentType;
    protected Date startDate;
    protected Date lastStartDate;
    protected Date endDate;
    protected Date lastEndDate;
    protected SparseBooleanArray checkedIssues;
    protected boolean accessibleOnly;
    protected boolean downloadedOnly;
    protected ArrayList<Integer> selectedIssueIds;

    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel parcel) {
            return new TMGSFilter(parcel);
        }

        @Override
        public TMGSFilter[] newArray(int i) {
            return new TMGSFilter[i];
        }
    };

    protected TMGSFilter() {
        selectedOption = SELECTED_OPTION.ALL_ISSUES;
        selectedContentType = SELECTED_CONTENT_TYPE.ALL_ISSUES;
        startDate = new Date();
        endDate = new Date();
        // The last dates start out as the same Date objects as the current ones, so mutating
        // startDate in place would also change lastStartDate until one is replaced.
        lastStartDate = startDate;
        lastEndDate = endDate;
        checkedIssues = new SparseBooleanArray();
        accessibleOnly = false;
        downloadedOnly = false;
        selectedIssueIds = new ArrayList<>();
    }

    protected TMGSFilter(Parcel as) {
        // values()[ordinal] throws ArrayIndexOutOfBoundsException if the parcel holds an ordinal
        // this enum does not have.
        selectedOption = SELECTED_OPTION.values()[as.readInt()];
        selectedContentType = SELECTED_CONTENT_TYPE.values()[as.readInt()];
        startDate = new Date(as.readLong());
        lastStartDate = new Date(as.readLong());
        endDate = new Date(as.readLong());
        lastEndDate = new Date(as.readLong());
        checkedIssues = as.readSparseBooleanArray();
        // writeValue stored the booleans boxed, so readValue returns a Boolean that is unboxed
        // here.
        accessibleOnly = (Boolean)as.readValue(getClass().getClassLoader());
        downloadedOnly = (Boolean)as.readValue(getClass().getClassLoader());
        // Unchecked cast; the list comes back through Java serialization as written by
        // writeSerializable.
        selectedIssueIds = (ArrayList<Integer>)as.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(selectedOption.ordinal());
        out.writeInt(selectedContentType.ordinal());
        // Dates travel as epoch milliseconds; a null date would throw here.
        out.writeLong(startDate.getTime());
        out.writeLong(lastStartDate.getTime());
        out.writeLong(endDate.getTime());
        out.writeLong(lastEndDate.getTime());
        out.writeSparseBooleanArray(checkedIssues);
        out.writeValue(accessibleOnly);
        out.writeValue(downloadedOnly);
        out.writeSerializable(selectedIssueIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TMGSFilter that = (TMGSFilter) o;

        if(selectedOption != that.selectedOption) return false;
        if(selectedContentType != that.selectedContentType) return false;
        if (!startDate.equals(that.startDate)) return false;
        if (!endDate.equals(that.endDate)) return false;
        if (!(checkedIssues.equals(that.checkedIssues))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // XOR over the same fields equals compares, so equal filters always get equal hashes.
        result = selectedOption.hashCode();
        result ^= selectedContentType.hashCode();
        result ^= startDate.hashCode();
        result ^= endDate.hashCode();
        result ^= checkedIssues.hashCode();
        return result;
    }
}
