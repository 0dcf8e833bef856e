package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * No IAP apis.
 *
 */

class NoPayLib extends PayLib {

	protected NoPayLib( Context context ) {
		super( context );
	}

	@Override
	public void queryItemData( PayLibItemDataListener dl, List<String> productIds, String subscriptionSkuSuffix ) {
		// no query
	}


	/**
	 * Returns null, meaning no purchase was started.
	 */
	@Override
	public String purchase( Activity activ, PayLibPurchaseListener pl, SkuItem sku, Object userdata ) {
		// no purchase
		return null;
	}

	@Override
	public boolean restorePurchases( PayLibRestoreListener rl, Object userData ) {
		// no restore
		return false;
	}

	@Override
	public void connect() {
		// no store to connect to
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// no purchase is ever started here
		return false;
	}

	@Override
	public void release() {
		// nothing to release
	}

} // NoPayLib
