/*
 * Stand-in for the publisher's platform server (STANDINS.md): one HTTP request of the stub server,
 * with its query and form parameters and the ways to answer it.
 */
package com.obnomex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class Exchange
{
    private static final Pattern ESCAPED = Pattern.compile("%[0-9A-Fa-f]{2}");

    final HttpExchange http;
    final String method;
    final String path;
    final String rawQuery;
    final Map<String, String> params = new LinkedHashMap<>();
    private boolean answered = false;
    int status = 0;

    Exchange(HttpExchange http) throws IOException
    {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase();
        this.path = http.getRequestURI().getRawPath();
        this.rawQuery = http.getRequestURI().getRawQuery();
        parseInto(rawQuery, params);
        String type = http.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(http.getRequestBody());
        // The app posts url-encoded forms (OkHttp FormBody); a body of another type is not read.
        if (body.length > 0 && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")))
        {
            parseInto(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseInto(String text, Map<String, String> into)
    {
        if (text == null || text.isEmpty())
        {
            return;
        }
        for (String pair : text.split("&"))
        {
            if (pair.isEmpty())
            {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            // a stray '%' is kept as it came
            return s;
        }
    }

    /**
     * The app encodes its ids once and its Uri builder encodes them again (P4PInstanceParams), so
     * ids may arrive still escaped after the normal decoding; they are decoded once more then.
     */
    static String decodeId(String s)
    {
        if (s == null)
        {
            return null;
        }
        if (ESCAPED.matcher(s).find() || s.indexOf('+') >= 0)
        {
            return decode(s);
        }
        return s;
    }

    String param(String name)
    {
        return params.get(name);
    }

    String param(String name, String def)
    {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    String idParam(String name)
    {
        String v = decodeId(params.get(name));
        return v == null || v.isEmpty() ? null : v;
    }

    int intParam(String name, int def)
    {
        try
        {
            return Integer.parseInt(params.get(name).trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }

    String header(String name)
    {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The base URL the app used to reach this server, so the URLs handed out point back here. */
    String base(String fallback)
    {
        String host = header("Host");
        return host == null || host.isEmpty() ? fallback : "http://" + host;
    }

    boolean answered()
    {
        return answered;
    }

    void send(int code, String contentType, byte[] body) throws IOException
    {
        answered = true;
        status = code;
        http.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method);
        http.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0)
        {
            try (OutputStream out = http.getResponseBody())
            {
                out.write(body);
            }
        }
        http.close();
    }

    void json(int code, Object json) throws IOException
    {
        send(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void json(Object json) throws IOException
    {
        json(200, json);
    }

    void html(int code, String html) throws IOException
    {
        send(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void text(int code, String text) throws IOException
    {
        send(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void notFound() throws IOException
    {
        text(404, "not found: " + path);
    }
}
