/*
 * Models one published issue. fromJson builds it from server JSON, filling dates, sizes, zip names
 * and purchase products, and registers it with the places index. fromStream and writeFields read
 * and write one versioned binary record, while write emits a longer record that also holds
 * products and properties. The URL helpers join issueZip with ClientConfig format strings or with
 * the akamai base URL from the app's main JSON to locate zips, split parts, pages and covers. Year
 * and month come from the release date through one shared Calendar.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDocument implements DateOrdered, P4PCache.P4PCacheable {

  /**
   * Sorts newest first: the second document's date is compared to the first's, so a later release
   * date puts its document earlier.
   */
  public static Comparator<PdfDocument> RELEASE_DATE_DESC = new java.util.Comparator() {
    public int compare(Object first, Object second) {
      PdfDocument firstDoc = (PdfDocument) first;
      return ((PdfDocument) second).releaseDateFull.compareTo(firstDoc.releaseDateFull);
    }
  };
  public static Comparator<PdfDocument> ID_ASC = new java.util.Comparator() {
    public int compare(Object first, Object second) {
      PdfDocument firstDoc = (PdfDocument) first;
      PdfDocument secondDoc = (PdfDocument) second;
      // Positive when the first id is larger, so ids ascend; for example, ids 7 and 3 give 4, and
      // 3 sorts before 7.
      return firstDoc.documentId - secondDoc.documentId;
    }
  };

  static {
    TextUtils.init();
    TextUtils.init();
  }

  private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Shared by all instances to derive year and month; fromStream holds its lock while using it.
   */
  private static Calendar calendar = Calendar.getInstance();
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat(ClientConfig.filePattern);
  /**
   * Turns the file date pattern into a regex by replacing each y, M and d letter with a digit
   * class, so a pattern such as "yyyyMMdd" becomes eight "[0-9]" in a row;
   * findSinglePurchaseProduct uses it to spot date-shaped product ids.
   */
  public static final String DATE_REGEX = ClientConfig.filePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
  protected int akamai;
  protected int documentId;
  protected PdfGroup group;
  protected int groupId;
  protected int hidden;
  protected String issueZipPhone;
  protected String issueZipTablet;
  protected int localIssue;
  protected String tags;
  protected String issue;

  protected boolean mediaAvailable;
  protected Date mediaJsonUpdate;
  protected Date mediaUpdate;
  protected int month;
  protected String name;
  protected int pageByPage;
  protected String releaseDateFullStr;
  protected Date releaseDateFull;
  protected HashMap<String, String> properties = new HashMap(1);

  protected AboProduct mainProduct;

  protected List<AboProduct> products = new ArrayList(1);
  protected int pageCount;
  protected Date pdfUpdate;
  protected int pdfSize;

  protected String filetype;
  protected String cover = "";
  protected String compression;
  protected int parentId;
  protected long mediaSize;

  protected String issueZip;
  /**
   * -1 means the size is unknown; fromJson, fromStream and writeFields all keep this sentinel.
   */
  protected int issueZipPhoneSize = -1;
  protected int issueZipTabletSize = -1;

  protected Date endDateFull;
  protected int year;
  /**
   * Parses and formats release_date_full as day, month and two-digit year separated by slashes.
   */
  protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy");

  public PdfDocument() {
    this.localIssue = 0;
    this.products = new ArrayList(1);

    this.mainProduct = null;
    this.properties = new HashMap(1);
  }

  /**
   * Ties the new document to its group at once, so getGroup needs no lookup.
   */
  PdfDocument(PdfGroup pdfGroup) {
    this.localIssue = 0;
    this.products = new ArrayList(1);

    this.mainProduct = null;
    this.properties = new HashMap(1);


    this.group = pdfGroup;
  }

  /**
   * True for a name ending in ".1.zip" or holding ".1.zip?" before a query string, such as
   * "x.1.zip?t=1"; "x.zip" and null give false.
   */
  public static boolean isBaseZipName(String zipName) {
    return (zipName != null) && (
        (zipName.endsWith(".1.zip")) || (zipName.contains(".1.zip?")));
  }

  /**
   * The keys id, groupId, filetype, media_size, compression, hasMedia and pdf_size are required
   * and throw JSONException when absent. The other keys fall back to defaults such as the epoch
   * date, -1, 0 or the group's name.
   */
  public static PdfDocument fromJson(JSONObject o, PdfGroup group, PdfPlaces places) throws JSONException {
    PdfDocument p = new PdfDocument();
    p.group = group;
    p.documentId = o.getInt("id");
    p.groupId = o.getInt("groupId");
    p.filetype = o.getString("filetype");
    p.mediaSize = o.getInt("media_size");
    try {
      // A missing or unparseable timestamp becomes Date(0), so getVersionKey and the writers find
      // a Date here.
      p.pdfUpdate = DATE_TIME_FORMAT.parse(o.getString("pdf_update"));
    } catch (Exception e) {
      p.pdfUpdate = new Date(0);
    }
    try {
      p.mediaJsonUpdate = DATE_TIME_FORMAT.parse(o.getString("media_json_update"));
    } catch (Exception e) {
      p.mediaJsonUpdate = new Date(0);
    }
    try {
      p.parentId = o.getInt("parentId");
    } catch (Exception e) {
      p.parentId = -1;
    }

    try {
      p.releaseDateFullStr = o.getString("release_date_full");
      p.releaseDateFull = DATE_FORMAT.parse(p.releaseDateFullStr);
    } catch (Exception e) {
      // fall back to the parent document's release date
      try {
        // Works only if the parent document is already registered under group.parent. Any failure,
        // such as parentId -1 or a missing parent, falls through to the epoch date and its
        // formatted string.
        PdfDocument parent = group.parent.getDocumentById(p.parentId);
        p.releaseDateFullStr = parent.releaseDateFullStr;
        p.releaseDateFull = parent.releaseDateFull;
      } catch (Exception ex) {
        p.releaseDateFull = new Date(0);
        p.releaseDateFullStr = DATE_FORMAT.format(p.releaseDateFull);
      }
    }
    // Calendar.MONTH is zero-based, so a March release gives month 2.
    calendar.setTime(p.releaseDateFull);
    p.year = calendar.get(Calendar.YEAR);
    p.month = calendar.get(Calendar.MONTH);
    p.compression = o.getString("compression");
    p.mediaAvailable = o.getBoolean("hasMedia");
    try {
      p.mediaUpdate = DATE_TIME_FORMAT.parse(o.getString("media_update"));
    } catch (Exception e) {
      p.mediaUpdate = new Date(0);
    }
    p.pdfSize = o.getInt("pdf_size");
    p.issueZip = o.optString("issue_zip");
    p.issueZipPhoneSize = o.optInt("issue_zip_phone_size", -1);
    p.issueZipPhone = o.optString("issue_zip_phone", null);
    p.issueZipTabletSize = o.optInt("issue_zip_tablet_size", -1);
    p.issueZipTablet = o.optString("issue_zip_tablet", null);
    if (o.has("name")) {
      p.name = o.getString("name");
    }
    // An absent or empty name takes the group's name.
    if ((p.name == null) || (p.name.length() == 0)) {
      p.name = group.name;
    }
    p.pageCount = o.optInt("pages", 0);
    try {
      p.pageByPage = o.getInt("pageByPage");
    } catch (Exception e) {
      p.pageByPage = 0;
    }
    p.akamai = o.optInt("akamai", 0);
    p.hidden = o.optInt("hidden", 0);
    p.cover = o.optString("cover", "");
    p.localIssue = o.optInt("is_local_issue", 0);

    JSONArray jsonArr = o.optJSONArray("products");
    if (jsonArr != null) {
      for (int i = 0, isz = jsonArr.length(); i < isz; i++) {
        JSONObject po = jsonArr.getJSONObject(i);
        AboProduct product = AboProduct.fromDocumentJson(po, p);
        p.products.add(product);
        // The first available product becomes main, but any later available single product
        // replaces it, so the last available single product wins. For example, available A (not
        // single), B (single) and C (single) end with C.
        if (((p.mainProduct == null) && (product.isAvailable())) || ((product.isSingleProduct()) && (product.isAvailable()))) {
          p.mainProduct = product;
        }
      }
    }
    JSONObject m = o.optJSONObject("properties");
    if (m != null) {
      Iterator<?> keys = m.keys();
      while (keys.hasNext()) {
        String key = keys.next().toString();
        p.properties.put(key, m.getString(key));
      }
    }
    JSONArray categories = o.optJSONArray("categories");
    if (categories != null) {
      // Categories are stored as their JSON text under a reserved property key, so write
      // serializes them along with the other properties.
      p.properties.put("specProp_categories_jsonArray", categories.toString());
    }
    // Registers the document before endDateFull, tags and issue are set; those fields land on the
    // same object afterwards.
    places.addDocument(p);
    try {
      // The value is in seconds; the long multiply by 1000L gives milliseconds without int
      // overflow.
      p.endDateFull = new Date(1000L * o.getLong("end_date_full_ts"));
    } catch (Exception e) {
      p.endDateFull = new Date(0);
    }
    p.tags = o.optString("tags");
    p.issue = o.optString("issue");
    return p;
  }

  /**
   * Returns mainProduct when set. Otherwise it scans the group's products for an available
   * single-purchase one whose id matches the release date formatted with dateFormat. Failing that,
   * it returns the first such product whose id does not match DATE_REGEX, or null.
   */
  public AboProduct findSinglePurchaseProduct() {
    if (this.mainProduct != null) {
      return this.mainProduct;
    }
    List<?> groupProducts = this.group.products;
    String defaultProduct = dateFormat.format(this.releaseDateFull);

    // prefer the product matching the release date, else the first one without a date pattern
    AboProduct genericProduct = null;
    for (int i = 0; i < ((List) groupProducts).size(); i++) {
      AboProduct product = (AboProduct) ((List) groupProducts).get(i);
      if ((product.isAvailable()) && (product.type == AboProduct.TYPE.SINGLE_PURCHASE)) {
        // The formatted date itself is the regex, and matches needs the whole id to fit, so only
        // an id spelled as that date is taken.
        if (product.productId.matches(defaultProduct)) {
          return product;
        }
        if ((genericProduct == null) && (!product.productId.matches(DATE_REGEX))) {
          genericProduct = product;
        }
      }
    }

    return genericProduct;
  }

  public boolean isMainProductActive() {
    if (this.mainProduct == null) {
      return false;
    }
    return this.mainProduct.isSingleProduct();
  }

  /**
   * For example, document 42 gives "pdfZipEvent-42".
   */
  public String getZipEventKey() {
    StringBuilder sb = new StringBuilder("pdfZipEvent-");
    sb.append(this.documentId);
    return sb.toString();
  }

  /**
   * Returns null unless akamai is 1 and both the main JSON and its akamai URL exist; issueZip must
   * be set. It drops the last four characters (".zip") and adds ".%s.zip", so "x.zip" becomes
   * "x.%s.zip". The result is akamaiUrl +
   * "published/company/<companyId>/pdfplace/<groupId>/files/<documentId>/" + that name.
   */
  public String getZipUrl() {
    if (!isAkamai()) {
      return null;
    }
    MainJSON jsonState = App.getInstance().getAppState().getMainJson();
    if (jsonState == null) {
      return null;
    }
    String baseZipName = this.issueZip;
    baseZipName = baseZipName.substring(0, baseZipName.length() - 4) + ".%s.zip";
    String akamaiUrl = jsonState.getAkamaiUrl();
    if (akamaiUrl == null) {
      return null;
    }
    StringBuilder zipUrl = new StringBuilder(akamaiUrl);
    zipUrl.append(String.format("published/company/%d/pdfplace/%d/files/%d/%s",
        jsonState.getCompanyId(), this.groupId, this.documentId, baseZipName));
    return zipUrl.toString();
  }

  /**
   * Same conditions and path as getZipUrl, but issueZip is kept unchanged, so the URL names the
   * file itself rather than a part template.
   */
  public String getPublishedUrl() {
    if (!isAkamai()) {
      return null;
    }
    MainJSON jsonState = App.getInstance().getAppState().getMainJson();
    if (jsonState == null) {
      return null;
    }
    String baseZipName = this.issueZip;
    String akamaiUrl = jsonState.getAkamaiUrl();
    if (akamaiUrl == null) {
      return null;
    }
    StringBuilder zipUrl = new StringBuilder(akamaiUrl);
    zipUrl.append(String.format("published/company/%d/pdfplace/%d/files/%d/%s", jsonState.getCompanyId(), this.groupId, this.documentId, baseZipName));
    return zipUrl.toString();
  }

  /**
   * Puts the "x.%s.zip" form of issueZip into ClientConfig's file URL format after the group and
   * document ids; getPagePath later fills the %s.
   */
  public String getZipPathTemplate() {
    String baseZipName = this.issueZip;
    baseZipName = baseZipName.substring(0, baseZipName.length() - 4) + ".%s.zip";
    return String.format(ClientConfig.instance.fileUrlFormat, new Object[]{Integer.valueOf(this.groupId), Integer.valueOf(this.documentId), baseZipName});
  }

  /**
   * The URL of a split issue's parts with a slot for the part number: "name.1.zip" (or
   * "name.zip") gives ".../name.%s.zip". Null as getPublishedUrl.
   */
  public String getSplitUrlFormat() {
    String url = getPublishedUrl();
    return url == null ? null : partTemplate(url);
  }

  /** The file path of a split issue's part: "name.1.zip" gives "name.2.zip" for part 2. */
  public String getPartUrl(int part) {
    return String.format(partTemplate(getFilePath()), Integer.toString(part));
  }

  /**
   * Cuts at ".1" and keeps ".zip" plus anything after it, such as a query string. For example,
   * "a/b.1.zip?t=1" gives "a/b.%s.zip?t=1". Without ".1.zip", the last four characters are dropped
   * instead, so "a/b.zip" gives "a/b.%s.zip".
   */
  private static String partTemplate(String url) {
    // "name.1.zip" (named by its first part) and "name.zip" both give "name.%s.zip"
    int i = url.lastIndexOf(".1.zip");
    return i < 0 ? url.substring(0, url.length() - 4) + ".%s.zip" : url.substring(0, i) + ".%s" + url.substring(i + 2);
  }

  public String getFilePath() {
    return String.format(ClientConfig.instance.fileUrlFormat, Integer.valueOf(this.groupId), Integer.valueOf(this.documentId), this.issueZip);
  }

  /**
   * Reads the record that writeFields produces, field by field in the same order. A version number
   * comes first and later fields are gated on it, so version 3 to 8 records still load, with
   * defaults for the fields they lack.
   */
  public static PdfDocument fromStream(DataInput in) throws IOException {
    PdfDocument doc = new PdfDocument();
    int version = in.readInt();

    doc.documentId = in.readInt();
    doc.groupId = in.readInt();
    doc.parentId = in.readInt();
    doc.pdfSize = in.readInt();
    doc.releaseDateFull = new Date(in.readLong());
    doc.pdfUpdate = new Date(in.readLong());
    synchronized (calendar) {
      calendar.setTime(doc.releaseDateFull);
      doc.year = calendar.get(Calendar.YEAR);
      doc.month = calendar.get(Calendar.MONTH);
    }
    doc.mediaSize = in.readLong();
    doc.filetype = in.readUTF();
    doc.compression = in.readUTF();
    // issueZip comes back as "" where a null was written as "", while the phone, tablet, tags and
    // issue strings below are turned back into null.
    doc.issueZip = in.readUTF();
    doc.mediaJsonUpdate = new Date(in.readLong());
    doc.mediaUpdate = new Date(in.readLong());
    doc.mediaAvailable = in.readBoolean();
    doc.name = in.readUTF();
    // fields added in later format versions
    if (version >= 3) {
      doc.hidden = in.readInt();
    }
    if (version >= 4) {
      doc.cover = in.readUTF();
    }
    if (version >= 5) {
      doc.endDateFull = new Date(in.readLong());
    } else {
      // Records older than version 5 get the epoch as end date.
      doc.endDateFull = new Date(0);
    }
    if (version >= 6) {
      doc.issueZipPhone = in.readUTF();
      if (doc.issueZipPhone.equals("")) {
        doc.issueZipPhone = null;
      }
      doc.issueZipPhoneSize = in.readInt();
      doc.issueZipTablet = in.readUTF();
      if (doc.issueZipTablet.equals("")) {
        doc.issueZipTablet = null;
      }
      doc.issueZipTabletSize = in.readInt();
    } else {
      doc.issueZipPhone = null;
      doc.issueZipPhoneSize = -1;
      doc.issueZipTablet = null;
      doc.issueZipTabletSize = -1;
    }
    if (version >= 7) {
      // Records older than version 7 keep the localIssue of 0 set by the constructor.
      doc.localIssue = in.readInt();
    }

    if (version >= 8) {
      doc.tags = in.readUTF();
      if (doc.tags.equals("")) {
        doc.tags = null;
      }

    }

    if (version >= 9) {
      doc.issue = in.readUTF();
      if (doc.issue.equals("")) {
        doc.issue = null;
      }

    }


    // akamai, pageByPage, pageCount, products and properties are not in this record, so they keep
    // their defaults; for example, isAkamai is false and getZipUrl returns null for a document
    // read this way.
    return doc;
  }

  /**
   * For example, issueZip "x.zip" and page 3 give the file path ending in "x.3.zip".
   */
  public String getPagePath(int page) {
    String zipPath = getZipPathTemplate();
    return String.format(zipPath, Integer.toString(page));
  }

  public String getPreviewZipName() {
    // Built from the document id alone, so 42 gives "42.preview.zip", unlike getPreviewZipPath,
    // which appends to issueZip.
    return Integer.toString(this.documentId) + ".preview.zip";
  }

  public Date getReleaseDate() {
    return this.releaseDateFull;
  }

  public boolean isAkamai() {
    return this.akamai == 1;
  }

  public boolean isPdf() {
    return this.filetype.equals("pdf");
  }

  /**
   * Writes version 9 with every field, so fromStream takes every version-gated branch; the order
   * here must match fromStream. Null optional strings are written as "" because writeUTF cannot
   * take null.
   */
  public void writeFields(DataOutput out) throws IOException {
    out.writeInt(9);
    out.writeInt(this.documentId);
    out.writeInt(this.groupId);
    out.writeInt(this.parentId);
    out.writeInt(this.pdfSize);
    out.writeLong(this.releaseDateFull.getTime());
    out.writeLong(this.pdfUpdate.getTime());
    out.writeLong(this.mediaSize);
    out.writeUTF(this.filetype);
    out.writeUTF(this.compression);
    out.writeUTF(this.issueZip != null ? this.issueZip : "");
    out.writeLong(this.mediaJsonUpdate.getTime());
    out.writeLong(this.mediaUpdate.getTime());
    out.writeBoolean(this.mediaAvailable);
    out.writeUTF(this.name);
    out.writeInt(this.hidden);
    out.writeUTF(this.cover);
    out.writeLong(this.endDateFull.getTime());
    if (this.issueZipPhone == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.issueZipPhone);
    }
    out.writeInt(this.issueZipPhoneSize);
    if (this.issueZipTablet == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.issueZipTablet);
    }
    out.writeInt(this.issueZipTabletSize);
    out.writeInt(this.localIssue);

    if (this.tags == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.tags);
    }
    if (this.issue == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.issue);
    }

  }

  @Override
  public long getTimestamp() {
    return this.releaseDateFull.getTime();
  }

  @Override
  public int getYear() {
    return this.year;
  }

  @Override
  public int getMonth() {
    return this.month;
  }

  /**
   * Writes a different, longer layout than writeFields, also headed by 9. Here pdfSize comes
   * before parentId, and the record adds products, the release date string, year, month, page
   * data, the akamai flag and properties.
   */
  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(9);

    out.writeInt(this.documentId);
    out.writeInt(this.groupId);
    out.writeInt(this.pdfSize);
    out.writeInt(this.parentId);
    out.writeLong(this.mediaSize);

    int sz = this.products.size();
    // The count comes before the products, each of which writes its own record, so a reader knows
    // how many to read.
    out.writeInt(sz);
    for (int i = 0; i < sz; i++) {
      this.products.get(i).write(out);
    }
    out.writeUTF(this.filetype);
    // "nUlL" marks a missing release date string
    out.writeUTF(this.releaseDateFullStr != null ? this.releaseDateFullStr : "nUlL");
    out.writeUTF(this.compression);
    out.writeUTF(this.issueZip != null ? this.issueZip : "");
    out.writeUTF(this.name);
    out.writeLong(this.pdfUpdate.getTime());
    out.writeLong(this.mediaJsonUpdate.getTime());
    out.writeLong(this.mediaUpdate.getTime());
    out.writeLong(this.releaseDateFull.getTime());
    out.writeInt(this.year);
    out.writeInt(this.month);
    out.writeInt(this.pageCount);
    out.writeInt(this.pageByPage);

    out.writeBoolean(this.mediaAvailable);

    out.writeInt(this.akamai);
    out.writeInt(this.hidden);

    // The property count is followed by key and value pairs in the HashMap's iteration order.
    out.writeInt(this.properties.size());
    for (Map.Entry<String, String> kv : this.properties.entrySet()) {
      out.writeUTF(kv.getKey());
      out.writeUTF(kv.getValue());
    }
    out.writeUTF(this.cover);
    out.writeLong(this.endDateFull.getTime());
    if (this.issueZipPhone == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.issueZipPhone);
    }
    out.writeInt(this.issueZipPhoneSize);
    if (this.issueZipTablet == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.issueZipTablet);
    }
    out.writeInt(this.issueZipTabletSize);
    out.writeInt(this.localIssue);

    if (this.tags == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.tags);
    }
    if (this.issue == null) {
      out.writeUTF("");
    } else {
      out.writeUTF(this.issue);
    }
  }

  @Override
  public int getOrder() {
    // A higher parent and a lower id rank higher. Document 42 with parent 5 gives 5*1000-42 =
    // 4958; with parent -1 it gives -1042.
    return -this.documentId + this.parentId * 1000;
  }

  /**
   * Copies each listed field. The product list and properties map go into new collections, so
   * adding to one document's list leaves the other's unchanged. The dates, the group and the
   * product objects themselves are shared.
   */
  protected void copyFrom(PdfDocument other) {
    this.documentId = other.documentId;
    this.groupId = other.groupId;
    this.mediaSize = other.mediaSize;
    this.pdfSize = other.pdfSize;
    this.issueZipPhoneSize = other.issueZipPhoneSize;
    this.issueZipTabletSize = other.issueZipTabletSize;
    this.parentId = other.parentId;
    this.group = other.group;
    this.filetype = other.filetype;
    this.releaseDateFullStr = other.releaseDateFullStr;
    this.compression = other.compression;
    this.issueZip = other.issueZip;
    this.issueZipPhone = other.issueZipPhone;
    this.issueZipTablet = other.issueZipTablet;
    this.pdfUpdate = other.pdfUpdate;
    this.mediaJsonUpdate = other.mediaJsonUpdate;
    this.mediaUpdate = other.mediaUpdate;
    this.releaseDateFull = other.releaseDateFull;
    this.year = other.year;
    this.month = other.month;
    this.mediaAvailable = other.mediaAvailable;
    this.name = other.name;
    this.pageByPage = other.pageByPage;
    this.pageCount = other.pageCount;
    this.mainProduct = other.mainProduct;
    this.products = new ArrayList(other.products);
    this.properties = new HashMap(other.properties);
    this.akamai = other.akamai;
    this.cover = other.cover;
    this.endDateFull = other.endDateFull;
    this.hidden = other.hidden;
    this.localIssue = other.localIssue;
    this.tags = other.tags;
    this.issue = other.issue;
  }

  /**
   * An explicit cover URL wins. Otherwise the big or small ClientConfig format is filled with the
   * group id and then the document id twice.
   */
  public String getCoverUrl(boolean fullSize) {
    if ((this.cover != null) && (this.cover.length() > 0)) {
      return this.cover;
    }
    String staticUrl;
    if (fullSize) {
      staticUrl = ClientConfig.instance.coverBigUrlFormat;
      return String.format(staticUrl, new Object[]{
          Integer.valueOf(this.groupId), Integer.valueOf(this.documentId), Integer.valueOf(this.documentId)});
    }
    staticUrl = ClientConfig.instance.coverUrlFormat;
    return String.format(staticUrl, new Object[]{
        Integer.valueOf(this.groupId), Integer.valueOf(this.documentId), Integer.valueOf(this.documentId)});
  }

  public String getIdString() {
    return Integer.toString(this.documentId);
  }

  public String getVersionKey() {
    // Sums the three update times in milliseconds, so a change in any one of them alone changes
    // the key; three epoch dates give "0".
    long version = this.pdfUpdate.getTime();
    version += this.mediaJsonUpdate.getTime();
    version += this.mediaUpdate.getTime();
    return Long.toString(version);
  }

  public boolean isMediaAvailable() {
    return this.mediaAvailable;
  }

  public boolean isPageByPage() {
    return this.pageByPage == 1;
  }

  public PdfGroup getGroup() {
    // Looks the group up by groupId in the app state's places on first use and keeps it; a
    // document built with its group skips the lookup.
    if (this.group == null) {
      this.group = App.getInstance().getAppState().getPdfPlaces().getGroupById(this.groupId);
    }
    return this.group;
  }

  public int getGroupId() {
    return this.groupId;
  }

  public int getDocumentId() {
    return this.documentId;
  }

  public String getName() {
    return this.name;
  }

  public int getPageCount() {
    return this.pageCount;
  }

  public String toString() {
    // With this flag on, returns Object's default text instead of the field dump.
    if (ClientConfig.featureEnabled) {
      return super.toString();
    }

    return "PdfDocument [mId=" + this.documentId + ", mGroupId=" + this.groupId + ", mPdfSize=" + this.pdfSize + ", mParentId=" + this.parentId + ", mMediaSize=" + this.mediaSize + ", mGroup=" + this.group + ", mSinglePurchaseProductsPerDoc=" + this.products + ", mProps=" + this.properties + ", mFiletype=" + this.filetype + ", mReleaseDateFullStr=" + this.releaseDateFullStr + ", mCompression=" + this.compression + ", mIssueZip=" + this.issueZip + ", mName=" + this.name + ", mPdfUpdate=" + this.pdfUpdate + ", mMediaJsonUpdate=" + this.mediaJsonUpdate + ", mMediaUpdate=" + this.mediaUpdate + ", mReleaseDateFull=" + this.releaseDateFull + ", mYear=" + this.year + ", mMonth=" + this.month + ", mHasMedia=" + this.mediaAvailable + "]";
  }

  public String getPreviewZipPath() {
    // Appends ".preview.zip" to the whole issueZip, so "x.zip" becomes "x.zip.preview.zip" inside
    // the file URL format.
    return String.format(ClientConfig.instance.fileUrlFormat, Integer.valueOf(this.groupId), Integer.valueOf(this.documentId),
        this.issueZip + ".preview.zip");
  }

  public int getPdfSize() {
    return this.pdfSize;
  }

  public Date getPdfUpdate() {
    return this.pdfUpdate;
  }

  /**
   * The issue comes as numbered zip parts (issue zip "name.1.zip").
   */
  public boolean isSplitted() {
    return isBaseZipName(this.issueZip);
  }

  /**
   * The token a download of this issue is requested with: its version key, marked ";ppd" for a
   * page-per-download issue (the download dir reports it back as its content type).
   */
  public String getDownloadFlags() {
    return getVersionKey() + (isPageByPage() ? ";ppd" : "");
  }

  /**
   * Whether a download's content type is the page-per-download (PPD) format.
   */
  public static boolean isPpd(String contentType) {
    return contentType != null && contentType.toLowerCase().contains("ppd");
  }

  /**
   * Name and release date, as the reader's title shows them.
   */
  public String getFullTitle() {
    return this.name + " " + ClientConfig.dotDateFormat.format(this.releaseDateFull);
  }

  /**
   * Whether a download source is the default server rather than the alternate (akamai) one.
   */
  public static boolean isDefaultSource(String source) {
    if (source == null) {
      return true;
    }
    // A null app state or main JSON, or an empty akamai URL, counts as default; otherwise only a
    // source starting with the akamai URL counts as alternate.
    MainJSON json = App.getInstance().getAppState() == null ? null : App.getInstance().getAppState().getMainJson();
    String akamaiUrl = json == null ? null : json.getAkamaiUrl();
    return akamaiUrl == null || akamaiUrl.length() == 0 || !source.startsWith(akamaiUrl);
  }

  public String getIssueType() {
    return this.filetype;
  }
}
