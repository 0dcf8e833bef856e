/*
 * Stand-in for the publisher's platform server (STANDINS.md): the content endpoints - the app
 * config (companies_v2.json), places, bundles, legal and help pages, the icon and article-view
 * template ZIPs, covers and issue files.
 */
package com.obnomex.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentRoutes
{
    private static final Pattern PUBLISHED = Pattern.compile("^/pdf/published/company/(\\d+)/pdfplace/(\\d+)/(pages|files)/(\\d+)/([^/]+)$");

    private final StubServer server;
    private final StubData data;

    ContentRoutes(StubServer server, StubData data)
    {
        this.server = server;
        this.data = data;
    }

    boolean handle(Exchange ex) throws Exception
    {
        String p = ex.path;
        String base = ex.base(server.baseUrl());
        if (p.equals("/pdf/companies_v2.json"))
        {
            companies(ex, base);
        }
        else if (p.startsWith("/pdf/places/") && p.endsWith(".zip"))
        {
            // one list for every country; the app unzips the first entry (P4PHttp.ZippedTxtFileProcessor)
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("places.json", data.placesJson().toString().getBytes(StandardCharsets.UTF_8));
            ex.send(200, "application/zip", IssueFiles.zip(entries));
        }
        else if (p.equals("/pdf/bundles.json"))
        {
            ex.json(data.bundlesJson());
        }
        else if (p.equals("/pdf/richmedia-icons.zip"))
        {
            ex.send(200, "application/zip", IssueFiles.zipDir(new File(data.dir, "icons")));
        }
        else if (p.equals("/pdf/av-template.zip"))
        {
            ex.send(200, "application/zip", IssueFiles.zipDir(new File(data.dir, "avtemplate")));
        }
        else if (p.startsWith("/pages/"))
        {
            File f = data.file("pages", p.substring("/pages/".length()));
            if (f == null)
            {
                ex.notFound();
            }
            else
            {
                String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                ex.html(200, StubData.fill(html, base));
            }
        }
        else if (p.startsWith("/pdf/published/"))
        {
            published(ex);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The config list holds one entry per name the app may look itself up by: the application id it
     * sends as a parameter (ClientConfig.getUserAgent()) and its User-Agent header. MainJSON.findByAppId
     * takes the entry whose appId equals ClientConfig.getUserAgent().
     */
    private void companies(Exchange ex, String base) throws Exception
    {
        Set<String> ids = new LinkedHashSet<>();
        for (String name : new String[]{"application_id", "applicationId"})
        {
            String v = ex.idParam(name);
            if (v != null)
            {
                ids.add(v);
            }
        }
        String ua = ex.header("User-Agent");
        if (ua != null && !ua.isEmpty())
        {
            ids.add(ua);
        }
        JSONArray arr = new JSONArray();
        for (String id : ids)
        {
            arr.put(data.appEntry(base, id, server.helloMessagesActive()));
        }
        ex.json(arr);
    }

    private void published(Exchange ex) throws Exception
    {
        Matcher m = PUBLISHED.matcher(ex.path);
        if (!m.matches() || Integer.parseInt(m.group(1)) != companyId())
        {
            ex.notFound();
            return;
        }
        int groupId = Integer.parseInt(m.group(2));
        StubData.Doc d = data.doc(Integer.parseInt(m.group(4)));
        String name = Exchange.decode(m.group(5));
        if (d == null || d.group.id != groupId)
        {
            ex.notFound();
            return;
        }
        if (m.group(3).equals("pages"))
        {
            // pdf-<doc>-page-<n>-cover(-big|-small).jpg: the group's cover picture (a PNG; the app decodes
            // by content)
            Matcher page = Pattern.compile("^pdf-" + d.id + "-page-(\\d+)-cover(-[a-z]+)?\\.(jpg|png)$").matcher(name);
            File cover = data.file("covers", d.group.cover);
            if (!page.matches() || Integer.parseInt(page.group(1)) >= d.pages || cover == null)
            {
                ex.notFound();
                return;
            }
            ex.send(200, "image/png", Files.readAllBytes(cover.toPath()));
            return;
        }
        if (d.filetype.equals("html") && name.equals(d.issueZipName()))
        {
            ex.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + StubData.escapeHtml(d.name)
                    + "</title></head><body><h1>" + StubData.escapeHtml(d.name) + "</h1><p>" + StubData.escapeHtml(d.group.fullName) + ", "
                    + d.releaseDate().format(StubData.DOT_DATE) + "</p></body></html>");
        }
        else if (d.pageByPage && name.matches(d.id + "\\.\\d+\\.zip")
                && Integer.parseInt(name.split("\\.")[1]) <= d.pages)
        {
            // a page-by-page issue's page <n>: <id>.<n>.zip
            ex.send(200, "application/zip", IssueFiles.pageZip(d, Integer.parseInt(name.split("\\.")[1])));
        }
        else if (name.endsWith(".zip") && name.startsWith(Integer.toString(d.id)))
        {
            // <id>.zip, the part names <id>.<n>.zip and <id>.zip.preview.zip all give the issue ZIP;
            // the preview holds the group's preview pages (pagesreview)
            ex.send(200, "application/zip", data.issueZip(d, name.contains("preview")));
        }
        else
        {
            ex.notFound();
        }
    }

    private int companyId() throws Exception
    {
        return new JSONObject(data.appTemplate).getInt("companyId");
    }
}
