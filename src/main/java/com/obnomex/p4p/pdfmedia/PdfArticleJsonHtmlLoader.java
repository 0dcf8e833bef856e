/*
 * Fills an HTML article template from key lookups and shows the result in a WebView. The
 * constructor reads the template once, swaps in its base URL and records each {{key}} placeholder
 * as a Block. Each Article walks those blocks in order, replacing or removing placeholders with
 * values from a content provider, then appends a font-size style. Articles are cached per
 * provider, so loading the same provider again only reapplies the font size.
 */
package com.obnomex.p4p.pdfmedia;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfArticleJsonHtmlLoader {
    protected String[] fontSizes;
    protected String template;
    protected List<Block> blocks;
    protected Pattern placeholderPattern = null;
    protected int fontSizeIndex = 0;
    protected HashMap<Object, Article> articleCache = new HashMap<>();
    protected File baseDir;
    protected String baseUrl;
    protected File htmlFile;
    protected File imageDir;
    protected String imageBaseUrl;

    public PdfArticleJsonHtmlLoader(File htmlTemplatePath,
                                    File imagePath,
                                    String[] fontSizes, int fontSizeIndex) {
        this.baseDir = htmlTemplatePath;
        baseUrl = "file://" + baseDir.getAbsolutePath() + "/";
        // index.html is preferred; template.html is used only when index.html does not exist.
        htmlFile = new File(baseDir, "index.html");
        if (!htmlFile.exists()) {
            htmlFile = new File(baseDir, "template.html");
        }

        imageDir = imagePath;
        imageBaseUrl = "file://" + imageDir.getAbsolutePath() + "/";

        this.fontSizes = fontSizes;
        this.fontSizeIndex = fontSizeIndex;

        template = TextUtils.readText(htmlFile);
        // Replacing the base-URL marker before scanning keeps it out of the placeholder list.
        template = template.replace("{{AV_TEMPLATE_BASE_URL}}/", baseUrl);
        Matcher matcher;
        if (placeholderPattern == null)
            placeholderPattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
        matcher = placeholderPattern.matcher(template);
        ArrayList<Block> blocks = new ArrayList<Block>();
        while (matcher.find()) {
            blocks.add(new Block(matcher));
        }
        this.blocks = blocks;
    }

    public Article loadArticle(PdfArticleJsonHtmlContentProvider json,
                               WebView webView, int fontSizeIndex) {
        try {
            // The provider itself is the cache key; the put casts it to PdfMedia.PdfArticleJson,
            // so any other provider type fails there, and the method logs and returns null, as it
            // does for any failure.
            Article article = articleCache.get(json);
            if (article == null) {
                article = new Article(json);
                articleCache.put((PdfMedia.PdfArticleJson) json, article);
            }
            article.applyFontSize(fontSizeIndex);
            int initialPage = PdfArticleViewActivity.INITIAL_PAGE;

            // Using the image directory as base URL lets relative references in the HTML resolve
            // there; with a null WebView the article is still built and returned.
            String baseUrl = imageBaseUrl;
            if (webView != null) {
                webView.loadDataWithBaseURL(baseUrl, article.renderedHtml, "text/html", "utf-8", null);
            }

            return article;
        } catch (Throwable e) {
            Log.d("PdfArticleJsonHtmlLoader", "loadToWebView ERROR", e);
            return null;
        }
    }

    public Article getArticle(Object con) {
        return articleCache.get(con);
    }

    public interface PdfArticleJsonHtmlContentProvider {
        /**
         * The value for the template placeholder {{key}}, null when the article has none.
         */
        String getValue(String key);
    }

    public class Article {
        protected String renderedHtml;
        /**
         * Field initializers run before the constructor body, so each article starts from the
         * loader's prepared template and then overwrites its own copy step by step.
         */
        protected String template = PdfArticleJsonHtmlLoader.this.template;
        /**
         * -1 matches no real index, so the first applyFontSize always renders.
         */
        protected int sizeIndex = -1;

        public Article(PdfArticleJsonHtmlContentProvider json) {
            String value1;
            for (int i = 0; i < PdfArticleJsonHtmlLoader.this.blocks.size(); i++) {
                Block block = PdfArticleJsonHtmlLoader.this.blocks.get(i);
                String key = block.jsonKey;
                value1 = ((PdfMedia.PdfArticleJson) json).getValue(key);
                if (block.htmlBlock.equals("{{image}}")) {

                    // Non-empty values that are not http, https or data URLs are file names under
                    // the image directory; a missing file, like an empty or null value, removes
                    // the whole img tag whose src is {{image}}, plus a closing </img> on the same
                    // line.
                    if (value1 != null && !value1.isEmpty()) {
                        if (!value1.startsWith("http://")
                                && !value1.startsWith("https://")
                                && !value1.startsWith("data:image")) {
                            // local image names are resolved against the image directory
                            File f = new File(imageDir, value1);
                            if (f.exists()) {
                                value1 = "file://" + f.getAbsolutePath();
                                value1 = template.replace(block.htmlBlock, value1);
                            } else {
                                value1 = template.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                            }
                        } else {
                            // no extra adjustment to be made
                            value1 = template.replace(block.htmlBlock, value1);
                        }
                    } else {
                        value1 = template.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                    }
                } else if (value1 == null) {
                    value1 = template.replaceAll(block.htmlBlockRegex, "");
                } else {
                    value1 = template.replace(block.htmlBlock, value1);
                }
                template = value1;

            }
            // Renders with the loader's current size; loadArticle then reapplies the size it was
            // asked for.
            applyFontSize(PdfArticleJsonHtmlLoader.this.fontSizeIndex);

        }

        public String getHtml(boolean rendered) {
            return (rendered ? renderedHtml : template);
        }

        public void applyFontSize(int sizeIndex) {
            // Skips work when this size is already rendered. The style goes before </html>, so a
            // template without </html> gets no size style, and an index outside fontSizes throws.
            if (this.sizeIndex == sizeIndex && renderedHtml != null) return;
            String style = String.format("<style type='text/css'>body { font-size:%1$s; }</style>", fontSizes[sizeIndex]);
            renderedHtml = template.replace("</html>", style + "</html>");
            this.sizeIndex = sizeIndex;
            // Storing the size on the loader makes articles built later start at the most recently
            // applied size.
            PdfArticleJsonHtmlLoader.this.fontSizeIndex = sizeIndex;
        }
    }

    class Block {
        String jsonKey;
        String htmlBlock;
        String htmlBlockRegex;

        Block(Matcher matcher) {
            htmlBlock = matcher.toMatchResult().group();
            // Stripping the two braces on each side gives the key, e.g. {{title}} becomes title.
            jsonKey = htmlBlock.substring(2, htmlBlock.length() - 2);
            htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", jsonKey);
        }

        @Override
        public String toString() {
            return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlBlock
                    + ", htmlBlockRegex=" + htmlBlockRegex + "]";
        }
    }
}
