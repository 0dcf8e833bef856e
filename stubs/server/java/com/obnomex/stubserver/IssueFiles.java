/*
 * Stand-in for the publisher's platform server (STANDINS.md): builds the files the stub server
 * hands out - an issue's PDF (plain PDF 1.4, one blank page per issue page, xref offsets counted
 * while writing), the issue ZIP (<documentId>.pdf plus media.json and the files of
 * data/issues/<documentId>: word index, interactive objects, more media items; for an issue with
 * HTML5 media the package html5-1.zip holding its index.html), for a page-by-page issue
 * PagesMap.json with page thumbnails and one ZIP per page, the article media items (media.json,
 * the Articles service, the topic monitor), and ZIPs of data folders (icons, article-view template).
 */
package com.obnomex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class IssueFiles
{
    static final int PAGE_W = 595;
    static final int PAGE_H = 842;
    static final int BOX_TOP = 130;
    static final int BOX_H = 210;

    private IssueFiles()
    {
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The plain files of a data folder, zipped flat. */
    static byte[] zipDir(File dir) throws IOException
    {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        File[] files = dir.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File f : files)
            {
                if (f.isFile())
                {
                    entries.put(f.getName(), Files.readAllBytes(f.toPath()));
                }
            }
        }
        return zip(entries);
    }

    /** The issue ZIP: the PDF named as the reader looks for it and, for issues with media, media.json. */
    static byte[] issueZip(StubData data, StubData.Doc d, boolean preview) throws IOException
    {
        List<StubData.Article> articles = data.articlesOf(d);
        int pages = preview ? Math.min(d.pages, Math.max(1, d.group.properties.optInt("pagesreview", 1))) : d.pages;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try
        {
            if (d.pageByPage && !preview)
            {
                // the pages come one by one (pageZip); here the map of pages and their thumbnails
                JSONObject map = new JSONObject();
                for (int p = 1; p <= pages; p++)
                {
                    map.put(Integer.toString(p), new JSONObject().put("PageNumber", p).put("RealPageNumber", p)
                            .put("DoublePage", false).put("Box", "{0, 0, " + PAGE_W + ", " + PAGE_H + "}"));
                    entries.put("Page_" + p + ".png", Files.readAllBytes(data.file("covers", d.group.cover).toPath()));
                }
                entries.put("PagesMap.json", map.toString().getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                entries.put(d.id + ".pdf", pdf(pages));
            }
            File extra = new File(data.dir, "issues/" + d.id);
            JSONObject media = d.media ? mediaJson(data, d, articles, pages) : null;
            File extraMedia = new File(extra, "media.json");
            if (media != null && extraMedia.isFile())
            {
                // the data folder's items (links, page jumps) join the article boxes of their page
                JSONObject more = new JSONObject(new String(Files.readAllBytes(extraMedia.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = more.keys(); keys.hasNext(); )
                {
                    String page = keys.next();
                    JSONArray items = media.optJSONArray(page);
                    for (int i = 0; items != null && i < more.getJSONArray(page).length(); i++)
                    {
                        items.put(more.getJSONArray(page).get(i));
                    }
                }
            }
            if (media != null)
            {
                entries.put("media.json", media.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (d.html5)
            {
                Map<String, byte[]> html = new LinkedHashMap<>();
                html.put("index.html", ("<html><body><h1>" + d.name + "</h1><p>HTML5, Seite 1</p></body></html>").getBytes(StandardCharsets.UTF_8));
                entries.put("html5-1.zip", zip(html));
            }
            addFiles(entries, extra, "");
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        return zip(entries);
    }

    /** A page of a page-by-page issue: its one-page PDF named as PPDPagesMap looks for it. */
    static byte[] pageZip(StubData.Doc d, int page) throws IOException
    {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(d.id + "." + page + ".pdf", pdf(1));
        return zip(entries);
    }

    /** The files below dir except media.json (merged above), under their relative paths. */
    private static void addFiles(Map<String, byte[]> entries, File dir, String prefix) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            return;
        }
        Arrays.sort(files);
        for (File f : files)
        {
            if (f.isDirectory())
            {
                addFiles(entries, f, prefix + f.getName() + "/");
            }
            else if (!(prefix + f.getName()).equals("media.json"))
            {
                entries.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** media.json: per page (1-based key) the article boxes of that page as article_json items, their rubrik as the category the reader's thumbnails name (and the html5 item). */
    static JSONObject mediaJson(StubData data, StubData.Doc d, List<StubData.Article> articles, int pages) throws JSONException
    {
        JSONObject media = new JSONObject();
        for (int page = 1; page <= pages; page++)
        {
            JSONArray items = new JSONArray();
            for (StubData.Article a : articles)
            {
                if (a.page == page)
                {
                    items.put(articleItem(data, a).put("category", a.text("rubrik")));
                }
            }
            if (d.html5 && page == 1)
            {
                JSONObject item = new JSONObject();
                item.put("media_type", "html5");
                item.put("x", 40);
                item.put("y", 40);
                item.put("width", PAGE_W - 80);
                item.put("height", BOX_TOP - 60);
                item.put("page", page);
                item.put("media_source", "html5-1.zip");
                items.put(item);
            }
            media.put(Integer.toString(page), items);
        }
        return media;
    }

    /**
     * An article as an article_json media item: its box on its page (below the ones listed before
     * it there), its lines, and its text as HTML in "content"; media.json, the Articles service and
     * the topic monitor hand it out alike.
     */
    static JSONObject articleItem(StubData data, StubData.Article a) throws JSONException
    {
        int slot = 0;
        for (StubData.Article o : data.articles.subList(0, data.articles.indexOf(a)))
        {
            slot += o.docId == a.docId && o.page == a.page ? 1 : 0;
        }
        JSONObject item = new JSONObject();
        item.put("media_type", "article_json");
        item.put("x", media(40));
        item.put("y", media(BOX_TOP + slot * BOX_H));
        item.put("width", media(PAGE_W - 80));
        item.put("height", media(BOX_H - 20));
        item.put("page", a.page);
        item.put("articleId", a.id);
        item.put("documentId", a.docId);
        item.put("hauptzeile", a.text("title"));
        item.put("dachzeile", a.text("dachzeile"));
        item.put("teaser", a.text("teaser"));
        item.put("autorzeile", a.text("author"));
        item.put("rubrik", a.text("rubrik"));
        item.put("content", new JSONObject().put("body", StubData.bodyHtml(a)));
        return item;
    }

    /** Media boxes are given in the reader's media space, 768 units across the page's width. */
    private static int media(int points)
    {
        return Math.round(points * 768f / PAGE_W);
    }

    /** A PDF of blank A4 pages: the reader reads their count and sizes (search reads the word index). */
    static byte[] pdf(int pages)
    {
        List<String> objects = new ArrayList<>();
        // 1 catalog, 2 page tree, then one object per page
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++)
        {
            kids.append(3 + p).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        for (int p = 0; p < pages; p++)
        {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "] >>");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++)
        {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder();
        sb.append("xref\n0 ").append(objects.size() + 1).append('\n');
        sb.append("0000000000 65535 f \n");
        for (int off : offsets)
        {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n");
        sb.append("startxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s)
    {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
