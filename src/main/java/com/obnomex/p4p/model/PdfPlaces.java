/*
 * Builds the full catalogue from a JSON array of root groups, each with its products, documents
 * and optional subgroups, and indexes groups, documents and products for lookup. write stores only
 * the language and each root group's record; read rebuilds every index from those records. In
 * read, addProduct collects each group's products and addDocument collects its documents by id and
 * by date, and tracks the documents with the newest release date.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfPlaces implements P4PCache.P4PCacheable {

	private static final int VERSION = 1;
	private String language;
	private Vector<PdfGroup> groups;
	private SparseArray<PdfGroup> groupsById;
	/**
	 * Holds root groups only, while groupsById also holds subgroups.
	 */
	private SparseArray<PdfGroup> allGroupsById;
	/**
	 * Filled only with groups whose isEol is true, and read through getVisibleGroup.
	 */
	private SparseArray<PdfGroup> visibleGroupsById;
	private SparseArray<PdfDocument> documentsById;
	private HashMap<Date, List<PdfDocument>> documentsByDate;
	/**
	 * The list of documents that share the newest release date; it is the same list object that
	 * documentsByDate stores for that date.
	 */
	private List<PdfDocument> latestDocuments;
	private List<PdfDocument> documentList;
	private Map<String, AboProduct> productsByKey;

	/**
	 * language stays "de" until fromJson or read sets it.
	 */
	public PdfPlaces()
	{
		int settingsMode = Settings.DEFAULT_MODE;
		this.language = "de";
	}

	/**
	 * Missing "groupName", "groupId", "groupProperties" or "products" on a root group throws and
	 * aborts the whole parse, but a product or document that fails to parse is skipped.
	 */
	public static PdfPlaces fromJson(String jsonString, String language) throws JSONException
	{
		PdfPlaces obj = new PdfPlaces();
		JSONArray array = new JSONArray(jsonString);
		obj.groups = new Vector<PdfGroup>();
		obj.groupsById = new SparseArray<PdfGroup>();

		obj.allGroupsById = new SparseArray<PdfGroup>();

		obj.visibleGroupsById = new SparseArray<PdfGroup>();

		obj.documentsById = new SparseArray<PdfDocument>();
		obj.documentsByDate = new HashMap<Date, List<PdfDocument>>();
		obj.documentList = new ArrayList<PdfDocument>();
		obj.latestDocuments = new ArrayList<PdfDocument>();
		obj.productsByKey = new HashMap<String, AboProduct>();
		
		obj.language = language;
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject parentGroup = array.getJSONObject(i);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			PdfGroup g = new PdfGroup();
			g.name = parentGroup.getString("groupName");
			g.id = parentGroup.getInt("groupId");
			g.hidden = parentGroup.optInt("hidden", 0);

			g.properties = PdfGroupProperties.fromJson(parentGroup.getJSONObject("groupProperties"));
			g.properties.getBoolean("hide", false);

			JSONArray productArray = parentGroup.getJSONArray("products");
			g.products = new Vector<AboProduct>();

			g.productsByKey = new HashMap<String, AboProduct>(productArray.length() * 2);

			for (int j = 0; j < productArray.length(); j++)
			{
				try
				{
					AboProduct p = AboProduct.fromJson(productArray.getJSONObject(j), g);
					g.productsByKey.put(p.productId.toLowerCase(), p);
					g.products.add(p);
					obj.addProduct(p);
					if(p.sapId.length() > 0) g.productKeys.add(p.sapId);
				}
				catch (JSONException e)
				{

				}
			}

			JSONArray documentArray = parentGroup.optJSONArray("documents");
			g.documents = new Vector<PdfDocument>();
			if (documentArray != null)
			{
				for (int j = 0; j < documentArray.length(); j++)
				{
					try
					{
						PdfDocument doc = PdfDocument.fromJson(documentArray.getJSONObject(j), g, obj);
						if (g.latestDocument == null || doc.releaseDateFull.after(g.latestDocument.releaseDateFull))
						{
							g.latestDocument = doc;
						}
						g.documents.add(doc);
						if (doc.mainProduct != null)
						{
							// A document's mainProduct is indexed under its lower-cased id and
							// replaces any product already stored under that key.
							g.productsByKey.put(doc.mainProduct.productId.toLowerCase(), doc.mainProduct);
						}
					}
					catch (JSONException e)
					{
						// continue
					}
				}
			}
			g.order = parentGroup.optInt("order", Integer.MAX_VALUE);
			// languages
			try
			{
				parentGroup.getJSONObject("languages");
			}
			catch (Throwable e1)
			{
				new JSONObject();
			}
			g.shortName = parentGroup.optString("shortname", null);
			g.fullName = parentGroup.optString("fullname", null); 
			g.eol = parentGroup.optInt("eol", 0);
			try {
				String dateStr = parentGroup.has("groupPicUpdate") ? parentGroup.getString("groupPicUpdate") : "" ;
				g.picUpdated = format.parse(dateStr);
			}catch(Exception e){
				g.picUpdated = new Date(0);
			}

			try
			{
				String dateStr = parentGroup.optString("avTemplateZipModified");
				// optString gives an empty string when the key is missing, and parse rejects it,
				// so the field ends as null.
				g.avTemplateZipModified = format.parse(dateStr);
			}
			catch (Exception e)
			{
				g.avTemplateZipModified = null;
			}
			
			g.avTemplateZipUrl = parentGroup.optString("avTemplateZipAndroidUrl", null);
			Objects.requireNonNull(App.getInstance());
			if(g.avTemplateZipUrl == null){
				// The Android-specific template URL wins, and the generic one is used only when it
				// is absent.
				g.avTemplateZipUrl = parentGroup.optString("avTemplateZipUrl", null);
			}
				
			
			 
			// A missing "groups" key leaves subgroups null. A subgroup that throws JSONException
			// ends the loop, keeping the subgroups already added.
			try
			{
				// subgroups
				JSONArray subgroupArray = parentGroup.getJSONArray("groups");
				g.subgroups = new Vector<PdfGroup>();
				for (int j = 0; j < subgroupArray.length(); j++)
				{
					PdfGroup subgroup = PdfGroup.fromJson(subgroupArray.getJSONObject(j), g, obj);
					g.subgroups.add(subgroup);
				}
			}
			catch (JSONException e)
			{
				// continue
			}
			
			obj.groups.add(g);
			obj.groupsById.put(g.id, g);
			obj.allGroupsById.put(g.id, g);
			if(g.isEol()){
				obj.visibleGroupsById.put(g.id, g);
			}

			if (g.subgroups != null)
			{
				for (PdfGroup sg : g.subgroups)
				{
					obj.groupsById.put(sg.id, sg);
					if(sg.isEol()){
						obj.visibleGroupsById.put(sg.id, sg);
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Keys are lower-cased ids, and the last product with a given key wins.
	 */
	public void addProduct(AboProduct product)
	{
		if (product == null)
		{
			return;
		}
		this.productsByKey.put(product.productId.toLowerCase(), product);
	}
	
	/**
	 * A document opens a new date bucket only when no document with that date was added before,
	 * and only a new bucket can become latestDocuments. Adding A on day 2 makes [A] the latest. B
	 * on day 2 joins that same list, giving [A, B]. C on day 1 gets its own list and leaves
	 * latestDocuments unchanged.
	 */
	public void addDocument(PdfDocument doc)
	{
		this.documentsById.put(doc.documentId, doc);
		this.documentList.add(doc);
		this.addProduct(doc.mainProduct);
		List<PdfDocument> docsByDate = this.documentsByDate.get(doc.releaseDateFull);
		if (docsByDate == null)
		{
			docsByDate = new ArrayList<PdfDocument>();
			this.documentsByDate.put(doc.releaseDateFull, docsByDate);
			if (this.latestDocuments == null || this.latestDocuments.isEmpty() || doc.releaseDateFull.after(this.latestDocuments.get(0).releaseDateFull))
			{
				this.latestDocuments = docsByDate;
			}
		}
		docsByDate.add(doc);
	}

	/**
	 * Checks each root and then that root's subgroups, in stored order, and returns the first
	 * match for the exact name.
	 */
	public PdfGroup findGroupByShortName(String name)
	{
		for (int i = 0; i < this.groups.size(); i++)
		{
			PdfGroup g = this.groups.get(i);
			if (g.shortName != null && g.shortName.equals(name))
			{
				return g;
			}
			Vector<PdfGroup> subgroups = g.subgroups;
			for (int j = 0; (subgroups != null && j < subgroups.size()); j++)
			{
				PdfGroup sg = subgroups.get(j);
				if (sg.shortName != null && sg.shortName.equals(name))
				{
					return sg;
				}
			}
		}
		return null;
	}

	/**
	 * The indexes are reset before the version check, so a rejected read leaves them empty.
	 * Reading each group also reads its subgroups, whose ids and documents are then indexed below.
	 */
	public void read(DataInput s) throws Throwable
	{
		this.groups = new Vector<PdfGroup>();
		this.groupsById = new SparseArray<PdfGroup>();
		this.allGroupsById = new SparseArray<PdfGroup>();
		this.visibleGroupsById = new SparseArray<PdfGroup>();
		this.documentsById = new SparseArray<PdfDocument>();
		this.documentsByDate = new HashMap<Date, List<PdfDocument>>();
		this.documentList = new ArrayList<PdfDocument>();
		this.productsByKey = new HashMap<String, AboProduct>();
		int ver = s.readInt();
		if (ver != VERSION)
			throw P4PCache.olderVersionError;
		this.language = s.readUTF();
		int size = s.readInt();

		for (int i = 0; i < size; i++)
		{
			PdfGroup g = new PdfGroup();
			g.read(s);
			this.groups.add(g);
			for (AboProduct p : g.products)
			{
				this.addProduct(p);
			}
			this.groupsById.put(g.id, g);
			this.allGroupsById.put(g.id, g);
			if(g.isEol()){
				this.visibleGroupsById.put(g.id, g);
			}
			for (PdfDocument d : g.documents)
			{
				this.addDocument(d);
			}
			if (g.subgroups != null)
			{
				for (PdfGroup sg : g.subgroups)
				{
					this.groupsById.put(sg.id, sg);
					if(sg.isEol()){
						this.visibleGroupsById.put(sg.id, sg);
					}

					for (PdfDocument sd : sg.documents)
					{
						this.addDocument(sd);
					}
				}
			}
		}

	}

	public AboProduct getProductByKey(String productId)
	{
		return productsByKey.get(productId.toLowerCase());
	}

	/**
	 * Each root group writes its own subgroups, so only root groups are written here.
	 */
	@Override
	public void write(DataOutput s) throws IOException
	{
		s.writeInt(VERSION);
		s.writeUTF(this.language);
		int size = this.groups.size();
		s.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			this.groups.get(i).write(s);
		}

	}

	public PdfDocument getDocumentById(int id)
	{
		return this.documentsById.get(id);
	}

	public List<PdfDocument> getDocumentsByDate(Date d)
	{
		return this.documentsByDate.get(d);
	}

	public PdfGroup getVisibleGroup(int id)
	{
		return this.visibleGroupsById.get(id);
	}
	
	public PdfGroup getGroupById(int id)
	{
		return this.groupsById.get(id);
	}

	public Vector<PdfGroup> getGroups()
	{
		return groups;
	}

}
