/*
 * Callback for a chosen period, receiving its items, display label, and the year and month of the
 * selection.
 */
package com.obnomex.landeszeitung.listeners;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public interface ZeitraumListener<T extends DateOrdered> {
    void onPeriodSelected(List<T> selected, String description, int year, int month);

}
