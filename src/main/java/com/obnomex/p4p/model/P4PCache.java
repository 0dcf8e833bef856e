/*
 * Holds one process-wide cache per app id and storage suffix; create makes it and getInstance
 * returns it. The constructor opens encrypted storage named after the md5 of appId.suffix and
 * calls load, which falls back to migrated storage and reads the stored stamps. The load* methods
 * return the object held in memory when there is one; otherwise they decode it from storage and
 * keep it, and on a decoding failure they delete the stored entry. put* change memory only, so
 * nothing reaches storage until save turns each held object into a string or byte entry.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Encrypted storage for the app's cached models, keyed by small integers. Objects are kept in
 * memory and written out only in save.
 */
public class P4PCache extends CryptedStorage {
	public static final Throwable olderVersionError = new IllegalArgumentException("cached data in older version");
	
	private static P4PCache instance = null;
	
	private String appId;
	private byte[] key;
	private String storageSuffix;

	// storage keys: 2 pdf places, 3 advertisements, 5 bundle products, 14 main JSON, 15 bundles,
	// 6 places date, 16 bundles date
	private Date advertisementsDate;
	private Date bundlesDate;
	private Date bundleProductsDate;
	private Date productsDate;
	private Date categoriesDate;
	private Date pdfCategoriesDate;
	private Date placesDate;

	private SparseArray<P4PCacheable> cachedObjects = new SparseArray<P4PCacheable>();
	private boolean loaded = false;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected P4PCache(String appId, String storageSuffix, byte[] key) {
		// Each appId and suffix pair gets separate storage: for appId a and suffix b the name is
		// md5Hex of "a.b".
		super(App.getInstance().getApplicationContext(), Settings.md5Hex(appId + '.' + storageSuffix), key);
		this.appId = appId;
		this.key = key;
		this.storageSuffix = storageSuffix;
		load();
	}
	
	public static P4PCache getInstance(){
		return instance;
	}

	public static void create(String appId, String salbleDbSuffix, byte[] key){
		// Replaces any earlier instance; getInstance returns null until this has run.
		instance = new P4PCache(appId, salbleDbSuffix, key);
	}

	public PdfBundles loadBundles(){
		PdfBundles model = (PdfBundles) cachedObjects.get(15);
		if(model != null) return model;

		long t1 = System.currentTimeMillis();
		try{
			String data = getString(15, null);
			if(data == null) return null;
			model = PdfBundles.fromJson(data);
			// Like the other loaders this reads from storage only when nothing is held in
			// memory.
			if(model != null) cachedObjects.put(15, model);
			return model;
		}catch(Throwable t){
			// A failed decode drops the stored bundles, and setBundlesDate(null) fails to parse,
			// so bundlesDate becomes the epoch and key 16 is removed too.
			removeData(15);
			setBundlesDate(null);
			return null;
		}
	}

	public MainJSON loadMainJson(){
		MainJSON model = (MainJSON)cachedObjects.get(14);
		if(model != null) return model;

		long t1 = System.currentTimeMillis();
		try{
			final String json = getString(14, null);
			if(json == null) return null;
			// fromJsonString runs the full MainJSON parse again, including its ClientConfig
			// updates.
			model = MainJSON.fromJsonString(json);
			cachedObjects.put(14, model);
			return model;
		}catch(Throwable t){
			// Only key 14 is removed here; there is no stamp to clear.
			removeData(14);
			return null;
		}
	}

	public Date getBundlesDate(){
		return bundlesDate ;
	}

	public PdfPlaces loadPdfPlaces(){
		PdfPlaces model = (PdfPlaces) cachedObjects.get(2);
		if(model != null) return model;

		long t1 = System.currentTimeMillis();
		try{
			DataInputStream d = readData(2);
			if(d != null){
				model = new PdfPlaces();
				model.read(d);
				// Kept only once read completes; a throw from read goes to the catch, which
				// removes key 2 and resets placesDate to the epoch.
				cachedObjects.put(2, model);
			}
			return model;
		}catch(Throwable t){
			removeData(2);
			setPlacesDate(null);
			return null;
		}
	}
	
	public Date getPlacesDate(){
		return placesDate;
	}

