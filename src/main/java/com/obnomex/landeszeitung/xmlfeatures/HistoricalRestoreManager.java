/*
 * Keeps lists of historical documents per group id and persists them as one record in an encrypted
 * store. load first loads the base storage, falling back to a legacy source when that fails, then
 * decodes the record into memory; save encodes the map back and stores it. addDocuments only
 * changes memory, while removeDocuments saves at once. createDocument fills in defaults in a
 * document's JSON before building it.
 */
package com.obnomex.landeszeitung.xmlfeatures;

import android.util.SparseArray;

import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted storage of historical documents, grouped by group id.
 */
public class HistoricalRestoreManager extends CryptedStorage {
	
	/**
	 * Slot key under which the whole serialized map is kept in the storage.
	 */
	private static final int DATAFILE = 1;
	
	@Override
	public synchronized boolean load() {
		// Cleared first, so a failed decode leaves only the groups read before the failure.
		documentsByGroup.clear();
		if(!super.load()) {
			// data not generated yet, populate from legacy storage
			if(!loadFrom(DataMigration20160914.getInstance().getHistoricalStorage())) {
				return false; // failed load legacy
			}
		}
		// historical data loading route
		try {
			byte[] data = getData(DATAFILE);
			// Layout: group count, then for each group its id, its document count and each
			// document. Having no data at all still counts as a successful load.
			if(data != null) { // data for main document status exist
				 DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data)); //< open stream
				 int grpCnt = dis.readInt();
				 for(int i=0; i<grpCnt; i++) {
					 int gid = dis.readInt();
					 int docCnt = dis.readInt();
					 List<PdfDocument> docs = new ArrayList<PdfDocument>();
					 for(int d=0; d<docCnt; d++) {
						 PdfDocument doc = PdfDocument.fromStream(dis);
						 docs.add(doc);
					 }
					 // add documents to memory
					 documentsByGroup.put(gid, docs);
				 }
			}
			return true;
		} catch(Throwable t) {
			return false;
		}
	}
	
	@Override
	public synchronized boolean save() {
		boolean didWrite = false;
		// persist historical data
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			// Writes the layout that load reads, with writeFields as the counterpart of
			// fromStream.
			dos.writeInt(documentsByGroup.size());
			for(int i=0; i<documentsByGroup.size(); i++) {
				int gid = documentsByGroup.keyAt(i);
				dos.writeInt(gid);
				List<PdfDocument> docs = documentsByGroup.valueAt(i);
				dos.writeInt(docs.size());
				for(int d=0; d<docs.size(); d++) {
					PdfDocument doc = docs.get(d);
					doc.writeFields(dos);
				}
			}
			byte[] data = bos.toByteArray();
			putData(DATAFILE, data);
			// Returns false if encoding throws or the base save reports failure.
			didWrite = super.save();
		} catch(Throwable t) {
			// fail silently
		}
		return didWrite;
	}
	
	/**
	 * Maps a group id to its documents; getDocuments hands these lists to callers directly, not as
	 * copies.
	 */
	private SparseArray<List<PdfDocument>> documentsByGroup = new SparseArray<List<PdfDocument>>();
	
	public HistoricalRestoreManager(String dataDir, byte[] pw) {
		super(dataDir, pw);
		this.setEnabled(true);
	}
	
	/**
	 * Changes memory only: null entries and documents already present by equals are skipped, and
	 * callers must call save to persist.
	 */
	public void addDocuments(Collection<PdfDocument> documents, int groupId) {
		for(PdfDocument pdfDoc: documents) {
			if(pdfDoc == null) { continue; }
			List<PdfDocument> documentsList = documentsByGroup.get(groupId);
			if(documentsList == null) { documentsList = new ArrayList<PdfDocument>(); }
			if(!documentsList.contains(pdfDoc)) {
				documentsList.add(pdfDoc);
				documentsByGroup.put(groupId, documentsList);
			}
		}
	}
	
	public void removeDocuments(Collection<PdfDocument> documents) {
		for(PdfDocument pdfDoc: documents) {
			// Each document is looked up under its own group id, so documents from several groups
			// can be removed in one call; the result is saved afterwards.
			List<PdfDocument> documentsList = documentsByGroup.get(pdfDoc.getGroupId());
			if(documentsList == null) { continue; }
			if(documentsList.contains(pdfDoc)) {
				documentsList.remove(pdfDoc);
				documentsByGroup.put(pdfDoc.getGroupId(), documentsList);
			}
		}
		save();
	}
	
	public List<PdfDocument> getDocuments(PdfGroup group) {
		if(group != null) {
			// Returns null for an unknown group as well as for a null group.
			return documentsByGroup.get(group.getId());
		} else {
			return null;
		}
	}

	/**
	 * Mutates obj: missing sizes become 0, and an absent or empty release_date_full is derived
	 * from release_date_full_ts in seconds. For example, 86400 gives 02/01/70 when the default
	 * time zone is UTC.
	 */
	public static PdfDocument createDocument(JSONObject obj, PdfGroup group, PdfPlaces places) throws JSONException {
		if(!obj.has("media_size")) { //< default for missing media_size
			obj.put("media_size", 0);
		}
		if(!obj.has("pdf_size")) { //< default for missing pdf_size
			obj.put("pdf_size", 0);
		}
		if(!obj.has("release_date_full") || obj.getString("release_date_full").length() == 0) {
			// add full release date in dd/MM/yy if key not set or zero-length
			if(obj.has("release_date_full_ts")) {
				long releaseSeconds = obj.getLong("release_date_full_ts");
				Date releaseDate = new Date(releaseSeconds * 1000);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
				String releaseDateStr = sdf.format(releaseDate);
				obj.put("release_date_full", releaseDateStr);
			}
		}		
		return PdfDocument.fromJson(obj, group, places);
	}
}
