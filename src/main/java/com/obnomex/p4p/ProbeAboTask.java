/*
 * Probes a subscription product for a PDF group on a background task and passes the server result
 * to a listener. The constructor swaps a child group for its parent, so a child's probe uses the
 * parent's id. doInBackground takes the product id as its first String parameter.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.gui.ProgressDialogProvider;

public class ProbeAboTask extends P4PAsyncTask
{

	public interface ProbeAboResultListener {
		public void onProbeResult(Platform.PlatformResult<Platform.ProbeAboResult> result);
	}
	
	private ProbeAboResultListener listener;
	private ProgressDialogProvider progressDialog;
	private PdfGroup pdfGroup;
	
	@Override
	protected Object doInBackground(Object... params)
	{
		// params must be a String[] holding at least the product id, or the cast or the index
		// fails.
		String[] args = (String[]) params;		
		return Platform.probeAbo(pdfGroup.getId(), args[0]);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		Platform.PlatformResult<Platform.ProbeAboResult> results = (Platform.PlatformResult<Platform.ProbeAboResult>) result;
		if (listener != null) {
			listener.onProbeResult(results);
		}
		if (progressDialog != null) {
			progressDialog.hideProgressDialog();
		}
	}
	
	public ProbeAboTask(PdfGroup pdfGroup, ProgressDialogProvider progressDialog, ProbeAboResultListener listener) {
		super();
		this.listener = listener;
		this.progressDialog = null;	// the given progress dialog is not kept
		if (pdfGroup.getParentId() >= 0) {
			pdfGroup = pdfGroup.getParent();
		}
		this.pdfGroup = pdfGroup;
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.showProgressDialog();
		}
	}

}
