/*
 * Deletes a set of archived documents off the UI thread while an optional dialog is shown, then
 * posts evArchivDeleteTaskDone with the documents. The background step deletes them through the
 * archive model, reloads bookmarks, and drops the documents from the archive and abo models. It
 * then removes each document's download directory and bookmarks.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Collection;
import java.util.Vector;

public class ArchiveDeleteTask extends P4PAsyncTask
{
	
	protected Vector<PdfDocument> documents;
	protected boolean deleteFromDisk;
	protected Dialog progressDialog = null;
	
	public ArchiveDeleteTask(Collection<PdfDocument> documents, Dialog progressDialog)
	{
		this.progressDialog = progressDialog;
		// The collection is copied, so later changes to the caller's collection do not affect the
		// deletion.
		this.documents = new Vector<>(documents);
		deleteFromDisk = false;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		Void v = (Void) result;
		
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
				
		EV.post("evArchivDeleteTaskDone", documents);
	}
	
	
	protected Void doInBackground(Void... params)
	{
		App.getInstance().getArchiveModel().deleteDocuments(documents, deleteFromDisk);
		
		if (BookmarksManager.getInstance() != null)
		{
			BookmarksManager.getInstance().reload();
		}
		
		App.getInstance().getArchiveModel().removeDocuments(documents);
		App.getInstance().getAboModel().removeDocuments(documents);
		

		for (int i=0; i<documents.size(); i++)
		{
			// Each document is handled on its own, so one failure does not stop the rest.
			try
			{
				PdfDocument document = documents.get(i);
				App.getInstance().getDownloadDir(document).delete();
				
				if (BookmarksManager.getInstance() != null)
				{
					BookmarksManager.getInstance().removeDocBookmarks(document.getDocumentId());
				}	
			}
			catch (Throwable t) { }
		}
				
		return null;
	}
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		// Routes the generic entry point to the typed overload.
		return doInBackground(new Void[0]);
	}
	
	@Override
	protected void onPreExecute()
	{
		if (progressDialog != null)
		{
			progressDialog.show();
		}
	}
	
}
