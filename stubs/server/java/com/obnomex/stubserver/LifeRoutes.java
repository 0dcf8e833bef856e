/*
 * Stand-in for the publisher's platform server (STANDINS.md): push registration and push state,
 * push channels, the p4plife switches, in-app messages, push-open tracking, and the usage tracker
 * (its config and the event upload). State is kept per device (udid) for the server's lifetime.
 */
package com.obnomex.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LifeRoutes
{
    private final StubServer server;
    private final StubData data;
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, Boolean> pushEnabled = new HashMap<>();
    private final Map<String, Set<String>> channelSubscriptions = new HashMap<>();
    private final Map<String, JSONObject> lifeSwitches = new HashMap<>();
    private final List<JSONObject> inappMessages = new ArrayList<>();
    private final Map<String, Set<Integer>> confirmed = new HashMap<>();
    private final List<String> pushOpens = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final String configModified = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
            .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));

    LifeRoutes(StubServer server, StubData data)
    {
        this.server = server;
        this.data = data;
        for (int i = 0; i < data.inappMessages.length(); i++)
        {
            inappMessages.add(data.inappMessages.optJSONObject(i));
        }
    }

    synchronized boolean handle(Exchange ex) throws Exception
    {
        String p = ex.path;
        if (p.equals("/push/mobile"))
        {
            push(ex);
        }
        else if (p.equals("/push/directpush/puchannel"))
        {
            channels(ex);
        }
        else if (p.equals("/p4plife/api/channels"))
        {
            lifeSwitches(ex);
        }
        else if (p.equals("/p4plife/api/msg/inappmsg/get"))
        {
            inappGet(ex);
        }
        else if (p.equals("/p4plife/api/msg/inappmsg/confirm"))
        {
            inappConfirm(ex);
        }
        else if (p.equals("/p4plife/api/msg/pushmsg/confirm"))
        {
            String trackId = ex.param("trackId", null);
            if (trackId != null)
            {
                pushOpens.add(trackId);
            }
            JSONObject o = new JSONObject();
            o.put("status", trackId != null ? "OK" : "ERROR");
            if (trackId == null)
            {
                o.put("error", "trackId missing");
            }
            ex.json(new JSONArray().put(o));
        }
        else if ((p.startsWith("/p4plife/config/") || p.startsWith("/p4plife/staging/config/")) && p.endsWith(".config.json"))
        {
            // analytics Config: where and how often the tracker sends
            JSONObject o = new JSONObject();
            o.put("url", ex.base(server.baseUrl()) + "/p4plife/track");
            o.put("maxEventsPerRequest", 20);
            o.put("minRequestIntervalSeconds", 5);
            String name = p.substring(p.lastIndexOf('/') + 1);
            o.put("applicationId", Exchange.decode(name.substring(0, name.length() - ".config.json".length())));
            ex.http.getResponseHeaders().set("Last-Modified", configModified);
            ex.json(o);
        }
        else if (p.equals("/p4plife/track"))
        {
            track(ex);
        }
        else
        {
            return false;
        }
        return true;
    }

    /** PushManager: opcode register / getpushstate / setpushstateon / setpushstateoff, per device. */
    private void push(Exchange ex) throws Exception
    {
        String udid = ex.idParam("udid");
        String opcode = ex.param("opcode", "");
        JSONObject o = new JSONObject();
        if (udid == null)
        {
            o.put("errorCode", "ERROR_MISSING_UDID");
        }
        else if (opcode.equals("register"))
        {
            String token = ex.param("token", null);
            if (token == null)
            {
                o.put("errorCode", "ERROR_MISSING_TOKEN");
            }
            else
            {
                pushTokens.put(udid, token);
                pushEnabled.putIfAbsent(udid, Boolean.TRUE);
                o.put("errorCode", "OK");
            }
        }
        else if (opcode.equals("getpushstate"))
        {
            o.put("errorCode", "OK");
            o.put("state", Boolean.toString(pushTokens.containsKey(udid) && pushEnabled.getOrDefault(udid, Boolean.FALSE)));
        }
        else if (opcode.equals("setpushstateon") || opcode.equals("setpushstateoff"))
        {
            boolean on = opcode.equals("setpushstateon");
            pushEnabled.put(udid, on);
            o.put("errorCode", "OK");
            o.put("state", Boolean.toString(on));
        }
        else
        {
            o.put("errorCode", "ERROR_UNKNOWN_OPCODE");
        }
        ex.json(o);
    }

    /** DirectPushManager: the channel list with this device's subscriptions; opcode=bulksubscribe sets them. */
    private void channels(Exchange ex) throws Exception
    {
        String udid = ex.idParam("udid");
        if (udid == null)
        {
            ex.json(400, new JSONObject().put("error", "udid missing"));
            return;
        }
        Set<String> subs = channelSubscriptions.get(udid);
        if (subs == null)
        {
            subs = new LinkedHashSet<>();
            for (int i = 0; i < data.channels.length(); i++)
            {
                JSONObject c = data.channels.getJSONObject(i);
                if (c.optBoolean("subscribed", false))
                {
                    subs.add(c.getString("id"));
                }
            }
            channelSubscriptions.put(udid, subs);
        }
        if ("bulksubscribe".equals(ex.param("opcode")))
        {
            subs.clear();
            String list = ex.param("channel", "");
            for (String id : list.split(","))
            {
                if (!id.trim().isEmpty())
                {
                    subs.add(id.trim());
                }
            }
        }
        JSONArray arr = new JSONArray();
        for (int i = 0; i < data.channels.length(); i++)
        {
            JSONObject c = data.channels.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("id", c.getString("id"));
            o.put("name", c.getString("name"));
            o.put("subscribed", subs.contains(c.getString("id")));
            arr.put(o);
        }
        ex.json(arr);
    }

    /** P4PLife switches: GET reads this device's switches, POST merges the "channels" JSON it sends. */
    private void lifeSwitches(Exchange ex) throws Exception
    {
        String udid = ex.idParam("udid");
        if (udid == null)
        {
            ex.json(400, new JSONObject().put("error", "udid missing"));
            return;
        }
        JSONObject sw = lifeSwitches.get(udid);
        if (sw == null)
        {
            sw = new JSONObject();
            sw.put("inapp", 1);
            sw.put("push", 1);
            lifeSwitches.put(udid, sw);
        }
        if (ex.method.equals("POST") && ex.param("channels") != null)
        {
            JSONObject in = new JSONObject(ex.param("channels"));
            Iterator<String> it = in.keys();
            while (it.hasNext())
            {
                String k = it.next();
                sw.put(k, in.get(k));
            }
        }
        JSONObject o = StubData.copy(sw);
        o.put("status", "ok");
        ex.json(o);
    }

    private void inappGet(Exchange ex) throws Exception
    {
        String udid = ex.idParam("udid");
        JSONObject o = new JSONObject();
        if (udid == null)
        {
            o.put("status", "error");
            o.put("error", "udid missing");
        }
        else
        {
            Set<Integer> done = confirmed.getOrDefault(udid, new HashSet<>());
            JSONArray msgs = new JSONArray();
            for (JSONObject m : inappMessages)
            {
                if (!done.contains(m.optInt("id")))
                {
                    msgs.put(m);
                }
            }
            o.put("status", "ok");
            o.put("messages", msgs);
        }
        ex.json(new JSONArray().put(o));
    }

    private void inappConfirm(Exchange ex) throws Exception
    {
        String udid = ex.idParam("udid");
        int msgId = ex.intParam("msgId", -1);
        boolean known = false;
        for (JSONObject m : inappMessages)
        {
            known |= m.optInt("id") == msgId;
        }
        JSONObject o = new JSONObject();
        if (udid == null || !known)
        {
            o.put("status", "error");
            o.put("error", udid == null ? "udid missing" : "unknown message");
        }
        else
        {
            // a message asked to be resent stays pending for this device
            if (!"1".equals(ex.param("resend")))
            {
                confirmed.computeIfAbsent(udid, k -> new HashSet<>()).add(msgId);
            }
            o.put("status", "ok");
        }
        ex.json(new JSONArray().put(o));
    }

    /** P4PLifeTracker upload: the "ev" batch is kept with the sender's ids. */
    private void track(Exchange ex) throws Exception
    {
        JSONObject o = new JSONObject();
        String ev = ex.param("ev");
        JSONArray batch;
        try
        {
            batch = new JSONArray(ev);
        }
        catch (Exception e)
        {
            o.put("status", "error");
            o.put("error", "ev missing or not a JSON array");
            ex.json(o);
            return;
        }
        for (int i = 0; i < batch.length(); i++)
        {
            JSONObject e = batch.optJSONObject(i);
            JSONObject kept = e != null ? StubData.copy(e) : new JSONObject().put("value", batch.get(i));
            kept.put("_udid", ex.param("udid", ""));
            kept.put("_application_id", ex.param("application_id", ""));
            events.add(kept);
        }
        o.put("status", "ok");
        o.put("received", batch.length());
        ex.json(o);
    }

    synchronized void addInappMessage(JSONObject message)
    {
        inappMessages.add(message);
    }

    synchronized List<JSONObject> events()
    {
        return new ArrayList<>(events);
    }

    synchronized List<String> pushOpens()
    {
        return new ArrayList<>(pushOpens);
    }
}
