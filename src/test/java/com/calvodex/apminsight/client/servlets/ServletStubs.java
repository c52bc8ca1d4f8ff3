/*
 * Builds HttpServletRequest and HttpServletResponse objects with java.lang.reflect.Proxy so tests
 * can call servlets directly without a container. Request is a fluent builder; build() turns the
 * body into an input stream and answers a fixed set of methods from the builder's fields. Response
 * exposes its proxy as stub, records the status and collects all text written, which text()
 * returns. Any other method returns null from either proxy, so a servlet asking for a header gets
 * null, and a call to a method with a primitive return type throws NullPointerException.
 */
package com.calvodex.apminsight.client.servlets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Proxy stand-ins for the servlet request and response the tests hand to servlets and struts actions. */
public final class ServletStubs {

    private ServletStubs() {
    }

    /**
     * Builds a request: method "GET" unless set, remote address 127.0.0.1, attributes kept in {@link #attributes};
     * whatever else is not set answers null.
     */
    public static final class Request {
        /**
         * Public so a test can preset or inspect attributes; the proxy reads and writes this same
         * map.
         */
        public final Map<String, Object> attributes = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private String uri, pathInfo, method = "GET", body;

        public Request uri(String value) { uri = value; return this; }
        public Request pathInfo(String value) { pathInfo = value; return this; }
        public Request method(String value) { method = value; return this; }
        public Request body(String value) { body = value; return this; }
        /**
         * Adds to the parameters already set; for a repeated name the later value wins.
         */
        public Request params(Map<String, String> values) { params.putAll(values); return this; }
        public Request param(String name, String value) { params.put(name, value); return this; }

        public HttpServletRequest build() {
            // The body is encoded as UTF-8 when build() runs, so a later body() call does not
            // change a built request; uri, method and parameters are read at call time and do
            // follow later setter calls.
            ByteArrayInputStream in = body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            // Without a body, getInputStream answers null.
            ServletInputStream stream = in == null ? null : new ServletInputStream() {
                // ByteArrayInputStream returns -1 once every byte has been read, which ends the
                // servlet's read loop.
                public int read() { return in.read(); }
                public boolean isFinished() { return in.available() == 0; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener listener) { }
            };
            return (HttpServletRequest) Proxy.newProxyInstance(ServletStubs.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                    (p, m, a) -> switch (m.getName()) {
                        case "getRequestURI" -> uri;
                        case "getPathInfo" -> pathInfo;
                        case "getMethod" -> method;
                        case "getRemoteAddr" -> "127.0.0.1";
                        case "getInputStream" -> stream;
                        // A name never set, or set with a null value as the trace tests do for
                        // action.id, answers null.
                        case "getParameter" -> params.get(a[0]);
                        case "getAttribute" -> attributes.get(a[0]);
                        // put returns the previous value, which the proxy hands back to a void
                        // method where it is ignored.
                        case "setAttribute" -> attributes.put((String) a[0], a[1]);
                        default -> null;
                    });
        }
    }

    /** A response recording the status (200 until set or sent as an error) and the text written to its writer or output stream. */
    public static final class Response {
        /**
         * Public so tests can read the code a servlet set; stays 200 unless setStatus or sendError
         * is called.
         */
        public int status = 200;
        private final StringWriter written = new StringWriter();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public final HttpServletResponse stub = (HttpServletResponse) Proxy.newProxyInstance(ServletStubs.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> switch (m.getName()) {
                    // Both sendError overloads and setStatus take the code as their first
                    // argument, so casting a[0] works for all of them.
                    case "setStatus", "sendError" -> status = (Integer) a[0];
                    // Each call gives a new PrintWriter over the same StringWriter; PrintWriter
                    // does not buffer, so text sees writes without a flush or close.
                    case "getWriter" -> new PrintWriter(written, true);
                    // A new stream on each call, all writing into the same byte buffer.
                    case "getOutputStream" -> new ServletOutputStream() {
                        public void write(int b) { bytes.write(b); }
                        public boolean isReady() { return true; }
                        public void setWriteListener(WriteListener listener) { }
                    };
                    default -> null;
                });

        public String text() {
            // Stream bytes, decoded as UTF-8, come first and writer text after; a servlet that
            // uses only one leaves the other part empty.
            return bytes.toString(StandardCharsets.UTF_8) + written;
        }
    }
}
