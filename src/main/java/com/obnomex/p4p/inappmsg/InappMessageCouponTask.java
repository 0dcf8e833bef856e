/*
 * Redeems a coupon code carried in an in-app message and turns the message into a local HTML page
 * that describes what the coupon granted. In the background, the code reads `couponCode` from the
 * payload and redeems it through `Platform`. It hands the results to `App`, then downloads the
 * HTML template found at the message text. It scans the subscription model for items whose product
 * id matches the code and fills the template's placeholders from them. It writes the result to
 * `index.html` in the message directory and retypes the message as HTML; a true result makes the
 * UI show new messages.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class InappMessageCouponTask extends P4PAsyncTask {
    /**
     * Confirms the message only when it is non-null and flagged invalid, with no listener. It
     * always returns false, so callers can write `return confirmMessage(...)` to end the task as a
     * failure.
     */
    protected boolean confirmMessage(InappMessage message, boolean isInvalid){
        if (message != null && isInvalid){
          InappMsgService.getInstance().confirm(null, message);
        }
        return false;
    }

    @Override
    protected Object doInBackground(Object... p1) {
        FileOutputStream fos = null;
        InappMessage msg = null;
        
        try {
            msg = (InappMessage) p1[0];
            String code = msg.getPayloadString("couponCode", null);
            // A message with no coupon code is confirmed as invalid and the task ends with false.
            if (code == null) return confirmMessage(msg, true);
            Platform.PlatformResult res = Platform.redeemCoupon(code);
            // A failed redemption returns false without confirming, so the message is not sent to
            // the confirm endpoint here.
            if (!res.success) return confirmMessage(msg, false);
            // Only a non-empty result list is handed to the app; a null or empty list is treated
            // as an invalid coupon.
            if (res.data != null && ! ((Vector<Platform.CouponRedeemResult>)res.data).isEmpty()){
                App.getInstance().redeemCoupons((Vector<Platform.CouponRedeemResult>)res.data);
            }
            else 
                return confirmMessage(msg, true);
            
            SimpleDateFormat dateFormat = new SimpleDateFormat(App.getInstance().getString(R.string.couponInappMsgDateFormat)) ;
            
            // The `First` strings describe the first matching item with full details, while the
            // builders collect a line for every matching item.
            String singleIssueStringFirst = null, pdfPlaceStringFirst = null;
            String pdfPlaceFormat = App.getInstance().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
            String pdfPlaceFormatNumPap = App.getInstance().getString(R.string.couponInappMsgPdfPlaceFormat);
            String singleIssueFormat = App.getInstance().getString(R.string.couponInappMsgFirstSingleIssueFormat);
            String singleIssueFormatNumPap = App.getInstance().getString(R.string.couponInappMsgSingleIssueFormat);
            
            HttpHelper.Response<String> resp = HttpHelper.fetch(msg.getMessageText());
            PdfPlaces places = App.getInstance().getAppState().getPdfPlaces();
            StringBuilder singleIssuesSb = new StringBuilder();
            StringBuilder pdfPlacesSb = new StringBuilder();
            
            String couponDays = null, aboStartDate = null, aboEndDate = null;
            
            // collect the items that were granted by this coupon code
            for (AboModel.Item item : App.getInstance().getAboModel().getItems()) {
                // Items granted by this coupon carry the product id `COUPON-` plus the code, e.g.
                // code `ABC` matches only `COUPON-ABC`.
                if (! item.getProductId().equals("COUPON-" + code)) continue;
                if (item instanceof AboModel.AboItem){
                    AboModel.AboItem aboI = (AboModel.AboItem) item;
                    PdfGroup g = places.getGroupById(aboI.getGroupId());
                    
                    // The coupon days and the start and end dates come from the first matching
                    // subscription item only; later ones just add their group name.
                    if (pdfPlaceStringFirst == null){
                        couponDays = Integer.toString(aboI.getCouponDays());
                        aboStartDate = aboI.getFrom() == null ? "" : dateFormat.format(aboI.getFrom());
                        aboEndDate = aboI.getTo() == null ? "" : dateFormat.format(aboI.getTo());
                        pdfPlaceStringFirst = String.format(pdfPlaceFormat, g.getName(), couponDays, aboStartDate, aboEndDate);
                    }
                    pdfPlacesSb.append(String.format(pdfPlaceFormatNumPap, g.getName()));
                }
                else if (item instanceof AboModel.DocItem){
                    PdfDocument doc = places.getDocumentById(((AboModel.DocItem)item).getDocId());
                    
                    if (singleIssueStringFirst == null){
                        singleIssueStringFirst = String.format(singleIssueFormat, doc.getName(), dateFormat.format(doc.getReleaseDate()));
                    }
                    singleIssuesSb.append(String.format(singleIssueFormatNumPap, doc.getName(), dateFormat.format(doc.getReleaseDate())));
                }
            }
            
            // fill the placeholders of the downloaded HTML template
            String htmlContent;
            htmlContent = resp.getBody();
            
            // Every placeholder is replaced, with an empty string when no matching item supplied a
            // value, so no raw `{{...}}` marker reaches the page; `replace` swaps all occurrences.
            if (couponDays != null){
                htmlContent = htmlContent.replace("{{COUPON_DAYS}}", couponDays);
            }
            else htmlContent = htmlContent.replace("{{COUPON_DAYS}}", "");
            
            if (aboStartDate == null) htmlContent = htmlContent.replace("{{COUPON_ABO_START_DATE}}", "");
            else htmlContent = htmlContent.replace("{{COUPON_ABO_START_DATE}}", aboStartDate);

            if (aboEndDate == null) htmlContent = htmlContent.replace("{{COUPON_ABO_END_DATE}}", "");
            else htmlContent = htmlContent.replace("{{COUPON_ABO_END_DATE}}", aboEndDate);

            
            if (pdfPlaceStringFirst == null) htmlContent = htmlContent.replace("{{COUPON_PDF_PLACE}}", "");
            else htmlContent = htmlContent.replace("{{COUPON_PDF_PLACE}}", pdfPlaceStringFirst);
            
            if (singleIssueStringFirst == null) htmlContent = htmlContent.replace("{{COUPON_SINGLE_ISSUE}}", "");
            else htmlContent = htmlContent.replace("{{COUPON_SINGLE_ISSUE}}", singleIssueStringFirst);
            
            htmlContent = htmlContent.replace("{{COUPON_SINGLE_ISSUES}}", singleIssuesSb.toString());
            htmlContent = htmlContent.replace("{{COUPON_PDF_PLACES}}", pdfPlacesSb.toString());
            
            // The page goes into the message's own directory, which is created on first use.
            File dr = msg.getDirectory();
            if (!dr.isDirectory()) dr.mkdirs();
            
            File htmlFile = new File(dr, "index.html");
            if (!htmlFile.exists()) htmlFile.createNewFile();
            
            fos = new FileOutputStream(htmlFile);
            // Written as UTF-8 so that formatted names and dates keep their characters.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));
            out.print(htmlContent);
            
            out.flush();
            out.close();
            // The type becomes HTML only after the page exists on disk.
            msg.setType("HTML");
            
            return true;
            
            
        } catch (Throwable _t) {
            // Any throwable, from the fetch, the model lookups or the file write, confirms the
            // message as invalid and yields false.
            return confirmMessage(msg, true);
        } finally {
            try {fos.close();} catch (Throwable _t) {}
        }
    }

    
    @Override
    protected void onPostExecute(Object result) {
        // Only a true result refreshes the message display; errors from that UI call are
        // swallowed.
        if ((Boolean) result) {
            try {
                App.getInstance().getActivity().layoutShowNewInappMessages(null);
            } catch (Throwable _t) {
            }
        }
    }    
}
