/*
 * Models a purchasable product of a PDF group: a single purchase, a trial (probe) subscription, or
 * a subscription of a fixed or arbitrary number of days. The public constructor and fromJson
 * classify the product from its subscription period and id. That sets the type, a description
 * formatted from ClientConfig.aboDescriptionTexts, and the subscribed flag. fromDocumentJson
 * always yields a single purchase tied to one document. write and restore persist the state for
 * P4PCache as a version number followed by the fields in one fixed order. The static id helpers
 * (dated file pattern, service-URL prefix, probeAbo prefix, coupon format) decide which branch an
 * id falls into.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.ClientConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cacheable, so P4PCache can store it through write and rebuild it through restore.
 */
public class AboProduct implements P4PCache.P4PCacheable {

    /**
     * ordinals are persisted by write/restore, do not reorder
     */
    public static enum TYPE {
        PROBE_ABO,
        SINGLE_PURCHASE,
        COUPON_PURCHASE,
        ABO_30,
        ABO_60,
        ABO_90,
        ABO_180,
        ABO_365,
        ABO_XDAYS,
        INVALID;
    }

    /**
     * Format strings for the descriptions; callers pass one format argument: 1 for days30 and
     * days365, the month count 2, 3 or 6 for multiMonth, the raw period for xDays and the
     * remaining trial days for the probe texts. Each CharSequence is turned into a String once
     * here, so a null argument fails at construction.
     */
    public static class AboDescriptionTexts {

        public final String singlePurchase;
        public final String probeAboSingle;
        public final String probeAboCount;
        public final String xDays;
        public final String days30;
        public final String multiMonth;
        public final String days365;

        public AboDescriptionTexts(CharSequence singlePurchase, CharSequence probeAboSingle, CharSequence probeAboCount, CharSequence xDays, CharSequence days30, CharSequence multiMonth, CharSequence days365) {
            this.singlePurchase = singlePurchase.toString();
            this.probeAboSingle = probeAboSingle.toString();
            this.probeAboCount = probeAboCount.toString();
            this.xDays = xDays.toString();
            this.days30 = days30.toString();
            this.multiMonth = multiMonth.toString();
            this.days365 = days365.toString();
        }
    }

    protected TYPE type;
    protected String description;
    /**
     * Length in days: 1 marks a single purchase, 30/60/90/180/365 map to the fixed ABO types, and
     * any other value goes through the probe, single-purchase and x-days checks.
     */
    protected int subscriptionPeriod;

    protected boolean subscribed = false;
    /**
     * Count taken from the server JSON; isAvailable treats any value above zero as available.
     */
    protected int available;
    protected String productId;
    protected String sapId = "";

    protected String priceText = "--";

    protected PdfGroup group;
    protected PdfDocument document;

    /**
     * Used by the static JSON factories, which assign the fields themselves.
     */
    private AboProduct() {
    }

    /**
     * Leaves type, productId and description unset; restore assigns all of them from a cached
     * record.
     */
    AboProduct(PdfGroup group, PdfDocument document) {
        this.group = group;
        this.document = document;
    }

