/*
 * Talks to the payment server through static request methods that each build a URL, send it with
 * HttpHelper and parse a JSON array whose first object carries a status field.
 * PlatformResult.success false means the request itself failed (exception or unsuccessful
 * response), while the payload's own flags and fields reflect the server status. In buyProduct,
 * redeemCoupon, probeAbo and getPayments, JSON or date errors after a successful request are
 * swallowed, so the caller gets success true with whatever was filled before the error.
 * buyProduct, getPayments and registerDevice share parsePayments to turn payment arrays into
 * PaymentsResult lists.
 */
package com.obnomex.p4p;

import strings.builder.outline.support.ClientKeyUtil;

import com.obnomex.util.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Platform
{
	/**
	 * Has no time zone set, so it parses in the device's default zone; AppIdGetResult uses its own
	 * GMT formatter instead.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Day-only format shared by purchase dates and the buy start date.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * success reports only whether the request went through; payload types carry their own status
	 * flags.
	 */
	public static class PlatformResult<T>
	{
		public T data;
		public String message;
		public boolean success = true;
	}
	
	public static class PaymentResultPurchase
	{
		public String date;
		public Date parsedDate;
		public int days;
		public String originalStoreProductId;
		public String gpToken;
		public String transactionId;
		
		/**
		 * A date that cannot be parsed, including null, leaves parsedDate null instead of failing
		 * construction.
		 */
		public PaymentResultPurchase(String date, int days, String transactionId, String gpToken, String originalStoreProductId) {
			super();
			this.date = date;
			this.days = days;
			this.originalStoreProductId = originalStoreProductId;
			this.gpToken = gpToken;
			this.transactionId = transactionId;
			try {
				this.parsedDate = dateFormat.parse(date);
			} catch (Throwable e) {

			}
		}
		
		/**
		 * Purchases are equal when days, date and parsedDate match; transactionId, gpToken and
		 * originalStoreProductId are ignored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}
			
			PaymentResultPurchase other = (PaymentResultPurchase) obj;
			if (days != other.days) {
				return false;
			} else if (date == null) {
				if (other.date != null) {
					return false;
				}
			} else if (!date.equals(other.date)) {
				return false;
			}
			
			if (parsedDate == null) {
				if (other.parsedDate != null) {
					return false;					
				}
				
			} else if (!parsedDate.equals(other.parsedDate)) {
				return false;
			}
			
			return true;
		}

		/**
		 * Hashes the same three fields that equals compares, so equal purchases share a hash.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = prime+days;
			result = result * prime + (date == null ? 0 : date.hashCode());
			result = result * prime + (parsedDate == null ? 0 : parsedDate.hashCode());
			return result;
		}		
	}
	
	public static class PaymentsResult
	{
		public int subscriptionPeriod;
		public String productId;
		public Vector<PaymentResultPurchase> purchases;
		public int groupId;
		public int issueId;

		public PaymentsResult() {
			// issueId stays -1 when the payment JSON has no issueID.
			issueId = -1;
		}
	}
		
	/**
	 * Requires product, groupID and purchases on every payment and date and days on every
	 * purchase; a missing one throws JSONException and no list is returned. Within one payment a
	 * purchase equal to an earlier one is dropped, e.g. two entries with the same date and days
	 * but different transaction ids keep only the first.
	 */
	private static Vector<PaymentsResult> parsePayments(JSONArray jsonPayments) throws JSONException
	{
		int i, j;
		
		Vector<PaymentsResult> payments = new Vector<>();
		for (i = 0; i < jsonPayments.length(); i++) {
			JSONObject jsonPayment = jsonPayments.getJSONObject(i);
			JSONObject jsonProduct = jsonPayment.getJSONObject("product");
		
			PaymentsResult payment = new PaymentsResult();
			payment.subscriptionPeriod = jsonProduct.getInt("subscriptionPeriod");
			payment.productId = jsonProduct.getString("productId");
			payment.groupId = jsonPayment.getInt("groupID");
			if (jsonPayment.has("issueID")) {
				payment.issueId = jsonPayment.getInt("issueID");
			}
			JSONArray jsonPayPurchases = jsonPayment.getJSONArray("purchases");
			payment.purchases = new Vector<PaymentResultPurchase>();
			for (j = 0; j < jsonPayPurchases.length(); j++) {
				JSONObject jsonPurchase = jsonPayPurchases.getJSONObject(j);
				PaymentResultPurchase purchase = new PaymentResultPurchase(
					jsonPurchase.getString("date"), 
					jsonPurchase.getInt("days"),
					jsonPurchase.optString("transactionId", null),
					jsonPurchase.optString("gpToken", null),
					jsonPurchase.optString("originalStoreProductId", null));
				if (!payment.purchases.contains(purchase))
					payment.purchases.add(purchase);
			}
			payments.add(payment);
		}
		return payments;
	}
	
	
	
	
	
	/**
	 * Accepts "PrintAbo." followed by two or three dot-separated parts, e.g. "PrintAbo.a.b.c"
	 * gives {a, b, c} while "PrintAbo.a" gives null. Because split drops trailing empty parts,
	 * "PrintAbo.a.b." still yields two.
	 */
	public static String[] parsePrintAboArgs(String cmd) {
		if (cmd == null || !cmd.startsWith("PrintAbo."))
			return null;
		
		String[] args = cmd.substring(9).split("\\.");
		if (args.length != 2 && args.length != 3)
			return null;
		
		return args;
	}
	
	/**
	 * Registers a purchase through HttpHelper.fetchPut and returns the granted period.
	 * data.success becomes true only when the status is ok and the dates parse; an unreadable
	 * reply leaves it false while the outer success stays true.
	 */
	public static PlatformResult<PaymentsBuyResult> buyProduct(String regId, int days, int pdfPlaceId, int pdfDocumentId, Date endDate, String transactionId, String url, String gpToken, String originalStoreProduct, String amount, String currency	)
	{
		PlatformResult<PaymentsBuyResult> result = new PlatformResult<>();
		result.data = new PaymentsBuyResult();
		result.data.pdfPlaceId = pdfPlaceId;
		result.data.pdfDocumentId = pdfDocumentId;
		
		// If endDate cannot be formatted or encoded (e.g. null), the date parameter is left out
		// instead of failing the request.
		String end = "";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			end = "&date=" + URLEncoder.encode(sdf.format(endDate), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			end = "";
		}
		
		String requestUrl = ClientKeyUtil.newBuilder(url).append(String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s", regId, days, pdfPlaceId, pdfDocumentId, end)).toString();
		
				
		// transactionId, gpToken and originalStoreProduct are added only when non-empty; amount
		// and currency only need to be non-null, and only currency is URL-encoded here.
		if (transactionId != null && transactionId.length() > 0) {
			requestUrl = ClientKeyUtil.concat(requestUrl, "&transactionId=", transactionId);
		}
		if (gpToken != null && gpToken.length() > 0) {
			requestUrl = ClientKeyUtil.concat(requestUrl, "&gpToken=", gpToken);
		}
		if (originalStoreProduct != null && originalStoreProduct.length()>0) {
			requestUrl = ClientKeyUtil.concat(requestUrl, "&originalStoreProduct=", originalStoreProduct);
		}
		if (amount != null) {
			requestUrl = ClientKeyUtil.concat(requestUrl, "&amount=", amount);
		}
		if (currency != null) {
			try {
				requestUrl += "&currency=" + URLEncoder.encode(currency, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		
		
		String content;
		try {
			HttpHelper.Response<String> res = HttpHelper.fetchPut(requestUrl);
			if (res.isSuccess()) {
				content = res.getBody();
			}
			else {
				result.success = false;			
				return result;
			}
			
		} catch (Exception e) {
			result.success = false;			
			return result;
		}
		
		result.success = true;
		// From here the request counts as delivered; data.success stays false unless an ok status
		// is parsed below.
		result.data.success = false;
		
		String status;
		try {
			JSONArray jArrayRoot = new JSONArray(content);
			JSONObject jItemRoot = jArrayRoot.getJSONObject(0);
			if (jItemRoot.has(P4PConsts.BuyStatus.KEY)) {
				result.data.status = jItemRoot.getString(P4PConsts.BuyStatus.KEY);
			}
			// "1" gives true here, and optBoolean keeps that fallback for strings other than true
			// or false, so a JSON true or false overrides it while e.g. "yes" stays false.
			result.data.tryAgain = jItemRoot.optString("tryAgain", "").equals("1");
			result.data.tryAgain = jItemRoot.optBoolean("tryAgain", result.data.tryAgain);
			// getString throws when status is missing, which skips all parsing below and leaves
			// data.success false.
			status = jItemRoot.getString("status");
			if (status.equalsIgnoreCase("ok")) {
				Calendar cal = Calendar.getInstance();				
				result.data.currentDate = dateTimeFormat.parse(jItemRoot.getString("currentDate"));
				// Without startDate the period starts at the server's currentDate, time of day
				// included.
				result.data.startDate = 
					jItemRoot.has("startDate") ? 
						dateFormat.parse(jItemRoot.getString("startDate")) :
						result.data.currentDate;
				result.data.days = jItemRoot.optInt("days", 0);				
				result.data.mode = jItemRoot.optInt("mode", 1);
				// endDate is start plus days through Calendar, so e.g. 30 days from the 20th of a
				// 31-day month lands on the 19th of the next; with days absent it defaults to 0
				// and endDate equals the start.
				cal.setTime(result.data.startDate);
				cal.add(Calendar.DAY_OF_YEAR, result.data.days);
				result.data.endDate = cal.getTime();
				if (jItemRoot.has("orderId"))
					result.data.orderId = jItemRoot.getString("orderId");
				
				// Only ok replies get the "no" default; other replies can leave status null.
				if (result.data.status == null)
					result.data.status = "no";
				result.data.success = true;
				// payments stays null when absent; a malformed array throws here after
				// data.success is already true.
				if (jItemRoot.has("payments"))
					result.data.payments = parsePayments(jItemRoot.getJSONArray("payments"));				
			}			
		} catch (Exception e) {

		} 
		return result;

	}
	
	
	public static class CouponRedeemResult
	{
		public String couponCode;
		public int pdfPlace;
	}
	
	/**
	 * Redeems a coupon and returns one CouponRedeemResult per granted place, with message holding
	 * the server status string. Only pdfPlace and the coupon code are kept: days, pdfDocument and
	 * orderId are read but discarded, though a missing required one still throws and stops
	 * parsing, keeping the entries added so far.
	 */
	public static PlatformResult<Vector<CouponRedeemResult>> redeemCoupon(String couponCode)
	{
		int i;
		String appId = App.getInstance().getInstanceParams().getAppId();
		
		String url = App.getInstance().getAppState().getMainJson().getCouponCheck();
		// The template's first "%@" receives the app id and every remaining "%@" the coupon code,
		// e.g. "/%@/check/%@" gets the app id first, then the code.
		url = url.replaceFirst("%@", appId);
		url = url.replace("%@", couponCode);
		
		PlatformResult<Vector<CouponRedeemResult>> result = new PlatformResult<Vector<CouponRedeemResult>>();
		result.data = new Vector<Platform.CouponRedeemResult>();
		
		String content;
		try {
			HttpHelper.Response<String> res = HttpHelper.fetchPut(url); 
			if (res.isSuccess()) {
				content = res.getBody();
			}
			else {
				result.success = false;			
				return result;
			}
		} catch (Exception e) {
			result.success = false;			
			return result;
		}
		
		
		try {
			JSONArray jArrayRoot = new JSONArray(content);
			JSONObject jItemRoot = jArrayRoot.getJSONObject(0);
			result.message = jItemRoot.getString("status");
			if (result.message.equalsIgnoreCase("ok")) {					
				// The parsed date is unused, but a malformed or missing currentDate throws and
				// leaves the result list empty.
				dateTimeFormat.parse(jItemRoot.getString("currentDate"));
				if (jItemRoot.has("multiplePdfDocuments")) {
					// document counts
					JSONArray jPdfDocuments = jItemRoot.getJSONArray("multiplePdfDocuments");
					for (i = 0; i < jPdfDocuments.length(); i++) {
						JSONObject jPdfDoc = jPdfDocuments.getJSONObject(i);
						CouponRedeemResult redeem = new CouponRedeemResult();						
						jPdfDoc.getInt("pdfDocument");	// referenced doc
						jPdfDoc.getInt("days");
						jPdfDoc.optString("orderId", null);	// order id
						// Every entry takes pdfPlace from the root object, not from the document
						// entry.
						redeem.pdfPlace = jItemRoot.getInt("pdfPlace");	// referenced place
						redeem.couponCode = couponCode;
						result.data.add(redeem);
					}
				}
				else if (jItemRoot.has("multiplePdfPlaces")) {
					// pdf place counts
					JSONArray jPdfPlaces = jItemRoot.getJSONArray("multiplePdfPlaces");
					for (i = 0; i < jPdfPlaces.length(); i++) {
						CouponRedeemResult redeem = new CouponRedeemResult();
						JSONObject jPdfPlace = jPdfPlaces.getJSONObject(i);			
						jPdfPlace.getInt("days");
						redeem.pdfPlace = jPdfPlace.getInt("pdfPlace");
						jPdfPlace.optString("orderId", null);
						redeem.couponCode = couponCode;
						result.data.add(redeem);
					}
				}
				else {
					CouponRedeemResult redeem = new CouponRedeemResult();					
					jItemRoot.optInt("pdfDocument", -1);	// refer doc
					jItemRoot.optInt("days", -1);			// days
					// A missing pdfPlace gives -1, so this single-result case then yields an empty
					// list.
					redeem.pdfPlace = jItemRoot.optInt("pdfPlace", -1);	// refer place
					redeem.couponCode = couponCode;
					if (redeem.pdfPlace>=0) {
						result.data.add(redeem);					
					}
				}
				
			}
			
		} catch (Exception e) {

		}
				
		return result;
	}
	
	
	public static class PaymentsBuyResult
	{
		public int pdfPlaceId;
		public int pdfDocumentId;
		public String status;
		public Date startDate;
		public Date endDate;
		public Date currentDate;
		public boolean tryAgain;
		public int days;
		public boolean success = false;
		public String orderId;
		public List<PaymentsResult> payments;
		// 0 for a sandbox (test) purchase, 1 otherwise
		public int mode = 1;
		
		/**
		 * The server granted the purchase and its period has not ended at the server's time.
		 */
		public boolean isActive() {
			// A missing currentDate counts as not ended; an endDate equal to currentDate counts as
			// ended, since after is strict.
			return success && !isPendingStatus() && endDate != null
				&& (currentDate == null || endDate.after(currentDate));
		}
		
		public boolean isPendingStatus() {
			return P4PConsts.BuyStatus.PENDING.equals(status) || P4PConsts.BuyStatus.IN_PROGRESS.equals(status);
		}
	}
	
	/**
	 * Fills three "%@" placeholders in order with p1, p2 and p3 and sets data.success when the
	 * body contains "Alles o.k." or "ok". The return type is a raw PlatformResult whose data is a
	 * PrintAboResult.
	 */
	public static PlatformResult printAbo(String p1, String p2, String p3, String url)
	{
		PlatformResult<PrintAboResult> result = new PlatformResult<>();
		result.data = new PrintAboResult();
		
		String requestUrl = url.replaceFirst("%@", p1);
		requestUrl = requestUrl.replaceFirst("%@", p2);
		requestUrl = requestUrl.replaceFirst("%@", p3);

		try {
			HttpHelper.Response<String> res = HttpHelper.fetchGetOrPost(requestUrl, false);
			if (res.isSuccess()) {
				String _res = res.getBody();
				if (_res.contains("Alles o.k.") || _res.contains("ok")){
					result.data.success = true;
				}
				// A successful response keeps the outer success true even when the body holds
				// neither marker.
				return result;
			}
			else {
				result.success = false;			
				return result;
			}
					
		} catch (Throwable e) {
			result.success = false;			
			return result;
		}
		
	}
	
	/**
	 * data.productId is set whenever the reply holds a JSON object in an array, and currentDate
	 * only when status is ok, otherwise it stays null.
	 */
	public static PlatformResult<ProbeAboResult> probeAbo(int pdfPlaceId, String productId)
	{
		PlatformResult<ProbeAboResult> result = new PlatformResult<Platform.ProbeAboResult>();
		result.data = new ProbeAboResult();
		
		String url = String.format(App.getInstance().getAppState().getMainJson().getPaymentsProbeAbo() + "?product_id=%s&pdf_place_id=%d", productId, pdfPlaceId);
		
		String content;
		try {
			HttpHelper.Response<String> res = HttpHelper.fetchPut(url); 
			if (res.isSuccess()) {
				content = res.getBody();
			}
			else {
				result.success = false;			
				return result;
			}		
		} catch (Exception e) {
			result.success = false;			
			return result;
		}
		
		
		
	
		try {
			JSONArray jArrayRoot = new JSONArray(content);
			JSONObject jItemRoot = jArrayRoot.getJSONObject(0);
			result.data.productId = productId;
			if (jItemRoot.getString("status").equalsIgnoreCase("ok")) {
				// parse current date
				result.data.currentDate = dateTimeFormat.parse(jItemRoot.getString("currentDate"));			
			}			
		} catch (Throwable e) {


		}
		
		
		return result;		
	}
	
	public static class PrintAboResult
	{
		public boolean success;
	}
	
	public static class ProbeAboResult
	{
		public String productId;
		public Date currentDate;
	}

	/**
	 * Describes the app id the server reports and how it relates to the id stored in Settings.
	 */
	public static class AppIdGetResult
	{
		public boolean sameAsStored = false;	
		public String appId = null;
		public String ssoId = null;
		public boolean isNew = false;
		public boolean isReset = false;
		public boolean changed = false;
		public boolean success = false;
		
		public AppIdGetResult() {
			
		}
		
		/**
		 * Missing appId, new, reset or status throws JSONException, and a malformed currentDate
		 * throws ParseException out of the constructor.
		 */
		public AppIdGetResult(String content) throws ParseException, JSONException {
			JSONArray jArrayRoot = new JSONArray(content);
			JSONObject jItemRoot = jArrayRoot.getJSONObject(0);
			appId = jItemRoot.getString("appId");
			isNew = jItemRoot.getInt("new") == 1;
			isReset = jItemRoot.getInt("reset") == 1;
			
			success = (jItemRoot.getString("status").equalsIgnoreCase("ok"));
			ssoId = jItemRoot.optString("sso_id", null);
			ssoId = jItemRoot.optString("p4pssoId", null);
			// Only an ok status sets the comparison flags; otherwise sameAsStored and changed both
			// stay false.
			if (success) {
				// A new or reset id counts as matching the stored one, with changed false.
				if (isNew || isReset) {
					sameAsStored = true;
					changed = false;
				}
				else {
					Settings settings = Settings.getInstance();
					String storedAppId = settings.getAppId();
					// The comparison ignores case, and having no stored id counts as changed.
					changed = (storedAppId == null || !storedAppId.equalsIgnoreCase(appId));
					sameAsStored = !changed;
				}
			}
			String tmpDate = jItemRoot.optString("currentDate");
			if (!tmpDate.isEmpty()) {				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
				// The server time is read as GMT and saved under currServerTime as epoch
				// milliseconds; when currentDate is absent nothing is saved.
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date tDate = format.parse(tmpDate);			
				if (tDate !=null) {
					App.getPreferences().edit().putLong("currServerTime", tDate.getTime()).apply();					
				}
			}
		}
		
	}

	/**
	 * Every "%@" in the URL gets the app id. A non-ok status or a parse error returns success true
	 * with an empty list.
	 */
	public static Platform.PlatformResult<Vector<PaymentsResult>> getPayments(String url)
	{
		url = url.replace("%@", App.getInstance().getInstanceParams().getAppId());
		String content;
		Platform.PlatformResult<Vector<PaymentsResult>> result = new Platform.PlatformResult<Vector<PaymentsResult>>();
		result.data = new Vector<Platform.PaymentsResult>();
		
		try {
			HttpHelper.Response<String> res = HttpHelper.fetchPut(url);
			if (res.isSuccess()) {
				content = res.getBody();
			}
			else {
				result.success = false;			
				return result;
			}
			
		} catch (Exception e) {
			result.success = false;			
			return result;
		}
		
		
		try {
			JSONArray jArrayRoot = new JSONArray(content);
			JSONObject jItemRoot = jArrayRoot.getJSONObject(0);
		
			if (jItemRoot.getString("status").equalsIgnoreCase("ok")) {
				JSONArray jPayments = jItemRoot.getJSONArray("payments");
				result.data = Platform.parsePayments(jPayments);				
			}
			
		} catch (Exception e) {

		}
		return result;

	}
	
	
	/**
	 * Sends the app id as an appid query parameter and reads the payments granted to it. Unlike
	 * the other requests, any parse error here sets success false, and so does an ok reply without
	 * a payments array.
	 */
	public static Platform.PlatformResult<AppIdRegisterDeviceResult> registerDevice(String url, String appId, String transactionId)
	{
		
		Platform.PlatformResult<AppIdRegisterDeviceResult> result = new Platform.PlatformResult<AppIdRegisterDeviceResult>();

		try {
			result.data = new AppIdRegisterDeviceResult();			
			result.data.appId = appId;
			
			HttpHelper.Response<String> res = HttpHelper.fetch(url + "?appid=" + appId);
			if (res.isSuccess()) {
				String content = res.getBody();
				
				JSONArray jArrayRoot = new JSONArray(content);
				JSONObject jItemRoot = jArrayRoot.getJSONObject(0);
				result.data.success = jItemRoot.getString("status").equalsIgnoreCase("ok");
				if (result.data.success) {
					result.data.payments = Platform.parsePayments(jItemRoot.getJSONArray("payments"));
				}
				else {
					jItemRoot.optString("error", "error");
				}
				// A non-ok status still counts as a delivered request, with data.success false and
				// payments null.
				result.success = true;
			}
			else {
				result.success = false;
				return result;
			}
			
		} catch (Throwable e) {
			result.success = false;
			return result;
		}		
		
		return result;

	}	
	
	
	public static class AppIdUnregisterDeviceResult
	{
		public boolean success = false;				
	}
	
	public static class AppIdResetResult
	{
		public boolean success = false;		
	}

	public static class AppIdRegisterDeviceResult
	{
		public boolean success = false;
		public String appId = null;
		public List<PaymentsResult> payments = null;
		
	}

	
}
