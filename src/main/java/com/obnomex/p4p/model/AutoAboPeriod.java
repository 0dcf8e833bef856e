/*
 * Splits a date range into consecutive subscription periods, each starting where the previous one
 * ended. Periods of 30, 60, 90 and 180 advance by 1, 2, 3 and 6 calendar months, and 365 by one
 * calendar year. Any other value advances by that many days.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutoAboPeriod {

    public static List<AutoAboPeriod> split(Date nxStart, Date nxEnd, int aboPeriod) {
        List<AutoAboPeriod> periods = new ArrayList<AutoAboPeriod>();
        Calendar calX = Calendar.getInstance(Locale.US);
        calX.setTime(nxStart);
        Calendar calY = Calendar.getInstance(Locale.US);
        // A period is added as long as its start is on or before nxEnd, so the last one may end
        // after nxEnd. Example for a non-leap year with period 30: start Jan 31 and end Mar 1 give
        // Jan 31 to Feb 28 (the month add clamps to the month's last day), then Feb 28 to Mar 28,
        // and the loop stops at Mar 28.
        while (calX.getTimeInMillis() <= nxEnd.getTime()) {
            calY.setTime(calX.getTime());
            switch (aboPeriod) {
                case 30:
                    calY.add(Calendar.MONTH, 1);
                    break;
                case 60:
                    calY.add(Calendar.MONTH, 2);
                    break;
                case 90:
                    calY.add(Calendar.MONTH, 3);
                    break;
                case 180:
                    calY.add(Calendar.MONTH, 6);
                    break;
                case 365:
                    calY.add(Calendar.YEAR, 1);
                    break;
                default:
                    calY.add(Calendar.DAY_OF_YEAR, aboPeriod);
                    break;
            }

            Date dateX = calX.getTime();
            Date dateY = calY.getTime();

            // Orders the two calendars so that the earlier and later date can be told apart below.
            Calendar calLater = calX.after(calY) ? calX : calY;
            Calendar calEarlier = calX.after(calY) ? calY : calX;

            int days;
            int year1 = calEarlier.get(Calendar.YEAR);
            int year2 = calLater.get(Calendar.YEAR);

            if (year2 == year1) {
                days = calLater.get(Calendar.DAY_OF_YEAR) - calEarlier.get(Calendar.DAY_OF_YEAR);
            } else {
                days = calEarlier.getMaximum(Calendar.DAY_OF_YEAR) - calEarlier.get(Calendar.DAY_OF_YEAR);
                days += calLater.get(Calendar.DAY_OF_YEAR);
                year1++;
                if (year2 != year1) {
                    Calendar calTmp = Calendar.getInstance();
                    for (int year = year1; year < year2; year++) {
                        calTmp.set(year, 0, 1);
                        days += calTmp.getMaximum(Calendar.DAY_OF_YEAR);
                    }
                }
            }

            periods.add(new AutoAboPeriod(dateX, dateY, days, 0));
            // The next period starts exactly at this period's end.
            calX.setTime(calY.getTime());
        }
        return periods;
    }

    protected AutoAboPeriod(Date start, Date end, int days, int version) {
        this.start = start;
        this.end = end;
    }

    /**
     * Start of the period, equal to the previous period's end.
     */
    public final Date start;
    public final Date end;


}
