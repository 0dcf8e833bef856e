/*
 * Stand-in for the publisher's platform server (STANDINS.md): builds the files the stub server
 * hands out - an issue's PDF (plain PDF 1.4, one page per issue page, the page's article titles
 * set in Helvetica, xref offsets counted while writing), the issue ZIP (<documentId>.pdf plus
 * media.json and the files of data/issues/<documentId>: word index, interactive objects, more
 * media items; for an issue with HTML5 media the package html5-1.zip
 * holding its index.html), for a page-by-page issue PagesMap.json with page thumbnails and one ZIP per page,
 * and ZIPs of data folders (icons, article-view template).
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
                entries.put(d.id + ".pdf", pdf(d, articles, 1, pages, pages));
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
    static byte[] pageZip(StubData data, StubData.Doc d, int page) throws IOException
    {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(d.id + "." + page + ".pdf", pdf(d, data.articlesOf(d), page, page, d.pages));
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

    /** media.json: per page (1-based key) the article boxes of that page as article_json items (and the html5 item). */
    static JSONObject mediaJson(StubData data, StubData.Doc d, List<StubData.Article> articles, int pages) throws JSONException
    {
        JSONObject media = new JSONObject();
        for (int page = 1; page <= pages; page++)
        {
            JSONArray items = new JSONArray();
            int slot = 0;
            for (StubData.Article a : articles)
            {
                if (a.page != page)
                {
                    continue;
                }
                JSONObject full = data.articleJson(a);
                JSONObject item = new JSONObject();
                item.put("media_type", "article_json");
                item.put("x", media(40));
                item.put("y", media(BOX_TOP + slot * BOX_H));
                item.put("width", media(PAGE_W - 80));
                item.put("height", media(BOX_H - 20));
                item.put("page", page);
                item.put("articleId", a.id);
                item.put("documentId", d.id);
                for (String key : new String[]{"hauptzeile", "dachzeile", "teaser", "vorspann", "autorzeile", "rubrik", "resort"})
                {
                    item.put(key, full.getString(key));
                }
                item.put("kurztitel", a.text("title"));
                item.put("text", full.getString("body"));
                JSONObject content = new JSONObject();
                content.put("hauptzeile", a.text("title"));
                content.put("dachzeile", a.text("dachzeile"));
                content.put("vorspann", a.text("teaser"));
                content.put("autorzeile", a.text("author"));
                content.put("rubrik", a.text("rubrik"));
                content.put("text", full.getString("body"));
                content.put("body", full.getString("body"));
                content.put("image", "");
                item.put("content", content);
                items.put(item);
                slot++;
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

    /** Media boxes are given in the reader's media space, 768 units across the page's width. */
    private static int media(int points)
    {
        return Math.round(points * 768f / PAGE_W);
    }

    /** A PDF with one A4 page per issue page from..to: a title bar, then the titles and teasers of the page's articles. */
    static byte[] pdf(StubData.Doc d, List<StubData.Article> articles, int from, int to, int pages)
    {
        List<String> objects = new ArrayList<>();
        // 1 catalog, 2 page tree, 3 regular font, 4 bold font, then page + content per page
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p <= to - from; p++)
        {
            kids.append(5 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + (to - from + 1) + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int p = from; p <= to; p++)
        {
            String content = pageContent(d, articles, p, pages);
            int contentObj = 6 + 2 * (p - from);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "] "
                    + "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + contentObj + " 0 R >>");
            objects.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream");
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

    private static String pageContent(StubData.Doc d, List<StubData.Article> articles, int page, int pages)
    {
        StringBuilder c = new StringBuilder();
        // title bar in the group's colour
        c.append(colour(d.group.shortName)).append(" rg 0 ").append(PAGE_H - 70).append(' ').append(PAGE_W).append(" 70 re f\n");
        c.append("1 1 1 rg\n");
        text(c, "F2", 24, 40, PAGE_H - 45, d.name);
        text(c, "F1", 11, 40, PAGE_H - 62, d.releaseDate().format(StubData.DOT_DATE)
                + (d.issue.isEmpty() ? "" : " - " + d.issue) + " - Seite " + page + " von " + pages);
        c.append("0 0 0 rg\n");
        int slot = 0;
        for (StubData.Article a : articles)
        {
            if (a.page != page)
            {
                continue;
            }
            int top = PAGE_H - BOX_TOP - slot * BOX_H;
            c.append("0.85 0.85 0.85 RG 1 w 40 ").append(top - BOX_H + 20).append(' ').append(PAGE_W - 80).append(' ').append(BOX_H - 20).append(" re S\n");
            text(c, "F1", 10, 50, top - 18, a.text("rubrik").toUpperCase() + " - " + a.text("dachzeile"));
            text(c, "F2", 16, 50, top - 40, a.text("title"));
            int y = top - 62;
            for (String line : wrap(a.text("teaser") + " " + a.text("text").replace('\n', ' '), 85))
            {
                if (y < top - BOX_H + 30)
                {
                    break;
                }
                text(c, "F1", 11, 50, y, line);
                y -= 15;
            }
            slot++;
        }
        if (slot == 0)
        {
            text(c, "F1", 14, 40, PAGE_H - 120, d.group.fullName);
        }
        return c.toString();
    }

    private static String colour(String shortName)
    {
        if ("MGZ".equals(shortName))
        {
            return "0.18 0.55 0.34";
        }
        if ("PRP".equals(shortName))
        {
            return "0.88 0.48 0.09";
        }
        return "0.12 0.31 0.55";
    }

    private static void text(StringBuilder c, String font, int size, int x, int y, String s)
    {
        c.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
                .append(" Td (").append(pdfString(s)).append(") Tj ET\n");
    }

    /** A PDF string literal body in WinAnsi (Latin-1 covers the German letters). */
    private static String pdfString(String s)
    {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray())
        {
            if (ch == '(' || ch == ')' || ch == '\\')
            {
                b.append('\\').append(ch);
            }
            else if (ch < 32 || ch > 255)
            {
                b.append(ch == '\u2013' || ch == '\u2014' ? '-' : '?');
            }
            else
            {
                b.append(ch);
            }
        }
        return b.toString();
    }

    private static List<String> wrap(String text, int width)
    {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+"))
        {
            if (line.length() > 0 && line.length() + 1 + word.length() > width)
            {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0)
            {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0)
        {
            lines.add(line.toString());
        }
        return lines;
    }
}
