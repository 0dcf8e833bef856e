/*
 * Records a purchase as one '&'-separated text tag and reads such tags back. The SkuItem
 * constructor collects values from the product, document, group and app instance parameters while
 * writing the tag, and the parsing constructor, reached through parseTag, splits a tag into the
 * same fields, so both must keep one field order. When product, document or group were not given,
 * the lookup getters resolve them through the app state and cache product and document. Other
 * getters prefer the live SkuItem over stored fields.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.paylib.SkuItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PurchaseTag {
    public static final int ZERO = 0;
    // product type of a tag that names none
    public static final int defaultType = ZERO;
    /**
     * SimpleDateFormat is not thread-safe, so each format and parse locks on this shared instance;
     * the pattern writes eight digits: day, then month, then a four-digit year.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
    public AboProduct product;
    public SkuItem sku;
    public PdfDocument document;
    protected int marker;
    protected int accountId;
    protected int productType;
    protected String dateText;
    protected Date date;
    protected int groupId;
    protected int issueId;
    protected int pageIndex;
    protected int revision;
    protected int productIndex;
    protected String productTitle;
    protected double price = Double.NaN;
    protected String skuTitle;
    protected String customerName;
    protected String customerEmail;
    protected String customerCode;
    protected String encodedTag;
    protected String skuId;
    protected String skuName;
    protected int durationDays;
    protected String origin;

    public PurchaseTag(AboProduct product, PdfDocument document, SkuItem sku) {
        super();

        this.product = product;
        this.document = document;
        this.sku = sku;

        // builds the '&'-separated tag that the parsing constructor reads back
        try {
            // The sixteen fields are, in order: a constant 1, marker, account, product type, date,
            // group, issue, page, revision, product index, product title, price, SKU title, and
            // customer name, email and code. Any Throwable is swallowed, leaving encodedTag null.
            marker = ZERO;
            StringBuilder text = new StringBuilder();
            text.append('1').append('&');
            text.append(marker).append('&');
            //account id
            text.append(accountId = App.getInstance().getInstanceParams().getAccountId()).append('&');
            //product type
            productType = (sku.getType() == SkuItem.SkuItemType.SUBSCRIPTION) ? ZERO + 3 : (product.subscribed ? ZERO + 1 : ZERO);
            text.append(productType).append('&');

            date = document.releaseDateFull;
            synchronized (dateFormat) {
                text.append(dateText = dateFormat.format(date)).append('&');
            }

            text.append(groupId = document.groupId).append('&');
            text.append(issueId = document.getGroup().parentId).append('&');
            text.append(pageIndex = document.documentId).append('&');
            text.append(revision = document.parentId).append('&');
            text.append(productIndex = product.subscriptionPeriod).append('&');
            // URL encoding turns an '&' inside a value into %26, so it cannot split the tag; null
            // texts become empty fields, which parse back as empty strings, not null.
            text.append(URLEncoder.encode(productTitle = product.productId, "utf-8")).append('&');
            text.append(Double.toString(price = sku.getPrice())).append('&');
            text.append((skuTitle = sku.getTitle()) == null ? "" : URLEncoder.encode(skuTitle, "utf-8")).append('&');
            text.append((customerName = App.getInstance().getInstanceParams().getCustomerName()) == null ? "" : URLEncoder.encode(customerName, "utf-8")).append('&');
            text.append((customerEmail = App.getInstance().getInstanceParams().getCustomerEmail()) == null ? "" : URLEncoder.encode(customerEmail, "utf-8")).append('&');
            text.append((customerCode = App.getInstance().getInstanceParams().getCustomerCode()) == null ? "" : URLEncoder.encode(customerCode, "utf-8"));
            encodedTag = text.toString();
        } catch (Throwable e) {
        }
    }

    public AboProduct getProduct() {
        if (product != null) return product;
        // Looks the product up by its stored title within the group and caches it; it stays null
        // when no group is found.
        PdfGroup group = getGroup();
        if (group != null) {
            product = group.getProduct(productTitle);
        }
        return product;
    }

    public PdfDocument getDocument() {
        if (document != null) return document;
        // Returns null without caching anything, so a later call tries again.
        if (App.getInstance().getAppState() == null || App.getInstance().getAppState().getPdfPlaces() == null)
            return null;

        // The page field holds the document id. Lookup goes to the current PDF places, then the
        // archive model, then, only for a product not marked subscribed, the group's last matching
        // document; the result is cached.
        int docId = pageIndex;
        document = App.getInstance().getAppState().getPdfPlaces().getDocumentById(docId);
        if (document == null) {
            document = App.getInstance().getArchiveModel().getDocumentById(docId);
        }

        if (document == null) {
            PdfGroup group = getGroup();
            AboProduct product = getProduct();
            if (group != null && product != null && !product.subscribed)
                document = group.lastMatchingDocument(product);
        }
        return document;
    }

    public PdfGroup getGroup() {
        if (document != null) return document.getGroup();
        if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getPdfPlaces() != null) {
            return App.getInstance().getAppState().getPdfPlaces().getGroupById(groupId);
        }
        return null;
    }

    public boolean isOneTime() {
        if (product != null) return product.subscribed;
        return (productType == 1);
    }

    /**
     * Only the SKU id and name are kept; tag fields stay at their defaults, price stays NaN and
     * toString returns null.
     */
    public PurchaseTag(AboProduct product, PdfDocument document, String skuId, String skuName) {
        super();

        this.product = product;
        this.document = document;
        this.sku = null;

        this.skuId = skuId;
        this.skuName = skuName;
    }

    protected PurchaseTag(String origin, String skuId, String skuName,
                          String source) throws UnsupportedEncodingException, ParseException {
        // A leading SKU name is cut off together with one separator character, e.g. name sku1
        // turns "sku1:1&0&..." into "1&0&...".
        if (source.startsWith(skuName)) source = source.substring(skuName.length() + 1);
        encodedTag = source;

        // The -1 limit keeps trailing empty fields, so a tag ending in an empty customer code
        // still gives 16 entries instead of an out-of-range data[15].
        String[] data = source.split("&", -1);
        // The first field is only checked to be a number.
        Integer.parseInt(data[0]);
        this.marker = Integer.parseInt(data[1]);
        accountId = Integer.parseInt(data[2]);
        productType = Integer.parseInt(data[3]);
        dateText = data[4];
        synchronized (dateFormat) {
            date = dateFormat.parse(dateText);
        }
        groupId = Integer.parseInt(data[5]);
        issueId = Integer.parseInt(data[6]);
        pageIndex = Integer.parseInt(data[7]);
        revision = Integer.parseInt(data[8]);
        // For type 2, field 9 is a duration in days rather than the product index.
        if (productType == 2) {
            durationDays = Integer.parseInt(data[9]);
        } else {
            productIndex = Integer.parseInt(data[9]);
        }
        productTitle = URLDecoder.decode(data[10], "utf-8");
        price = Double.parseDouble(data[11]);
        skuTitle = URLDecoder.decode(data[12], "utf-8");
        customerName = URLDecoder.decode(data[13], "utf-8");
        customerEmail = URLDecoder.decode(data[14], "utf-8");
        customerCode = URLDecoder.decode(data[15], "utf-8");

        sku = null;
        this.skuId = skuId;
        this.skuName = skuName;
        this.origin = origin;
    }

    /**
     * Returns null for any malformed source, such as too few fields, a bad number or date, or a
     * bad URL escape.
     */
    public static PurchaseTag parseTag(String origin, String skuId, String skuName, String source) {
        try {
            return new PurchaseTag(origin, skuId, skuName, source);
        } catch (Throwable e) {
        }
        return null;
    }

    public Date getDate() {
        return date;
    }

    public String getSkuId() {
        return (sku != null) ? sku.getCurrencyCode() : skuId;
    }

    public String getSkuName() {
        return (sku != null) ? sku.getPurchaseToken() : skuName;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getStoredSkuTitle() {
        return skuTitle;
    }

    public double getPrice() {
        return price;
    }

    public int getProductType() {
        return productType;
    }

    public String getPriceText() {
        // Live SKU price first, then the stored price unless it is still the NaN default, else
        // null.
        return sku != null ? Double.toString(sku.getPrice()) : !Double.isNaN(price) ? Double.toString(price) : null;
    }

    public String getSkuTitle() {
        return (sku != null) ? sku.getTitle() : skuTitle;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * A bundle tag (product type 2) carries the bundle id in its issue field.
     */
    public int getBundleId() {
        return issueId;
    }

    /**
     * The store's purchase token of this purchase; known only for a tag made with its SkuItem.
     */
    public String getSignature() {
        return sku != null ? sku.getPurchaseToken() : null;
    }

    public boolean isSameAs(PurchaseTag tag) {
        if (tag == null) return false;
        // Only type, date, issue or group, and product title are compared; account, price,
        // customer and SKU data are not.
        if (productType != tag.productType) return false;
        if (!date.equals(tag.date)) return false;
        // A negative issue id on this tag switches to comparing group ids, e.g. issue -1 with
        // group 7 matches a tag in group 7 with the same type, date and title.
        if (issueId < 0) {
            if (groupId != tag.groupId) return false;
        } else {
            if (issueId != tag.issueId) return false;
        }
        if (!productTitle.equals(tag.productTitle)) return false;
        return true;
    }

    @Override
    public String toString() {
        return encodedTag;
    }
}
