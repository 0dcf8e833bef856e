/*
 * Holds one store product: its SKU in original and lower-case forms, its display and price
 * details, its type, purchase token and payload. Only one SKU form is set at construction.
 * getOriginalSku and getSku derive the other form through the static skuMapping that PayLib sets,
 * and cache it when a mapping exists. Without a mapping the stored form is returned for both,
 * nothing is cached, and a mapping set later still applies.
 */
package com.obnomex.paylib;

/**
 * Base Product abstraction for all billing API.
 *
 */

public class SkuItem {

	/**
	 * Shared by every item; it is null when no mapping was set, when parsing failed, or after
	 * initGooglePlay resets it.
	 */
	static DictionarySkuMapping skuMapping;

	public enum SkuItemType  {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}


	protected String originalSku
		, sku
		, title
		, description
		, currencyCode
		, localizedPrice
		, purchaseToken
		, developerPayload;
	protected double priceValue;
	protected SkuItemType type;
	protected Object tag;


	// product is the lower-case sku if lowercase is set, otherwise the original sku
	public SkuItem( String product, SkuItemType typeX, boolean lowercase ) {
		if(lowercase) this.sku = product;
		else this.originalSku = product;
		this.type = typeX;
	} // SkuItem

	public void setConsumable( boolean isConsumable ) {
		SkuItemType type_ = this.type;
		// Only toggles between CONSUMABLE and ENTITLED; a SUBSCRIPTION keeps its type either way.
		if ( isConsumable ) {
			if ( type_ == SkuItemType.ENTITLED )
				this.type = SkuItemType.CONSUMABLE;
		} // consumable

		else { // not consumable
			if ( type_ == SkuItemType.CONSUMABLE )
				this.type = SkuItemType.ENTITLED;
		}
	} // setConsumable
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public SkuItemType getType() {
		return type;
	}
	public String getOriginalSku() {
		String result = originalSku;
		if(result == null) {
			result = sku;
			// Example: an item built with lowercase true and sku abc.v1, under mapping {ABC.v1:
			// abc.v1}, returns ABC.v1 and caches it.
			if(skuMapping != null) {
				result = skuMapping.toOriginalSku(result);
				originalSku = result;
			}
		}
		return result;
	}
	public String getSku() {
		String result = sku;
		if(result == null) {
			result = originalSku;
			if(skuMapping != null) {
				result = skuMapping.toLowerSku(result);
				sku = result;
			}
		}
		return result;
	}
	public Object getTag() {
		return tag;
	}
	public String getPurchaseToken() {
		return purchaseToken;
	}
	public double getPrice() {
		return priceValue;
	}
	public String getLocalizedPrice() {
		return localizedPrice;
	}
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public void setDetails(String localizedPrice,
							String title, double priceValue) {
		this.title = title;
		// The title doubles as the description; the price string is set through setLocalizedPrice.
		this.description = title;
		this.priceValue = priceValue;
	}

	public void setLocalizedPrice(String localizedPrice) {
		this.localizedPrice = localizedPrice;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

} // SkuItem
