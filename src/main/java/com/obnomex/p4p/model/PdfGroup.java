/*
 * Models a publication group and persists it as a versioned binary record for P4PCache. A root
 * group is built by PdfPlaces.fromJson and owns properties and products; subgroups built by
 * fromJson here share the root's properties and products vector and take its id as parentId. A
 * negative parentId marks a root, and only a root's record carries the trailing properties,
 * products and subgroups block. read uses that block to wire each subgroup to its root before
 * reading it, so write and read must keep the same field order.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfGroup implements P4PCache.P4PCacheable {

	private static final int VERSION = 3;
	/**
	 * Uses a Collator for the default locale, so names sort by locale rules rather than raw char
	 * codes; a Collator is fetched on every comparison.
	 */
	public static Comparator<PdfGroup> NAME_COMPARATOR = new Comparator<PdfGroup>()
	{
		public int compare(PdfGroup o1, PdfGroup o2)
		{
			return Collator.getInstance().compare(o1.name, o2.name);
		}
	};

	protected String shortName;
	protected String fullName; 
	protected String name;
	protected int id;
	/**
	 * -1 marks a root; write and read test parentId < 0 to decide whether the root-only block
	 * follows.
	 */
	protected int parentId = -1;
	protected Date picUpdated;
	protected int order = Integer.MAX_VALUE;
	protected int eol = 0;
	protected PdfGroup parent = null;
	protected Vector<PdfDocument> documents;
	protected PdfDocument latestDocument;
	protected Vector<AboProduct> products;
	/**
	 * Keys are lower-cased product ids, so getProduct and hasProduct ignore case.
	 */
	protected HashMap<String, AboProduct> productsByKey;
	protected Set<String> productKeys = new HashSet<String>();
	protected PdfGroupProperties properties;
	protected Vector<PdfGroup> subgroups;
	protected Date avTemplateZipModified;
	protected String avTemplateZipUrl;
	protected int hidden = 0;



	/**
	 * The subgroup shares rootGroup's properties and products vector instead of holding its own.
	 * Documents whose parsing throws JSONException are skipped. Only a strictly later release date
	 * replaces latestDocument, so among equal newest dates the first one wins.
	 */
	public static PdfGroup fromJson(JSONObject parentGroup, PdfGroup rootGroup, PdfPlaces allPlaces) throws JSONException
	{
		PdfGroup g = new PdfGroup();
		g.parent = rootGroup;
		g.name = parentGroup.getString("groupName");
		g.id = parentGroup.getInt("groupId");
		g.hidden = parentGroup.optInt("hidden", 0);

		g.properties = rootGroup.properties;
		g.parentId = rootGroup.id;
		g.products = rootGroup.products;

		JSONArray documentArray = parentGroup.optJSONArray("documents");
		g.documents = new Vector<PdfDocument>();
		if (documentArray != null)
		{
			for (int j = 0; j < documentArray.length(); j++)
			{
				try
				{
					PdfDocument doc = PdfDocument.fromJson(documentArray.getJSONObject(j), g, allPlaces);
					if (g.latestDocument == null || doc.releaseDateFull.after(g.latestDocument.releaseDateFull))
					{
						g.latestDocument = doc;
					}
					g.documents.add(doc);
				}
				catch (JSONException e)
				{
					// continue
				}
			}
		}
		g.order = parentGroup.optInt("order", Integer.MAX_VALUE);
		g.shortName = parentGroup.optString("shortname", null);
		g.fullName = parentGroup.optString("fullname", null); 
		g.eol = parentGroup.optInt("eol", 0);
		try {
			// A missing key gives an empty string, which parse rejects, so a missing or malformed
			// groupPicUpdate both end as Date(0).
			String dateStr = parentGroup.has("groupPicUpdate") ? parentGroup.getString("groupPicUpdate") : "" ;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			g.picUpdated = format.parse(dateStr);
		}catch(Exception e){
			g.picUpdated = new Date(0);
		}
		return g;
	}


	/**
	 * Null strings are written as the marker "nUlL" and a null avTemplateZipModified as
	 * Long.MIN_VALUE, and read maps both back to null; a missing latestDocument is stored as id
	 * -1.
	 */
	@Override
	public void write(DataOutput s) throws IOException {
		s.writeInt(VERSION);
		s.writeUTF(this.name);
		s.writeUTF(this.shortName == null ? "nUlL" : this.shortName);
		s.writeUTF(this.fullName == null ? "nUlL" : this.fullName);
		s.writeInt(this.id);
		s.writeInt(this.parentId);
		s.writeInt(this.order);
		s.writeLong(this.picUpdated.getTime());
		s.writeInt(this.latestDocument == null ? -1 : this.latestDocument.documentId);
		s.writeInt(this.eol);
		s.writeInt(this.hidden);
		s.writeLong(this.avTemplateZipModified == null ? Long.MIN_VALUE : this.avTemplateZipModified.getTime());
		s.writeUTF(this.avTemplateZipUrl == null ? "nUlL" : this.avTemplateZipUrl);
		// read decodes these document records inline, so their layout must stay in step with
		// PdfDocument.write.
		int size = this.documents.size();
		s.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			this.documents.get(i).write(s);
		}
		// root groups also store properties, products and subgroups
		if (this.parentId < 0)
		{
			s.writeUTF(this.properties.toJsonString());
			size = this.products.size();
			s.writeInt(size);
			for (int i = 0; i < size; i++)
			{
				this.products.get(i).write(s);
			}
			// -1 lets read restore a null subgroups vector, as distinct from an empty one; the
			// loop writes nothing then.
			size =  subgroups == null ? -1 : subgroups.size();
			s.writeInt(size);
			for (int i = 0; i < size; i++)
			{
				subgroups.get(i).write(s);
			}
		}
	}

	public PdfDocument findDocument(Date d)
	{
		for (int i = 0; i < this.documents.size(); i++)
		{
			if (this.documents.get(i).releaseDateFull.equals(d))
			{
				return this.documents.get(i);
			}
		}
		return null;
	}

	/**
	 * An exact date match returns at once; otherwise the earliest document after d wins, else the
	 * latest before it. Releases on days 1, 5 and 10 with d on day 4 give diffs -3, 1, 6: 1
	 * replaces -3 because diff < 0, then 6 fails both tests, so day 5 is returned.
	 */
	public PdfDocument nearestDocument(Date d)
	{
		if (this.documents.isEmpty())
		{
			return null;
		}
		PdfDocument res = this.documents.firstElement();
		long diff = res.releaseDateFull.getTime() - d.getTime();
		for (int i = 0; i < this.documents.size(); i++)
		{
			PdfDocument obj = this.documents.get(i);
			long diff2 = obj.releaseDateFull.getTime() - d.getTime();
			if ((diff < 0 && diff2 > diff) || (diff2 > 0 && diff2 < diff))
			{
				res = obj;
				diff = diff2;
			}
			if (obj.releaseDateFull.equals(d))
			{
				return obj;
			}
		}
		return res;
	}

	public PdfDocument getDocumentById(int docId)
	{
		for (int i = 0; i < this.documents.size(); i++)
		{
			if (this.documents.get(i).documentId == docId)
			{
				return this.documents.get(i);
			}
		}
		return null;
	}

	public PdfDocument documentForProduct(AboProduct p)
	{
		if (p.document != null)
		{
			return p.document;
		}
		String productId = p.productId;
		if (!this.productsByKey.containsKey(productId.toLowerCase()))
			return null;
		// The pattern is (.*)(four digits_two digits_two digits)(.*). The greedy leading group
		// makes the first match span the whole id and capture its last date-shaped run, so the
		// loop body runs at most once.
		String pidFormat = "(.*)(" + "yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]") + ")(.*)";
		Matcher m = Pattern.compile(pidFormat).matcher(productId);
		while (m.find())
		{
			try
			{
				String docDateString = m.group(2);
				SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
				// The parsed value is midnight in the default time zone, so only a document
				// released at exactly that instant matches; parse errors are swallowed and the
				// method returns null.
				PdfDocument found = this.findDocument(format.parse(docDateString));
				if (found != null)
					return found;
			}catch(Throwable e){
							
			}
		}
		return null;
	}

	/**
	 * Scans from the last document and returns the first one whose release date, formatted with
	 * PdfDocument.dateFormat and used as a regular expression, matches the whole product id.
	 */
	public PdfDocument lastMatchingDocument(AboProduct p)
	{
		if (p.document != null)
		{
			return p.document;
		}
		PdfDocument res = null;
		String productId = p.productId;
		if (productId == null || !this.productsByKey.containsKey(productId.toLowerCase()))
			return res;
		for (int i = this.documents.size() - 1; i >= 0; i--)
		{
			PdfDocument doc = this.documents.get(i);
			if (productId.matches(PdfDocument.dateFormat.format(doc.releaseDateFull)))
			{
				res = doc;
				break;
			}
		}
		return res;
	}

	/**
	 * A version other than VERSION throws P4PCache.olderVersionError. For a subgroup, the caller
	 * must set properties and products first, because its record has no root-only block and
	 * properties is dereferenced at the end.
	 */
	public void read(DataInput s) throws Throwable {
		int ver = s.readInt();
		if (ver != VERSION){
			throw P4PCache.olderVersionError;
		}
		this.name = s.readUTF(); 
		this.shortName = s.readUTF();
		if(this.shortName.equals("nUlL")) this.shortName = null;
		this.fullName = s.readUTF();
		if(this.fullName.equals("nUlL")) this.fullName = null;
		this.id = s.readInt();
		this.parentId = s.readInt();;
		this.order = s.readInt();
		this.picUpdated = new Date(s.readLong());
		int latestDocumentId = s.readInt();
		this.eol = s.readInt();
		this.hidden = s.readInt();
		long timeMillis = s.readLong();
		this.avTemplateZipModified = (timeMillis == Long.MIN_VALUE) ? null : new Date(timeMillis);
		this.avTemplateZipUrl = s.readUTF();
		if(this.avTemplateZipUrl.equals("nUlL")) this.avTemplateZipUrl = null;
		int size = s.readInt();
		this.documents = new Vector<PdfDocument>();

		for (int i = 0; i < size; i++)
		{
			// Each document record must start with version 9, or the whole read is rejected.
			PdfDocument d = new PdfDocument(this);
			int docVersion = s.readInt();
			if (docVersion != 9)
				throw P4PCache.olderVersionError;
			d.documentId = s.readInt();
			d.groupId = s.readInt();
			d.pdfSize = s.readInt();
			d.parentId = s.readInt();
			d.mediaSize = s.readLong();
			int count = s.readInt();
			for (int j = 0; j < count; j++)
			{
				// mainProduct becomes the first restored product whose isAvailable is true.
				AboProduct product = new AboProduct(d.group, d);
				product.restore(s);
				d.products.add(product);
				if (d.mainProduct == null && product.isAvailable())
				{
					d.mainProduct = product;
				}
			}
			d.filetype = s.readUTF();
			d.releaseDateFullStr = s.readUTF();
			if(d.releaseDateFullStr.equals("nUlL")) d.releaseDateFullStr = null;
			d.compression = s.readUTF();
			d.issueZip = s.readUTF();
			d.name = s.readUTF();
			d.pdfUpdate = new Date(s.readLong());
			d.mediaJsonUpdate = new Date(s.readLong());
			d.mediaUpdate = new Date(s.readLong());
			d.releaseDateFull = new Date(s.readLong());
			d.year = s.readInt();
			d.month = s.readInt();
			d.pageCount = s.readInt();
			d.pageByPage = s.readInt();
			d.mediaAvailable = s.readBoolean();
			d.akamai = s.readInt();
			d.hidden = s.readInt();
			int propertyMapSize = s.readInt();
			for (int j = 0; j < propertyMapSize; j++)
			{
				String key = s.readUTF(), value = s.readUTF();
				d.properties.put(key, value);
			}
			d.cover = s.readUTF();
			d.endDateFull = new Date(s.readLong());
			d.issueZipPhone = s.readUTF();
			// issueZipPhone, issueZipTablet, tags and issue turn an empty string back into null,
			// while releaseDateFullStr uses the "nUlL" marker.
			if(d.issueZipPhone.equals(""))  d.issueZipPhone = null;
			d.issueZipPhoneSize = s.readInt();
			d.issueZipTablet = s.readUTF();
			if(d.issueZipTablet.equals(""))  d.issueZipTablet = null;
			d.issueZipTabletSize = s.readInt();
			d.localIssue = s.readInt();
			d.tags = s.readUTF();
			if(d.tags.equals(""))  d.tags = null;
            d.issue = s.readUTF();
			if(d.issue.equals(""))  d.issue = null;
			this.documents.add(d);
			// Matches the id that write stored; -1 leaves latestDocument null.
			if (d.documentId == latestDocumentId)
			{
				this.latestDocument = d;
			}
		}
		if (this.parentId < 0)
		{
			String props = s.readUTF();
			this.properties = PdfGroupProperties.fromJson(new JSONObject(props));
			size = s.readInt();
			this.products = new Vector<AboProduct>();
			// A later product with the same lower-cased id replaces the earlier one in the map,
			// but both stay in products.
			this.productsByKey = new HashMap<String, AboProduct>(size * 2);
			for (int i = 0; i < size; i++)
			{
				AboProduct product = new AboProduct(this, null);
				product.restore(s);
				this.productsByKey.put(product.productId.toLowerCase(), product);
				this.products.add(product);
				if(product.sapId.length() > 0) this.productKeys.add(product.sapId);
			}
			int subGroupCount = s.readInt();
			if (subGroupCount < 0)
			{
				this.subgroups = null;
			}
			else
			{
				this.subgroups = new Vector<PdfGroup>();
				for (int i = 0; i < subGroupCount; i++)
				{
					// parent, properties and products are set before subgroup.read, for the reason
					// given at read.
					PdfGroup subgroup = new PdfGroup();
					subgroup.parent = this;
					subgroup.properties = this.properties;
					subgroup.products = this.products;
					subgroup.read(s);
					this.subgroups.add(subgroup);
				}
			}
			
		}
		
		this.properties.getBoolean("hide", false);
			
	}

	public Date getAvTemplateZipModified() {
		return avTemplateZipModified;
	}

	public String getAvTemplateZipUrl() {
		return avTemplateZipUrl;
	}

	public Vector<PdfDocument> getDocuments() {
		return documents;
	}

	public int getId() {
		return id;
	}

	public PdfDocument getLatestDocument() {
		return latestDocument;
	}

	public String getName() {
		return name;
	}

	public PdfGroup getParent() {
		return parent;
	}

	public int getParentId() {
		return parentId;
	}

	public int getEffectiveId() {
		return parentId >= 0 ? parentId : id;
	}

	/**
	 * Only one level of nesting exists: a subgroup's parent is its root, and a root has no parent.
	 */
	public PdfGroup getRootGroup()
	{
		return this.parent == null ? this : this.parent; 
	}

	public AboProduct getProduct(String productKey) {
		return productsByKey.get(productKey.toLowerCase());
	}

	public Vector<AboProduct> getProducts() {
		return products;
	}

	public PdfGroupProperties getProperties() {
		return properties;
	}

	public String getShortName() {
		return shortName;
	}

	public Vector<PdfGroup> getSubgroups() {
		return subgroups;
	}

	public boolean hasProduct(String productId) {
		return this.productsByKey.containsKey(productId.toLowerCase());
	}
	
	public boolean isEol(){
		return eol == 1;
	}
}
