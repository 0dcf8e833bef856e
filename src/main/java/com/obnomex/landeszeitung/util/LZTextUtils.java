package com.obnomex.landeszeitung.util;

import android.content.Context;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.model.AboProduct;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and product names as the app's screens show them (German).
 */
public class LZTextUtils {

    /** "12.03.2021" */
    public static String formatDate(Date date) {
        return format("dd.MM.yyyy", date);
    }

    /** "12.03.21" */
    public static String formatShortDate(Date date) {
        return format("dd.MM.yy", date);
    }

    /** "Freitag" */
    public static String formatWeekday(Date date) {
        return format("EEEE", date);
    }

    /** "12. März" */
    public static String formatDayAndMonth(Date date) {
        return format("d. MMMM", date);
    }

    /** "2021" */
    public static String formatYear(Date date) {
        return format("yyyy", date);
    }

    /** "Freitag, 12.03.2021" */
    public static String formatReleaseDate(Date date) {
        return format("EEEE, dd.MM.yyyy", date);
    }

    /**
     * The name of a product by its type and period: single issue, probe abo with its days, or an
     * abo over days, months or a year. Unknown products show their product id.
     */
    public static String getProductLabel(Context context, AboProduct product) {
        // A product without a type is shown by its product id.
        if (product.getType() == null) {
            return product.getProductId();
        }
        switch (product.getType()) {
            // A coupon purchase shows the same label as a single purchase.
            case SINGLE_PURCHASE:
            case COUPON_PURCHASE:
                return context.getString(R.string.product_singlepurchase);
            case PROBE_ABO:
                // Without a group the day count is 0, which takes the plural string. Only exactly
                // 1 day takes the singular.
                int days = product.getGroup() != null ? product.getGroup().getProperties().getProbeAboDays() : 0;
                return context.getString(days == 1 ? R.string.product_probeabo_day : R.string.product_probeabo_days, days);
            case ABO_30:
                return context.getString(R.string.product_abo_month, 1);
            case ABO_60:
                return context.getString(R.string.product_abo_xmonths, 2);
            case ABO_90:
                return context.getString(R.string.product_abo_xmonths, 3);
            case ABO_180:
                return context.getString(R.string.product_abo_xmonths, 6);
            case ABO_365:
                return context.getString(R.string.product_abo_year, 1);
            case ABO_XDAYS:
                // The subscription period is passed as the number of days.
                return context.getString(R.string.product_abo_xdays, product.getSubscriptionPeriod());
            default:
                return product.getProductId();
        }
    }

    private static String format(String pattern, Date date) {
        // A null date gives "" on every screen instead of failing.
        if (date == null) {
            return "";
        }
        // A new formatter on each call, so no SimpleDateFormat is shared between threads.
        // Locale.GERMAN gives German names such as "März" whatever the device language; the time
        // zone is the device default.
        return new SimpleDateFormat(pattern, Locale.GERMAN).format(date);
    }
}