    /**
     * Classifies the product from its period first and its id second, and gives it an available
     * count of 1.
     */
    public AboProduct(PdfGroup group, String productId, int subscriptionPeriod) {
        this.group = group;
        this.productId = productId;
        this.available = 1;
        this.subscriptionPeriod = subscriptionPeriod;
        switch (subscriptionPeriod) {
            case 1:
                type = TYPE.SINGLE_PURCHASE;
                description = ClientConfig.aboDescriptionTexts.singlePurchase;
                // A period-1 product counts as subscribed unless its id matches the dated file
                // pattern: a generic id gives true, a dated issue id gives false.
                subscribed = !productId.matches(validIdPattern);
                break;
            case 30:
                type = TYPE.ABO_30;
                description = String.format(ClientConfig.aboDescriptionTexts.days30, 1);
                subscribed = true;
                break;
            case 60:
                type = TYPE.ABO_60;
                description = String.format(ClientConfig.aboDescriptionTexts.multiMonth, 2);
                subscribed = true;
                break;
            case 90:
                type = TYPE.ABO_90;
                description = String.format(ClientConfig.aboDescriptionTexts.multiMonth, 3);
                subscribed = true;
                break;
            case 180:
                type = TYPE.ABO_180;
                description = String.format(ClientConfig.aboDescriptionTexts.multiMonth, 6);
                subscribed = true;
                break;
            case 365:
                type = TYPE.ABO_365;
                description = String.format(ClientConfig.aboDescriptionTexts.days365, 1);
                subscribed = true;
                break;
            default:
                if (isProbeAboId(productId)) {
                    // A trial's description uses the remaining trial days from the group's
                    // properties: exactly 1 picks the singular text, 2 or more the counted text,
                    // and 0 or less makes the product INVALID without setting a description.
                    int daysLeft = group.properties.getProbeAboDays();
                    if (daysLeft == 1) {
                        type = TYPE.PROBE_ABO;
                        description = String.format(ClientConfig.aboDescriptionTexts.probeAboSingle, daysLeft);
                    } else if (daysLeft > 0) {
                        type = TYPE.PROBE_ABO;
                        description = String.format(ClientConfig.aboDescriptionTexts.probeAboCount, daysLeft);
                    } else
                        type = TYPE.INVALID;
                    subscribed = true;
                } else if (isSinglePurchaseId(this.productId)) {
                    type = TYPE.SINGLE_PURCHASE;
                    description = null;
                    subscribed = false;
                } else if (subscriptionPeriod > 0) {
                    type = TYPE.ABO_XDAYS;
                    description = String.format(ClientConfig.aboDescriptionTexts.xDays, this.subscriptionPeriod);
                    subscribed = true;
                } else {
                    type = TYPE.INVALID;
                    description = null;
                }
                subscribed = true;
                break;
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // Record layout version; restore accepts only 1, and the fields that follow must stay in
        // exactly the order restore reads them.
        output.writeInt(1); // v1
        // restore indexes TYPE.values() with this ordinal.
        output.writeInt(type.ordinal());
        output.writeInt(subscriptionPeriod);
        output.writeInt(available);
        output.writeBoolean(subscribed);
        output.writeUTF(productId);
        output.writeUTF(sapId);
        // A missing description is written as the sentinel "nUlL", which restore maps back to
        // null; a real description with that exact text would also come back as null.
        if (description != null)
            output.writeUTF(description);
        else
            output.writeUTF("nUlL");
        output.writeUTF(priceText);
    }

    public void restore(DataInput input) throws Throwable {
        int version = input.readInt();
        if (version != 1) {
            // Records of any other version are refused with the shared P4PCache error instead of
            // being misread.
            throw P4PCache.olderVersionError;
        }
        // An ordinal outside TYPE's range throws ArrayIndexOutOfBoundsException here.
        this.type = TYPE.values()[input.readInt()];
        this.subscriptionPeriod = input.readInt();
        this.available = input.readInt();
        this.subscribed = input.readBoolean();
        this.productId = input.readUTF();
        this.sapId = input.readUTF();
        this.description = input.readUTF();
        if (this.description.equals("nUlL"))
            this.description = null;
        this.priceText = input.readUTF();
    }

    /**
     * Builds the purchase for a single document: always period 1, SINGLE_PURCHASE, not subscribed,
     * with the single-purchase description. The JSON must contain available and productId, and
     * sapId is optional.
     */
    public static AboProduct fromDocumentJson(JSONObject json, PdfDocument document) throws JSONException {
        AboProduct product = new AboProduct();
        // A document's product belongs to the root of the document's group, not to the group
        // itself.
        product.group = document.getGroup().getRootGroup();
        product.document = document;
        product.available = json.getInt("available");
        product.subscriptionPeriod = 1;
        product.type = TYPE.SINGLE_PURCHASE;
        product.subscribed = false;
        product.description = ClientConfig.aboDescriptionTexts.singlePurchase;
        product.productId = json.getString("productId");
        product.sapId = json.optString("sapId", "");
        return product;
    }

    /**
     * Applies the same classification as the public constructor, but reads the period from the
     * JSON. getInt and getString throw JSONException when available, subscriptionPeriod or
     * productId is missing; sapId is optional.
     */
    public static AboProduct fromJson(JSONObject json, PdfGroup group) throws JSONException {
        AboProduct product = new AboProduct();
        product.group = group;
        product.available = json.getInt("available");
        product.subscriptionPeriod = json.getInt("subscriptionPeriod");
        product.productId = json.getString("productId");
        product.sapId = json.optString("sapId", "");

        switch (product.subscriptionPeriod) {
            case 1:
                product.type = TYPE.SINGLE_PURCHASE;
                product.subscribed = !product.productId.matches(validIdPattern);
                product.description = ClientConfig.aboDescriptionTexts.singlePurchase;
                break;
            case 30:
                product.type = TYPE.ABO_30;
                product.description = String.format(ClientConfig.aboDescriptionTexts.days30, 1);
                product.subscribed = true;
                break;
            case 60:
                product.type = TYPE.ABO_60;
                product.description = String.format(ClientConfig.aboDescriptionTexts.multiMonth, 2);
                product.subscribed = true;
                break;
            case 90:
                product.type = TYPE.ABO_90;
                product.description = String.format(ClientConfig.aboDescriptionTexts.multiMonth, 3);
                product.subscribed = true;
                break;
            case 180:
                product.type = TYPE.ABO_180;
                product.description = String.format(ClientConfig.aboDescriptionTexts.multiMonth, 6);
                product.subscribed = true;
                break;
            case 365:
                product.type = TYPE.ABO_365;
                product.description = String.format(ClientConfig.aboDescriptionTexts.days365, 1);
                product.subscribed = true;
                break;
            default:
                if (isProbeAboId(product.productId)) {
                    // Reads the trial days through product.group, so group has to be assigned
                    // before this switch runs.
                    int daysLeft = product.group.properties.getProbeAboDays();
                    if (daysLeft == 1) {
                        product.type = TYPE.PROBE_ABO;
                        product.description = String.format(ClientConfig.aboDescriptionTexts.probeAboSingle, daysLeft);
                    } else if (daysLeft > 0) {
                        product.type = TYPE.PROBE_ABO;
                        product.description = String.format(ClientConfig.aboDescriptionTexts.probeAboCount, daysLeft);
                    } else
                        product.type = TYPE.INVALID;
                    product.subscribed = true;
                } else if (isSinglePurchaseId(product.productId)) {
                    product.type = TYPE.SINGLE_PURCHASE;
                    product.description = null;
                    product.subscribed = false;
                } else if (product.subscriptionPeriod > 0) {
                    product.type = TYPE.ABO_XDAYS;
                    product.description = String.format(ClientConfig.aboDescriptionTexts.xDays, product.subscriptionPeriod);
                    product.subscribed = true;
                } else {
                    product.type = TYPE.INVALID;
                    product.description = null;
                }
                product.subscribed = true;
                break;
        }
        return product;
    }

    public PdfGroup getGroup() {
        return group;
    }

    public String getProductId() {
        return productId;
    }

    public int getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public TYPE getType() {
        return type;
    }

    public boolean isAvailable() {
        return this.available > 0;
    }
    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isSingleProduct() {
        return isSinglePurchaseId(this.productId);
    }

    /**
     * Wraps the single product id in a one-element list.
     */
    public static List<String> toIdList(AboProduct product) {
        Vector<String> pids = new Vector<String>();
        pids.add(product.productId);
        return pids;
    }

    /**
     * True for ids with the literal COUPON- prefix, or for whole ids of exactly eight ASCII
     * letters or digits: "Ab3dE5f7" matches, the seven-character "Ab3dE5f" does not.
     */
    public static boolean isCouponCode(String productId) {
        return productId.startsWith("COUPON-") || productId.matches("([[A-Z][a-z][0-9]]){8}");
    }

    /**
     * Turns the configured file pattern into a regex by replacing every y, M and d with one digit
     * class, so "yyyy_MM_dd" becomes four, two and two [0-9] classes joined by underscores.
     * Callers use matches(), so the whole id must fit the pattern.
     */
    private static final String validIdPattern = ClientConfig.filePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    /**
     * A product id that names a date (an issue), e.g. "...2020_01_31...".
     */
    public static boolean isDateSpecific(String productId) {
        return productId != null && productId.matches(validIdPattern);
    }

    /**
     * A single purchase under a generic (not dated) id is bought again for each issue, so the
     * store has to consume it; dated issues and subscriptions are not consumable.
     */
    public boolean isConsumable() {
        return type == TYPE.SINGLE_PURCHASE && !isDateSpecific(productId);
    }

    /**
     * Single-purchase ids are those prefixed with the configured service URL; a null id gives
     * false.
     */
    public static boolean isSinglePurchaseId(String productId) {
        if (productId == null)
            return false;
        return productId.startsWith(ClientConfig.instance.serviceUrl);
    }

    /**
     * Unlike isSinglePurchaseId this has no null check, so a null id throws NullPointerException.
     */
    public static boolean isProbeAboId(String productId) {
        return productId.startsWith("probeAbo.");
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    @Override
    public String toString() {
        return super.toString();
    }
}
