/*
 * Stand-in for the publisher's platform server (STANDINS.md): app ids and devices, the payments
 * list, buy verification, coupons and the trial. Nothing here grants access: every buy (a free
 * issue included) is refused, store purchases answered unpaid, coupons and trials are refused.
 * The payments list holds exactly what a test granted through StubServer.grantPurchase.
 */
package com.obnomex.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlatformRoutes
{
    static final class Grant
    {
        String appId;
        String productId;
        int period;
        int groupId;
        int issueId;
        int days;
        String date;
        String transactionId;
    }

    private final StubData data;
    private final Map<String, String> appIdByUdid = new HashMap<>();
    private final Set<String> issued = new LinkedHashSet<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Set<String> pendingNew = new LinkedHashSet<>();
    private final Set<String> pendingReset = new LinkedHashSet<>();
    private final Set<String> resetIds = new LinkedHashSet<>();
    private final Map<String, String> replacement = new HashMap<>();
    private final List<Grant> grants = new ArrayList<>();
    private int idCounter = 0;

    PlatformRoutes(StubData data)
    {
        this.data = data;
    }

    synchronized boolean handle(Exchange ex) throws Exception
    {
        String p = ex.path;
        if (p.equals("/p4p/appid/get"))
        {
            getAppId(ex);
        }
        else if (p.equals("/p4p/appid/resetflag"))
        {
            // the app confirms the new (or replaced) app id it got; from then on it is reported as known
            String appId = ex.idParam("appid");
            boolean known = appId != null && issued.contains(appId);
            if (known)
            {
                pendingNew.remove(appId);
                pendingReset.remove(appId);
            }
            ex.json(status(known, "unknown app id"));
        }
        else if (p.equals("/p4p/appid/reset"))
        {
            // unregisters every device of the app id; the next request for it gets a replacement id
            String appId = ex.idParam("appid");
            boolean known = appId != null && issued.contains(appId) && !resetIds.contains(appId);
            if (known)
            {
                resetIds.add(appId);
                devices.remove(appId);
                appIdByUdid.values().removeIf(appId::equals);
            }
            ex.json(status(known, "unknown app id"));
        }
        else if (p.equals("/p4p/device/register"))
        {
            registerDevice(ex);
        }
        else if (p.equals("/p4p/device/unregister"))
        {
            String appId = ex.idParam("appid");
            String udid = ex.idParam("udid");
            Set<String> devs = appId == null ? null : devices.get(appId);
            boolean registered = devs != null && udid != null && devs.remove(udid);
            if (registered)
            {
                appIdByUdid.remove(udid);
            }
            ex.json(status(registered, "device not registered"));
        }
        else if (p.startsWith("/p4p/payments/") && p.endsWith("/list"))
        {
            String appId = Exchange.decodeId(Exchange.decode(p.substring("/p4p/payments/".length(), p.length() - "/list".length())));
            if (appId == null || appId.isEmpty() || appId.equals("%@"))
            {
                appId = ex.idParam("appid");
            }
            JSONObject o = new JSONObject();
            if (appId != null && issued.contains(appId))
            {
                o.put("status", "ok");
                o.put("payments", payments(appId));
            }
            else
            {
                o.put("status", "error");
                o.put("error", "unknown app id");
            }
            ex.json(new JSONArray().put(o));
        }
        else if (p.equals("/p4p/payments/buy"))
        {
            buy(ex);
        }
        else if (p.startsWith("/p4p/coupon/"))
        {
            // no coupon is valid here
            JSONObject o = new JSONObject();
            o.put("status", "invalid");
            o.put("error", "Der Gutscheincode ist ungültig.");
            o.put("currentDate", StubData.now());
            ex.json(new JSONArray().put(o));
        }
        else if (p.equals("/p4p/payments/probeabo"))
        {
            // the trial is refused
            JSONObject o = new JSONObject();
            o.put("status", "refused");
            o.put("error", "Ein Probeabo ist nicht verfügbar.");
            o.put("currentDate", StubData.now());
            ex.json(new JSONArray().put(o));
        }
        else
        {
            return false;
        }
        return true;
    }

    private static JSONArray status(boolean ok, String error) throws Exception
    {
        JSONObject o = new JSONObject();
        o.put("status", ok ? "ok" : "error");
        if (!ok)
        {
            o.put("error", error);
        }
        return new JSONArray().put(o);
    }

    private String newAppId()
    {
        idCounter++;
        String id = String.format("LZ-%04d-%04X", idCounter, (idCounter * 7919 + 4099) & 0xFFFF);
        issued.add(id);
        return id;
    }

    /**
     * Answers the app id of the device: the one bound to its udid (or to the old udid it reports), else
     * the id it already holds when this server issued it, else a new one. An id that was reset is
     * answered with its replacement. "new" and "reset" stay set until the app confirms the id
     * (resetflag).
     */
    private void getAppId(Exchange ex) throws Exception
    {
        String udid = ex.idParam("udid");
        String oldUdid = ex.idParam("old_udid");
        String held = ex.idParam("appid");
        String id = udid == null ? null : appIdByUdid.get(udid);
        if (id == null && oldUdid != null)
        {
            id = appIdByUdid.get(oldUdid);
        }
        if (id == null && held != null && issued.contains(held))
        {
            id = held;
        }
        while (id != null && resetIds.contains(id))
        {
            String next = replacement.get(id);
            if (next == null)
            {
                next = newAppId();
                replacement.put(id, next);
                pendingReset.add(next);
            }
            id = next;
        }
        if (id == null)
        {
            id = newAppId();
            pendingNew.add(id);
        }
        if (udid != null)
        {
            appIdByUdid.put(udid, id);
            devices.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(udid);
        }
        JSONObject o = new JSONObject();
        o.put("status", "ok");
        o.put("appId", id);
        o.put("new", pendingNew.contains(id) ? 1 : 0);
        o.put("reset", pendingReset.contains(id) ? 1 : 0);
        // AppIdGetResult reads the server time as GMT
        o.put("currentDate", LocalDateTime.now(ZoneOffset.UTC).format(StubData.DATE_TIME));
        ex.json(new JSONArray().put(o));
    }

    private void registerDevice(Exchange ex) throws Exception
    {
        String appId = ex.idParam("appid");
        String udid = ex.idParam("udid");
        JSONObject o = new JSONObject();
        if (appId != null && issued.contains(appId) && !resetIds.contains(appId))
        {
            if (udid != null)
            {
                appIdByUdid.put(udid, appId);
                devices.computeIfAbsent(appId, k -> new LinkedHashSet<>()).add(udid);
            }
            o.put("status", "ok");
            o.put("payments", payments(appId));
        }
        else
        {
            o.put("status", "error");
            o.put("error", "unknown app id");
        }
        ex.json(new JSONArray().put(o));
    }

    /**
     * Buy verification: every buy is refused and no payment is recorded; a store purchase (one with a
     * store token or transaction) is answered unpaid.
     */
    private void buy(Exchange ex) throws Exception
    {
        boolean storePurchase = ex.param("gpToken", null) != null || ex.param("transactionId", null) != null;
        JSONObject o = new JSONObject();
        o.put("currentDate", StubData.now());
        o.put("status", "error");
        o.put("error", storePurchase ? "Der Kauf konnte nicht bestätigt werden: keine Zahlung verbucht."
                : "Dieses Produkt ist nicht kostenlos.");
        o.put("tryAgain", false);
        ex.json(new JSONArray().put(o));
    }

    /** The payments of an app id: the grants made for it (or for every app id), one entry per product. */
    private JSONArray payments(String appId) throws Exception
    {
        Map<String, JSONObject> byKey = new LinkedHashMap<>();
        for (Grant g : grants)
        {
            if (g.appId != null && !g.appId.equals(appId))
            {
                continue;
            }
            String key = g.productId + "/" + g.groupId + "/" + g.issueId;
            JSONObject pay = byKey.get(key);
            if (pay == null)
            {
                pay = new JSONObject();
                JSONObject product = new JSONObject();
                product.put("productId", g.productId);
                product.put("subscriptionPeriod", g.period);
                pay.put("product", product);
                pay.put("groupID", g.groupId);
                if (g.issueId >= 0)
                {
                    pay.put("issueID", g.issueId);
                }
                pay.put("purchases", new JSONArray());
                byKey.put(key, pay);
            }
            JSONObject purchase = new JSONObject();
            purchase.put("date", g.date);
            purchase.put("days", g.days);
            purchase.put("transactionId", g.transactionId);
            purchase.put("originalStoreProductId", g.productId);
            pay.getJSONArray("purchases").put(purchase);
        }
        JSONArray arr = new JSONArray();
        for (JSONObject pay : byKey.values())
        {
            arr.put(pay);
        }
        return arr;
    }

    synchronized void grant(String appId, String productId, int groupId, int issueId, int days)
    {
        JSONObject product = data.product(productId);
        Grant g = new Grant();
        g.appId = appId;
        g.productId = productId;
        g.period = product != null ? product.optInt("subscriptionPeriod", 1) : 1;
        g.groupId = groupId;
        g.issueId = issueId;
        g.days = days;
        StubData.Doc d = issueId >= 0 ? data.doc(issueId) : null;
        g.date = (d != null ? d.releaseDate() : LocalDate.now()).format(StubData.DATE);
        g.transactionId = "TEST-" + (grants.size() + 1);
        grants.add(g);
    }
}