    /**
     *
     * @param newSuffix if it differs from the current suffix a new cache instance is created for it
     * @return false if a new cache instance was created, otherwise whether this cache has been opened
     */
	public boolean updateKey(String newSuffix) {
		// A null suffix keeps the current instance; the replacement opens its own storage in its
		// constructor, while this object keeps its in-memory objects.
		if (newSuffix != null && !newSuffix.equals(this.storageSuffix)) {
				instance = new P4PCache(this.appId, newSuffix, this.key);
				return false;
		}

		return loaded;
	}
	
	/**
	 * Writes the models held in memory (the stored cache was opened when this instance was made).
	 * Returns whether they were written.
	 */
	public synchronized boolean reloadIfNeeded() {
		return save();
	}

	public void putMainJson(final MainJSON json){
		// isCacheEnabled always returns true in MainJSON, so every object passed here is kept.
		if(json.isCacheEnabled()) cachedObjects.put(14, json);	
	}
	
	public void putBundles(PdfBundles bundles){
		cachedObjects.put(15, bundles);
	}
	
	public void putPlaces(PdfPlaces places){
		cachedObjects.put(2, places);
	}

	public void setBundlesDate(final String date){
		try{
			// date must match yyyy-MM-dd HH:mm:ss; null or any other text sets the epoch and
			// deletes key 16 instead of storing it.
			bundlesDate = dateFormat.parse(date);
			setString(16, date);
		}catch(Exception e){
			bundlesDate = new Date(0L); 
			removeData(16);
		}
	}
	
	public void setPlacesDate(final String date){
		try{
			placesDate = dateFormat.parse(date);		
			setString(6, date);
		}catch(Exception e){
			placesDate = new Date(0L); 
			removeData(6);
		}
	}

	@Override 
	public synchronized boolean load() {
		long t = System.currentTimeMillis();
		boolean ret = super.load();
		if(!ret){
			// When the primary storage cannot be read, the entries migrated for this suffix are
			// loaded instead.
			ret = loadFrom(DataMigration20160914.getInstance().getCacheStorage(this.storageSuffix));
		}
		
		// A missing key gives null, parse throws, and the stamp becomes the epoch, so none of
		// these dates is null after load. Keys not listed above: 8 advertisements, 13 products, 11
		// categories, 7 pdf categories, 9 bundle products.
		try{ placesDate = dateFormat.parse(getString(6, null)); }catch(Throwable t2){ placesDate = new Date(0L); };
		try{ advertisementsDate = dateFormat.parse(getString(8, null)); }catch(Throwable t2){ advertisementsDate = new Date(0L); };
		try{ productsDate = dateFormat.parse(getString(13, null)); }catch(Throwable t2){ productsDate = new Date(0L); };
		try{ categoriesDate = dateFormat.parse(getString(11, null)); }catch(Throwable t2){ categoriesDate = new Date(0L); };
		try{ pdfCategoriesDate = dateFormat.parse(getString(7, null)); }catch(Throwable t2){ pdfCategoriesDate = new Date(0L); };
		try{ bundleProductsDate = dateFormat.parse(getString(9, null)); }catch(Throwable t2){ bundleProductsDate = new Date(0L); };
		try{ bundlesDate = dateFormat.parse(getString(16, null)); }catch(Throwable t2){ bundlesDate = new Date(0L); };

		loaded = true;
		return ret;
	}
	
	@Override public synchronized boolean save() {
		try{
			System.currentTimeMillis();
			P4PCacheable model = null;
			int key;
			for(int i=0;i<cachedObjects.size(); i++){
				model = cachedObjects.valueAt(i);
				
				// Text-based models are stored as strings under fixed keys, whatever key they are
				// held under in memory; any other type is serialised through write under its own
				// key.
				if(model instanceof Advertisements) {
					key = 3;
					setString(key, ((Advertisements)model).getContent());
				}else
				if(model instanceof BundleProductsModel){
					key = 5;
					setString(key, ((BundleProductsModel)model).getContent());
				}else
				if(model instanceof MainJSON){
					key = 14;
					setString(key, ((MainJSON)model).getRawJson());
				}else
				if (model instanceof PdfBundles) {
					key = 15;
					setString(key, ((PdfBundles)model).json);
				}else{
					key = cachedObjects.keyAt(i);
					
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(out);
					model.write(d);
					putData(key, out.toByteArray());
				}
			}
			
			boolean ret = super.save();
			return ret;
		}catch(Throwable t){
		}
		// Any failure while serialising or saving is swallowed and reported only as false.
		return false;
	}

	public static interface P4PCacheable {
		void write(DataOutput d) throws IOException;
	}
}
