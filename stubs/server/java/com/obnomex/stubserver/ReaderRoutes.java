/*
 * Stand-in for the publisher's platform server (STANDINS.md): the reader services of the
 * Landeszeitung app - article contents, full-text search over the server's articles, the topic
 * monitor (themes per app id, matched against the articles), bookmark sync (per app id) with page
 * thumbnails, and the external-subscription login, which always refuses.
 */
package com.obnomex.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReaderRoutes
{
    private static final Pattern THUMB = Pattern.compile("^/lz/bookmarks/thumb/(\\d+)/(\\d+)\\.png$");

    static final class Theme
    {
        int id;
        String appId;
        String name;
        String phrase;
        LocalDateTime created;
        LocalDateTime lastDeleted;
        final Set<String> removed = new LinkedHashSet<>();
    }

    static final class Bookmark
    {
        int id;
        int document;
        int page;
        String article;
    }

    private final StubServer server;
    private final StubData data;
    private final Map<Integer, Theme> themes = new LinkedHashMap<>();
    private final Map<String, List<Bookmark>> bookmarks = new HashMap<>();
    private int themeCounter = 0;
    private int bookmarkCounter = 0;

    ReaderRoutes(StubServer server, StubData data)
    {
        this.server = server;
        this.data = data;
    }

    synchronized boolean handle(Exchange ex) throws Exception
    {
        String p = ex.path;
        if (p.equals("/lz/articles"))
        {
            articles(ex);
        }
        else if (p.equals("/lz/search"))
        {
            search(ex);
        }
        else if (p.equals("/lz/topicmonitor"))
        {
            topicMonitor(ex);
        }
        else if (p.equals("/lz/bookmarks"))
        {
            bookmarks(ex);
        }
        else if (p.startsWith("/lz/bookmarks/thumb/"))
        {
            Matcher m = THUMB.matcher(p);
            StubData.Doc d = m.matches() ? data.doc(Integer.parseInt(m.group(1))) : null;
            File cover = d == null ? null : data.file("covers", d.group.cover);
            if (cover == null || Integer.parseInt(m.group(2)) >= d.pages)
            {
                ex.notFound();
            }
            else
            {
                ex.send(200, "image/png", Files.readAllBytes(cover.toPath()));
            }
        }
        else if (p.equals("/lz/abo"))
        {
            // External subscription login: refused for every login (LZExternalAbo treats 403 as invalid).
            JSONObject status = new JSONObject().put("name", "status").put("value", "2");
            JSONObject o = new JSONObject();
            o.put("status", "error");
            o.put("message", "Anmeldung abgelehnt: kein gültiges Abonnement.");
            o.put("data", new JSONObject().put("user_attributes", new JSONObject().put("item", new JSONArray().put(status))));
            ex.json(403, o);
        }
        else
        {
            return false;
        }
        return true;
    }

    /** ArticleManager: articles={"articles":[{document, article}]} -> the known ones as media items. */
    private void articles(Exchange ex) throws Exception
    {
        JSONArray res = new JSONArray();
        String req = ex.param("articles");
        JSONArray wanted = req == null ? new JSONArray() : new JSONObject(req).optJSONArray("articles");
        for (int i = 0; wanted != null && i < wanted.length(); i++)
        {
            JSONObject w = wanted.getJSONObject(i);
            StubData.Article a = data.article(w.optString("article"), w.optInt("document", -1));
            if (a != null)
            {
                res.put(IssueFiles.articleItem(data, a));
            }
        }
        ex.json(res);
    }

    private static List<String> terms(String phrase)
    {
        List<String> t = new ArrayList<>();
        for (String s : phrase.toLowerCase(Locale.GERMAN).split("[\\s,;]+"))
        {
            if (!s.isEmpty())
            {
                t.add(s);
            }
        }
        return t;
    }

    /** Articles holding every term of the phrase, newest issue first. */
    private List<StubData.Article> match(String phrase)
    {
        List<String> terms = terms(phrase == null ? "" : phrase);
        List<StubData.Article> res = new ArrayList<>();
        if (terms.isEmpty())
        {
            return res;
        }
        for (StubData.Article a : data.articles)
        {
            String text = a.searchable();
            boolean all = true;
            for (String t : terms)
            {
                all &= text.contains(t);
            }
            if (all && data.doc(a.docId) != null)
            {
                res.add(a);
            }
        }
        res.sort(Comparator.comparingInt((StubData.Article a) -> data.doc(a.docId).daysAgo).thenComparingInt(a -> a.page));
        return res;
    }

    /** SearchManager: phrase, limit -> [{document_id, article_id, page}]. */
    private void search(Exchange ex) throws Exception
    {
        int limit = ex.intParam("limit", 100);
        JSONArray res = new JSONArray();
        for (StubData.Article a : match(ex.param("phrase", "")))
        {
            if (res.length() >= limit)
            {
                break;
            }
            JSONObject o = new JSONObject();
            o.put("document_id", a.docId);
            o.put("article_id", a.id);
            o.put("page", a.page);
            res.put(o);
        }
        ex.json(res);
    }

    private static JSONObject statusObject(boolean ok, String error) throws Exception
    {
        JSONObject o = new JSONObject();
        o.put("status", ok ? "OK" : "ERROR");
        if (!ok)
        {
            o.put("errorMessage", error);
        }
        return o;
    }

    private LocalDateTime articleTime(StubData.Article a)
    {
        return data.doc(a.docId).releaseDate().atTime(4, 0);
    }

    private List<StubData.Article> themeArticles(Theme t)
    {
        List<StubData.Article> res = new ArrayList<>();
        for (StubData.Article a : match(t.phrase))
        {
            if (!t.removed.contains(a.id))
            {
                res.add(a);
            }
        }
        return res;
    }

    private JSONObject themeJson(Theme t) throws Exception
    {
        LocalDateTime modified = t.created;
        for (StubData.Article a : themeArticles(t))
        {
            LocalDateTime at = articleTime(a);
            if (at.isAfter(modified))
            {
                modified = at;
            }
        }
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        o.put("name", t.name);
        o.put("keywords", t.phrase);
        o.put("last_modified", modified.format(StubData.DATE_TIME));
        // absent rather than null: Theme parses any present value as a date
        if (t.lastDeleted != null)
        {
            o.put("last_deleted", t.lastDeleted.format(StubData.DATE_TIME));
        }
        return o;
    }

    /** ThemenMonitorManager: action = list / add / del / delitem / get. */
    private void topicMonitor(Exchange ex) throws Exception
    {
        String action = ex.param("action", "");
        String appId = ex.idParam("appid");
        Theme folder = themes.get(ex.intParam("folderId", -1));
        // a folder answers only the app id that made it
        folder = folder != null && folder.appId.equals(appId) ? folder : null;
        switch (action)
        {
            case "list":
            {
                if (appId == null)
                {
                    ex.json(statusObject(false, "appid missing"));
                    return;
                }
                JSONArray arr = new JSONArray();
                for (Theme t : themes.values())
                {
                    if (appId.equals(t.appId))
                    {
                        arr.put(themeJson(t));
                    }
                }
                ex.json(arr);
                return;
            }
            case "add":
            {
                String name = ex.param("name", "").trim();
                String phrase = ex.param("phrase", "").trim();
                if (appId == null || name.isEmpty() || phrase.isEmpty())
                {
                    ex.json(statusObject(false, "appid, name and phrase are required"));
                    return;
                }
                for (Theme t : themes.values())
                {
                    if (appId.equals(t.appId) && t.name.equalsIgnoreCase(name))
                    {
                        ex.json(statusObject(false, "Theme '" + name + "' already exists"));
                        return;
                    }
                }
                Theme t = new Theme();
                t.id = ++themeCounter;
                t.appId = appId;
                t.name = name;
                t.phrase = phrase;
                t.created = LocalDateTime.now().withNano(0);
                themes.put(t.id, t);
                ex.json(statusObject(true, null).put("id", t.id));
                return;
            }
            case "del":
            {
                boolean ok = folder != null && themes.remove(folder.id) != null;
                ex.json(statusObject(ok, "unknown folder"));
                return;
            }
            case "delitem":
            {
                if (folder == null)
                {
                    ex.json(statusObject(false, "unknown folder"));
                    return;
                }
                for (String id : ex.param("docId", "").split(","))
                {
                    if (!id.trim().isEmpty())
                    {
                        folder.removed.add(id.trim());
                    }
                }
                folder.lastDeleted = LocalDateTime.now().withNano(0);
                ex.json(statusObject(true, null));
                return;
            }
            case "get":
            {
                if (folder == null)
                {
                    ex.json(statusObject(false, "unknown folder"));
                    return;
                }
                LocalDateTime since = null;
                String ts = ex.param("timestamp", null);
                if (ts != null)
                {
                    try
                    {
                        since = LocalDateTime.parse(ts, StubData.DATE_TIME);
                    }
                    catch (Exception e)
                    {
                        since = null;
                    }
                }
                boolean onlyIds = "true".equals(ex.param("onlyid"));
                JSONArray arr = new JSONArray();
                for (StubData.Article a : themeArticles(folder))
                {
                    if (onlyIds)
                    {
                        arr.put(a.id);
                    }
                    else if (since == null || articleTime(a).isAfter(since))
                    {
                        // a hit carries its id on this service and its date besides the media item
                        arr.put(IssueFiles.articleItem(data, a).put("docId", a.id).put("date", articleTime(a).format(StubData.DATE_TIME)));
                    }
                }
                ex.json(arr);
                return;
            }
            default:
                ex.json(statusObject(false, "unknown action"));
        }
    }

    /** MerkzettelManager: action = list (v=2, grouped by issue) / add / del, per app id. */
    private void bookmarks(Exchange ex) throws Exception
    {
        String action = ex.param("action", "");
        String appId = ex.idParam("appid");
        if (appId == null)
        {
            ex.json(new JSONObject().put("status", "error").put("error", "appid missing"));
            return;
        }
        List<Bookmark> list = bookmarks.computeIfAbsent(appId, k -> new ArrayList<>());
        switch (action)
        {
            case "list":
            {
                String base = ex.base(server.baseUrl());
                Map<Integer, JSONObject> byDoc = new LinkedHashMap<>();
                for (Bookmark b : list)
                {
                    StubData.Doc d = data.doc(b.document);
                    if (d == null)
                    {
                        continue;
                    }
                    JSONObject issue = byDoc.get(d.id);
                    if (issue == null)
                    {
                        issue = data.docJson(d);
                        issue.put("mz", new JSONArray());
                        byDoc.put(d.id, issue);
                    }
                    JSONObject item = new JSONObject();
                    item.put("id", b.id);
                    item.put("page", b.page);
                    // a page bookmark (sent with article "-1") is listed with an empty articleStr,
                    // which is how the app matches page bookmarks and finds their thumbs
                    item.put("articleStr", "-1".equals(b.article) ? "" : b.article);
                    item.put("thumb", base + "/lz/bookmarks/thumb/" + d.id + "/" + b.page + ".png");
                    issue.getJSONArray("mz").put(item);
                }
                JSONArray arr = new JSONArray();
                for (JSONObject issue : byDoc.values())
                {
                    arr.put(issue);
                }
                ex.json(arr);
                return;
            }
            case "add":
            {
                JSONArray in;
                try
                {
                    in = new JSONObject(ex.param("bookmarks", "{}")).getJSONArray("bookmarks");
                }
                catch (Exception e)
                {
                    ex.json(new JSONObject().put("status", "error").put("error", "bookmarks missing"));
                    return;
                }
                JSONArray ids = new JSONArray();
                for (int i = 0; i < in.length(); i++)
                {
                    JSONObject o = in.getJSONObject(i);
                    Bookmark found = null;
                    for (Bookmark b : list)
                    {
                        if (b.document == o.optInt("document") && b.page == o.optInt("page") && b.article.equals(o.optString("article")))
                        {
                            found = b;
                        }
                    }
                    if (found == null)
                    {
                        found = new Bookmark();
                        found.id = ++bookmarkCounter;
                        found.document = o.optInt("document");
                        found.page = o.optInt("page");
                        found.article = o.optString("article");
                        list.add(found);
                    }
                    ids.put(found.id);
                }
                ex.json(new JSONObject().put("status", "ok").put("ids", ids));
                return;
            }
            case "del":
            {
                Set<Integer> ids = new LinkedHashSet<>();
                for (String s : ex.param("ids", "").split(","))
                {
                    try
                    {
                        ids.add(Integer.parseInt(s.trim()));
                    }
                    catch (NumberFormatException ignored)
                    {
                    }
                }
                list.removeIf(b -> ids.contains(b.id));
                ex.json(new JSONObject().put("status", "ok"));
                return;
            }
            default:
                ex.json(new JSONObject().put("status", "error").put("error", "unknown action"));
        }
    }
}
