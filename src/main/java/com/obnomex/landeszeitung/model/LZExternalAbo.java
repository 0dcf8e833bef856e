/*
 * Represents an external subscription checked against a login server and decides per document
 * whether it grants access. fetchStatus sends the stored login and password, keeps the returned
 * body and parses its user attributes into a status, a subscription type and an end date;
 * isAccessible combines these with the document's release weekday and date, and
 * getAllowedProductIds turns access into a product id. readExtra and writeExtra persist the five
 * string fields in a fixed order.
 */
package com.obnomex.landeszeitung.model;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.util.LogUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.HttpHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LZExternalAbo extends ExternalAbo {
    public static final String TAG = LogUtils.makeLogTag (LZExternalAbo.class);

    /**
     * Type 0, the default before any attribute is parsed, matches no case in isAccessible and so
     * grants nothing.
     */
    private int aboType;
    /**
     * Status 2 blocks all documents; parseUserAttributes also sets it when the attribute list or
     * the status entry is missing.
     */
    private int aboStatus;
    /**
     * Expected in yyyy-MM-dd form; isNotExpired treats an unparsable value like no end date.
     */
    private String endDate;
    private String authResponse;
    private String attributesJson;
    private String login;
    private String password;
    private String extraData;

    /**
     * Parses whatever attributesJson holds once the superclass constructor has run; any Throwable
     * during parsing removes this subscription from the cache.
     */
    public LZExternalAbo() {
        super(0, false);
        new SimpleDateFormat("-yyyy-MM-dd");

        try {
            parseUserAttributes();
        } catch (Throwable thr) {
            removeFromCache();
        }
    }

    public LZExternalAbo(String login, String password) {
        super(0, true);
        new SimpleDateFormat("-yyyy-MM-dd");

        this.login = login;
        this.password = password;
    }

    /**
     * Returns true when no end date is set or it cannot be parsed, and false only when the release
     * date lies strictly after midnight at the start of the end day, so a document released later
     * on the end day itself already counts as expired.
     */
    private boolean isNotExpired(PdfDocument document) {
        if (endDate != null) {
            Date endDate = null;
            try {
                endDate = new SimpleDateFormat("yyyy-MM-dd").parse(this.endDate);
            } catch (Exception error) {
            }

            if (endDate != null)
                if (document.getReleaseDate().after(endDate)) {
                    return false;
                }
        }
        return true;
    }

    @Override
    protected String getReceiptData() {
        return null;
    }

    @Override
    protected Date getValidUntil() {
        return null;
    }

    @Override
    public boolean isAccessible(PdfDocument document) {

        // Types 3 and 5 only cover certain weekdays

        if (aboStatus == 2)
            return false;

        // Types 1, 2, 4 and 6 are limited only by the end date, 3 by Saturday, 5 by Monday, Friday
        // or Saturday; any other value, including the default 0, falls through to false.
        switch (aboType) {
            case 1:
            case 2:
            case 4:
            case 6:
                return isNotExpired(document);
            case 3:
                // Calendar.getInstance uses the device's default time zone, so a release instant
                // near midnight can fall on a different weekday on devices in other zones.
                Calendar calDoc = Calendar.getInstance();
                calDoc.setTime(document.getReleaseDate());
                int day = calDoc.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY) {
                    return isNotExpired(document);
                }
                break;
            case 5:
                Calendar calDocD = Calendar.getInstance();
                calDocD.setTime(document.getReleaseDate());
                int dayD = calDocD.get(Calendar.DAY_OF_WEEK);
                if (dayD == Calendar.SATURDAY || dayD == Calendar.MONDAY || dayD == Calendar.FRIDAY) {
                    return isNotExpired(document);
                }
                break;
        }
        return false;
    }

    @Override
    public String[] getAllowedProductIds(PdfDocument document) {
        // For a group whose short name is "ABC" this yields the single id "LZ_SSOAbo_ABC"; without
        // access the array is empty.
        if (isAccessible(document))
            return new String[]{("LZ_SSOAbo_" + document.getGroup().getShortName())};
        return new String[0];
    }

    @Override
    protected boolean readExtra(DataInput dataInput) throws IOException {
        // Fields are read in exactly the order writeExtra writes them; null fields were written as
        // empty strings, so they come back as "" rather than null, which lets fetchStatus pass its
        // null check with empty credentials.
        attributesJson = dataInput.readUTF();
        authResponse = dataInput.readUTF();

        login = dataInput.readUTF();
        password = dataInput.readUTF();
        extraData = dataInput.readUTF();
        return true;
    }

    @Override
    protected boolean writeExtra(DataOutput dataOutput) throws IOException {
        // writeUTF throws UTFDataFormatException when a string's modified UTF-8 form exceeds 65535
        // bytes, which a large attributes body could reach.
        dataOutput.writeUTF(attributesJson == null ? "" : attributesJson);
        dataOutput.writeUTF(authResponse == null ? "" : authResponse);
        dataOutput.writeUTF(login == null ? "" : login);
        dataOutput.writeUTF(password == null ? "" : password);
        dataOutput.writeUTF(extraData == null ? "" : extraData);

        return true;
    }

    /**
     * Throws JSONException for malformed JSON, while Integer.valueOf throws NumberFormatException
     * for a non-numeric status or type value, which in fetchStatus reaches the outer handler
     * rather than the JSONException branch.
     */
    private void parseUserAttributes() throws JSONException {
        JSONObject attr = new JSONObject(attributesJson);
        String endDataString = null;
        int status = Integer.MIN_VALUE;
        int aboType = Integer.MIN_VALUE;

        JSONArray item;
        try {
            item = attr.getJSONObject("data").getJSONObject("user_attributes").getJSONArray("item");
        } catch (Exception err) {
            // Without the data.user_attributes.item path the subscription is marked blocked, while
            // type and end date keep their previous values.
            this.aboStatus = 2;
            return;
        }

        for (int i = 0; i < item.length(); i++) {
            JSONObject obj = item.getJSONObject(i);
            if (obj.getString("name").equals("status")) {
                status = Integer.valueOf(obj.getString("value"));
            }
            if (obj.getString("name").equals("eabotyp")) {
                aboType = Integer.valueOf(obj.getString("value"));
            }
            if (obj.getString("name").equals("enddatum")) {
                endDataString = obj.getString("value");
            }

        }

        if (status != Integer.MIN_VALUE)
            this.aboStatus = status;
        else
            this.aboStatus = 2;


        // A missing type or end date leaves the earlier value in place rather than resetting it;
        // if a name repeats in the list, its last entry wins.
        if (aboType != Integer.MIN_VALUE)
            this.aboType = aboType;

        if (endDataString != null)
            this.endDate = endDataString;
    }

    /**
     * Reports FAILED_TO_CHECK when credentials are null, on any thrown error, or for response
     * codes other than 200, 400 and 403; INVALID when one of those codes comes without success or
     * the parsed status is 2; VALID otherwise.
     */
    @Override
    protected EXT_ABO_STATUS fetchStatus() {
        final EXT_ABO_STATUS stateValid = EXT_ABO_STATUS.VALID;
        final EXT_ABO_STATUS stateInvalid = EXT_ABO_STATUS.INVALID;
        final EXT_ABO_STATUS stateFailedToCheck = EXT_ABO_STATUS.FAILED_TO_CHECK;

        try {
            final LuneburgerApp app = LuneburgerApp.getInstance2();
            final String errorMessage = app.getString(R.string.loginError);
            if (login != null && password != null) {
                //post request
                String post = App.getInstance().getAppState().getMainJson().getParameter("AboServer");
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "login");
                params.put("login", this.login);
                params.put("pass", this.password);

                HttpHelper.Response<String> response = HttpHelper.fetchPutWithParams(post, params);

                // For example a 403 that is not a success yields INVALID, whereas a 500 yields
                // FAILED_TO_CHECK.
                if (response.getCode() == 200 || response.getCode() == 400 || response.getCode() == 403) {
                    if (response.isSuccess()) {
                        attributesJson = response.getBody();
                    } else {
                        return stateInvalid;
                    }
                } else {
                    return stateFailedToCheck;
                }

                if (response.isSuccess()) {
                    authResponse = response.getBody();
                } else {
                    return stateFailedToCheck;
                }

                try {
                    parseUserAttributes();
                    if (aboStatus != 2){
                        return stateValid;
                    } else {
                        return stateInvalid;
                    }
                } catch (JSONException e) {
                    return stateFailedToCheck;
                }
            }
        } catch (Throwable thr) {
        }
        return stateFailedToCheck;
    }
}
