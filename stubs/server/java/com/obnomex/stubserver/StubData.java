/*
 * Stand-in for the publisher's platform server (STANDINS.md): the content the stub server serves,
 * read from its data folder (stubs/server/data) and turned into the JSON the app parses. Release
 * dates are counted back from today, so the newest issues are always current.
 */
package com.obnomex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StubData
{
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
    static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("dd/MM/yy", Locale.ROOT);
    static final DateTimeFormatter DOT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);

    final File dir;
    final String appTemplate;
    final List<Group> groups = new ArrayList<>();
    final Map<Integer, Doc> docs = new LinkedHashMap<>();
    final List<Article> articles = new ArrayList<>();
    final String bundlesTemplate;
    final JSONArray channels;
    final JSONArray inappMessages;
    private final Map<String, byte[]> zipCache = new ConcurrentHashMap<>();

    static final class Group
    {
        int id;
        String name;
        String shortName;
        String fullName;
        int order;
        String cover;
        JSONObject properties;
        JSONArray products;
        final List<Doc> docs = new ArrayList<>();
    }

    static final class Doc
    {
        int id;
        Group group;
        int daysAgo;
        int pages;
        String name;
        String issue;
        boolean media;
        /** page 1 carries an HTML5 media item (its package a ZIP inside the issue ZIP) */
        boolean html5;
        boolean split;
        boolean pageByPage;
        JSONArray products;
        /** "pdf", or "html" for an HTML issue: its file is the index page */
        String filetype;

        LocalDate releaseDate()
        {
            return LocalDate.now().minusDays(daysAgo);
        }

        long releaseSeconds()
        {
            return releaseDate().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        }

        String issueZipName()
        {
            // a split issue is named by its first part
            return filetype.equals("html") ? "index.html" : id + (split ? ".1.zip" : ".zip");
        }
    }

    static final class Article
    {
        String id;
        int docId;
        int page;
        JSONObject raw;

        String text(String key)
        {
            return raw.optString(key, "");
        }

        /** Text searched by the full-text search and the topic monitor. */
        String searchable()
        {
            return (text("title") + " " + text("dachzeile") + " " + text("teaser") + " " + text("rubrik") + " " + text("text"))
                    .toLowerCase(Locale.GERMAN);
        }
    }

    StubData(File dir) throws IOException, JSONException
    {
        this.dir = dir;
        this.appTemplate = read("app.json");
        new JSONObject(appTemplate); // fails early on a broken template
        JSONArray places = new JSONArray(read("places.json"));
        for (int i = 0; i < places.length(); i++)
        {
            JSONObject g = places.getJSONObject(i);
            Group group = new Group();
            group.id = g.getInt("groupId");
            group.name = g.getString("groupName");
            group.shortName = g.optString("shortname", null);
            group.fullName = g.optString("fullname", group.name);
            group.order = g.optInt("order", i + 1);
            group.cover = g.optString("cover", "default.png");
            group.properties = g.optJSONObject("groupProperties") != null ? g.getJSONObject("groupProperties") : new JSONObject();
            group.products = g.optJSONArray("products") != null ? g.getJSONArray("products") : new JSONArray();
            JSONArray ds = g.optJSONArray("documents");
            for (int j = 0; ds != null && j < ds.length(); j++)
            {
                JSONObject d = ds.getJSONObject(j);
                Doc doc = new Doc();
                doc.id = d.getInt("id");
                doc.group = group;
                doc.daysAgo = d.optInt("daysAgo", 0);
                doc.pages = Math.max(1, d.optInt("pages", 1));
                doc.name = d.optString("name", group.name);
                doc.issue = d.optString("issue", "");
                doc.media = d.optBoolean("media", false);
                doc.html5 = d.optBoolean("html5", false);
                doc.filetype = d.optString("filetype", "pdf");
                doc.split = d.optBoolean("split", false);
                doc.pageByPage = d.optBoolean("pageByPage", false);
                doc.products = d.optJSONArray("products") != null ? d.getJSONArray("products") : new JSONArray();
                group.docs.add(doc);
                docs.put(doc.id, doc);
            }
            groups.add(group);
        }
        JSONArray arts = new JSONArray(read("articles.json"));
        for (int i = 0; i < arts.length(); i++)
        {
            JSONObject a = arts.getJSONObject(i);
            Article article = new Article();
            article.id = a.getString("articleId");
            article.docId = a.getInt("documentId");
            article.page = a.optInt("page", 1);
            article.raw = a;
            articles.add(article);
        }
        this.bundlesTemplate = read("bundles.json");
        this.channels = new JSONArray(read("channels.json"));
        this.inappMessages = new JSONArray(read("inapp.json"));
    }

    String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** A file of the data folder, or null when the name leaves the folder or does not exist. */
    File file(String sub, String name)
    {
        if (name == null || name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\"))
        {
            return null;
        }
        File f = new File(new File(dir, sub), name);
        return f.isFile() ? f : null;
    }

    static String today()
    {
        return LocalDate.now().format(DATE);
    }

    static String now()
    {
        return LocalDateTime.now().format(DATE_TIME);
    }

    /** Fills the template placeholders: {base} (this server as the app reached it) and {today}. */
    static String fill(String template, String base)
    {
        return template.replace("{base}", base).replace("{today}", today());
    }

    /** The app config entry (companies_v2.json) for the given app id. */
    JSONObject appEntry(String base, String appId, boolean helloActive) throws JSONException
    {
        JSONObject o = new JSONObject(fill(appTemplate, base));
        o.put("appId", appId);
        if (helloActive)
        {
            o.put("messageActive", 1);
        }
        return o;
    }

    Doc doc(int id)
    {
        return docs.get(id);
    }

    Group group(int id)
    {
        for (Group g : groups)
        {
            if (g.id == id)
            {
                return g;
            }
        }
        return null;
    }

    List<Article> articlesOf(Doc d)
    {
        List<Article> res = new ArrayList<>();
        for (Article a : articles)
        {
            if (a.docId == d.id)
            {
                res.add(a);
            }
        }
        return res;
    }

    Article article(String id, int docId)
    {
        for (Article a : articles)
        {
            if (a.id.equals(id) && (docId < 0 || a.docId == docId))
            {
                return a;
            }
        }
        return null;
    }

    /** A product of the places data (group or document product) by id, or null. */
    JSONObject product(String productId)
    {
        if (productId == null)
        {
            return null;
        }
        for (Group g : groups)
        {
            for (int i = 0; i < g.products.length(); i++)
            {
                JSONObject p = g.products.optJSONObject(i);
                if (p != null && productId.equalsIgnoreCase(p.optString("productId")))
                {
                    return p;
                }
            }
            for (Doc d : g.docs)
            {
                for (int i = 0; i < d.products.length(); i++)
                {
                    JSONObject p = d.products.optJSONObject(i);
                    if (p != null && productId.equalsIgnoreCase(p.optString("productId")))
                    {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** The issue ZIP of a document as it is today (the pages show the release date). */
    byte[] issueZip(Doc d, boolean preview) throws IOException
    {
        String key = d.id + "/" + today() + "/" + preview;
        byte[] zip = zipCache.get(key);
        if (zip == null)
        {
            zip = IssueFiles.issueZip(this, d, preview);
            zipCache.put(key, zip);
        }
        return zip;
    }

    /** A document as the places list (and the bookmarks list) carry it; PdfDocument.fromJson reads it. */
    JSONObject docJson(Doc d) throws JSONException, IOException
    {
        LocalDate release = d.releaseDate();
        String updated = release.atTime(4, 0).format(DATE_TIME);
        JSONObject o = new JSONObject();
        o.put("id", d.id);
        o.put("groupId", d.group.id);
        o.put("name", d.name);
        o.put("issue", d.issue);
        o.put("filetype", d.filetype);
        o.put("compression", "zip");
        o.put("hasMedia", d.media);
        o.put("media_size", 0);
        o.put("pdf_size", issueZip(d, false).length);
        o.put("release_date_full", release.format(SHORT_DATE));
        o.put("release_date_full_ts", d.releaseSeconds());
        o.put("end_date_full_ts", release.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        o.put("pdf_update", updated);
        o.put("media_json_update", updated);
        o.put("media_update", updated);
        o.put("issue_zip", d.issueZipName());
        o.put("pages", d.pages);
        o.put("pageByPage", d.pageByPage ? 1 : 0);
        o.put("akamai", 1);
        o.put("hidden", 0);
        o.put("is_local_issue", 0);
        o.put("tags", "");
        JSONArray products = new JSONArray();
        for (int i = 0; i < d.products.length(); i++)
        {
            JSONObject p = d.products.getJSONObject(i);
            JSONObject q = new JSONObject();
            q.put("productId", p.getString("productId"));
            q.put("available", p.optInt("available", 1));
            q.put("sapId", p.optString("sapId", ""));
            products.put(q);
        }
        o.put("products", products);
        o.put("properties", new JSONObject());
        return o;
    }

    /** The places list (pubPdfPlacesJSON): groups with properties, products and documents. */
    JSONArray placesJson() throws JSONException, IOException
    {
        JSONArray arr = new JSONArray();
        for (Group g : groups)
        {
            JSONObject o = new JSONObject();
            o.put("groupId", g.id);
            o.put("groupName", g.name);
            o.put("shortname", g.shortName);
            o.put("fullname", g.fullName);
            o.put("order", g.order);
            o.put("hidden", 0);
            o.put("eol", 0);
            o.put("groupPicUpdate", "2024-01-01 00:00:00");
            o.put("languages", new JSONObject());
            o.put("groupProperties", new JSONObject(g.properties.toString()));
            JSONArray products = new JSONArray();
            for (int i = 0; i < g.products.length(); i++)
            {
                JSONObject p = g.products.getJSONObject(i);
                JSONObject q = new JSONObject();
                q.put("productId", p.getString("productId"));
                q.put("subscriptionPeriod", p.getInt("subscriptionPeriod"));
                q.put("available", p.optInt("available", 1));
                q.put("sapId", p.optString("sapId", ""));
                products.put(q);
            }
            o.put("products", products);
            JSONArray documents = new JSONArray();
            List<Doc> sorted = new ArrayList<>(g.docs);
            Collections.sort(sorted, (a, b) -> Integer.compare(a.daysAgo, b.daysAgo));
            for (Doc d : sorted)
            {
                documents.put(docJson(d));
            }
            o.put("documents", documents);
            arr.put(o);
        }
        return arr;
    }

    /** The bundles (bundlesJSONUrl); each bundle is dated with the latest issue of its first place. */
    JSONArray bundlesJson() throws JSONException
    {
        JSONArray arr = new JSONArray(bundlesTemplate);
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject b = arr.getJSONObject(i);
            JSONArray el = b.optJSONArray("elements");
            int newest = Integer.MAX_VALUE;
            for (int j = 0; el != null && j < el.length(); j++)
            {
                Group g = group(el.getJSONObject(j).optInt("pdfPlaceId", -1));
                for (Doc d : g == null ? Collections.<Doc>emptyList() : g.docs)
                {
                    newest = Math.min(newest, d.daysAgo);
                }
            }
            LocalDate date = LocalDate.now().minusDays(newest == Integer.MAX_VALUE ? 0 : newest);
            b.put("release_date", date.format(DATE));
            b.put("release_date_full", date.format(SHORT_DATE));
        }
        return arr;
    }

    static String bodyHtml(Article a)
    {
        StringBuilder sb = new StringBuilder();
        for (String para : a.text("text").split("\n"))
        {
            if (!para.trim().isEmpty())
            {
                sb.append("<p>").append(escapeHtml(para.trim())).append("</p>");
            }
        }
        return sb.toString();
    }

    static String escapeHtml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Copy of a JSON object (org.json has no clone). */
    static JSONObject copy(JSONObject o) throws JSONException
    {
        JSONObject c = new JSONObject();
        Iterator<String> it = o.keys();
        while (it.hasNext())
        {
            String k = it.next();
            c.put(k, o.get(k));
        }
        return c;
    }
}
