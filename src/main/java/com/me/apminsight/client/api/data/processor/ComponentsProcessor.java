/*
 * Normalizes where a span's outside call went: it rewrites "hn" to a bare host, fills a zero or
 * absent "pn" with a parsed or default port, and tags "hostType". getHostInfo picks a parser from
 * the application type. PHP spans carry raw connection strings in one format per extension, while
 * other spans only have "http" URLs taken apart. After the parser replaces "hn", the host is
 * checked against the IP regexes held in DatabaseOperationDetailsProcessor. Its constructor fills
 * those regexes, so an instance must be built before this runs.
 */
package com.me.apminsight.client.api.data.processor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ComponentsProcessor {

    /**
     * application_type must be present because it is lowercased before the switch, and "php" and
     * "php_windows" share one parser. The IP check runs on the already rewritten "hn". Example: a
     * PHP "mysql" span with hn "db1:3307" and pn 0 ends with hn "db1", pn 3307 and hostType 1,
     * since "db1" is not a literal address.
     */
    public static void getHostInfo(JSONObject currentMethodObj, JSONObject application_info) {
        String application_type = ((String) application_info.get("application_type")).toLowerCase();
        switch (application_type) {
            case "php":
                getHostInfoPHP(currentMethodObj);
                break;
            case "php_windows":
                getHostInfoPHP(currentMethodObj);
                break;
            default:
                getHostInfoDefault(currentMethodObj);
                break;
        }
        if (isValidIPAddress(currentMethodObj)) {
            currentMethodObj.put("hostType", 2);
        } else {
            currentMethodObj.put("hostType", 1);
        }
    }

    /**
     * matches() needs the whole host to fit a pattern, so a host that still carries a port gives
     * false, and IPv6 matches only in its full eight-group form. Patterns are compiled on every
     * call, and with the shared map still empty the result is false.
     */
    private static boolean isValidIPAddress(JSONObject currentMethodObj) {
        String componentinfohost = (String) currentMethodObj.get("hn");
        Iterator hmIterator = DatabaseOperationDetailsProcessor.internetProtocolRegexes.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry eachIPRegex = (Map.Entry) hmIterator.next();
            Pattern p = Pattern.compile((String) eachIPRegex.getValue());
            Matcher m = p.matcher(componentinfohost);
            if (m.matches()) return true;
        }
        return false;
    }

    /**
     * For these agents only "http" spans are parsed; any other component keeps its hn and can only
     * get a default port by component name. "pn" is read with a (long) cast, so when present it
     * must be a Long.
     */
    private static void getHostInfoDefault(JSONObject currentMethodObj) {
        String componentinfo = (String) currentMethodObj.get("hn");
        String host = (String) currentMethodObj.get("hn");
        int port = 0;
        String component = (String) currentMethodObj.get("cn");
        if (component.equals("http")) {
            try {
                URL parsedURL = new URL(componentinfo);
                host = parsedURL.getHost();
                port = parsedURL.getPort();
                // getPort() gives -1 when the URL has no explicit port, so a port is chosen by
                // scheme prefix: "https" gives 443, "ftp" gives 21 and anything else gives 80.
                if (port == -1) {
                    if (componentinfo.startsWith("https")) {
                        port = 443;
                    } else if (componentinfo.startsWith("ftp")) {
                        port = 21;
                    } else {
                        port = 80;
                    }
                }
            } catch (MalformedURLException e) {
                // On a malformed URL host stays the raw hn and port stays 0, so pn falls back to
                // getDefaultPort("http"), which is 0.
                APMInsightLogger.getLogger().log(Level.SEVERE, "Error parsing URL: ", e.getMessage());
            }
        }
        // Only an existing pn equal to 0 is replaced, so a nonzero reported port wins over the
        // parsed one. Example: an https URL with no port and pn 0 gives pn 443.
        if (currentMethodObj.get("pn") != null && (long) currentMethodObj.get("pn") == 0) {
            if (port == 0) {
                currentMethodObj.put("pn", getDefaultPort(component));
            } else {
                currentMethodObj.put("pn", port);
            }
        }
        currentMethodObj.put("hn", host);
    }

    /**
     * The component name is lowercased, and a component not listed keeps its host and gets only a
     * default port by name. A non-numeric port text makes Integer.parseInt throw
     * NumberFormatException, which leaves this method before "hn" or "pn" change.
     */
    private static void getHostInfoPHP(JSONObject currentMethodObj) {
        String componentinfo = (String) currentMethodObj.get("hn");
        String host = (String) currentMethodObj.get("hn");
        int port = 0;
        String key;
        String value,connectiontype;
        int location = 0;
        String component = ((String) currentMethodObj.get("cn")).toLowerCase();
        switch (component) {
            case "mysql":
                // Whitespace is stripped first, so "db1 : 3307" still splits into host "db1" and
                // port 3307; with no ':' the whole string is the host and port stays 0.
                componentinfo = componentinfo.replaceAll("\\s+", "");
                location = componentinfo.indexOf(":");
                if (location < 0) {
                    host = componentinfo;
                } else {
                    host = componentinfo.substring(0, location);
                    port = Integer.parseInt(componentinfo.substring(location + 1));
                }
                break;
            case "mysqli":
                componentinfo = componentinfo.replaceAll("\\s+", "");
                location = componentinfo.indexOf(":");
                if (location < 0) {
                    host = componentinfo;
                } else {
                    host = componentinfo.substring(0, location);
                    port = Integer.parseInt(componentinfo.substring(location + 1));
                }
                break;
            case "mssql":
                // mssql separates the port with a comma: "db1,1433" gives host "db1" and port
                // 1433.
                componentinfo = componentinfo.replaceAll("\\s+", "");
                location = componentinfo.indexOf(",");
                if (location < 0) {
                    host = componentinfo;
                } else {
                    host = componentinfo.substring(0, location);
                    port = Integer.parseInt(componentinfo.substring(location + 1));
                }
                break;
            case "postgres":
                // Each whitespace-separated token must contain '='; a token without it gives
                // indexOf -1 and substring throws. Example: "host=db1 port=5433 dbname=app" gives
                // host "db1" and port 5433, and other keys are ignored.
                String[] componentinfolist = componentinfo.split("\\s+");
                for (String components : componentinfolist) {
                    location = components.indexOf("=");
                    key = components.substring(0, location);
                    value = components.substring(location + 1);
                    if (key.equals("host")) {
                        host = value;
                    } else if (key.equals("port")) {
                        port = Integer.parseInt(value);
                    }
                }
                break;
            case "http":
                try {
                    URL parsedURL = new URL(componentinfo);
                    host = parsedURL.getHost();
                    port = parsedURL.getPort();
                    // Same scheme-based fallback as the default path; each break here leaves the
                    // switch.
                    if (port == -1) {
                        if (componentinfo.startsWith("https")) {
                            port = 443;
                            break;
                        } else if (componentinfo.startsWith("ftp")) {
                            port = 21;
                            break;
                        } else {
                            port = 80;
                            break;
                        }
                    }
                } catch (MalformedURLException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Error parsing URL: ", e.getMessage());
                }
                break;
            case "redis":
                componentinfo = componentinfo.replaceAll("\\s+", "");
                location = componentinfo.indexOf(":");
                if (location < 0) {
                    host = componentinfo;
                } else {
                    host = componentinfo.substring(0, location);
                    port = Integer.parseInt(componentinfo.substring(location + 1));
                }
                break;
            case "memcache":
                componentinfo = componentinfo.replaceAll("\\s+", "");
                // memcache and memcached split on a comma like mssql, not on ':' like redis.
                location = componentinfo.indexOf(",");
                if (location < 0) {
                    host = componentinfo;
                } else {
                    host = componentinfo.substring(0, location);
                    port = Integer.parseInt(componentinfo.substring(location + 1));
                }
                break;
            case "memcached":
                componentinfo = componentinfo.replaceAll("\\s+", "");
                location = componentinfo.indexOf(",");
                if (location < 0) {
                    host = componentinfo;
                } else {
                    host = componentinfo.substring(0, location);
                    port = Integer.parseInt(componentinfo.substring(location + 1));
                }
                break;
            case "pdo":
                componentinfo = componentinfo.replaceAll("\\s+", "");
                // connection type, then ';'-separated key=value pairs such as host= and port=
                location = componentinfo.indexOf(",");
                if (location != -1) {
                    connectiontype = componentinfo.substring(0, location);
                    String connectionstring = componentinfo.substring(location + 1);
                    String[] components = connectionstring.split(";");
                    for (String eachComponent : components) {
                        int index = eachComponent.indexOf("=");
                        if (index != -1) {
                            key = eachComponent.substring(0, index);
                            value = eachComponent.substring(index + 1);
                            if (key.equals("host")) {
                                host = value;
                            } else if (key.equals("port")) {
                                port = Integer.parseInt(value);
                            }
                        }
                    }
                    // A DSN without a port key takes its connection type's default:
                    // "mysql,host=db1;dbname=app" gives 3306. Without a comma nothing is parsed,
                    // so the host keeps the full string.
                    if (port == 0) {
                        port = getDefaultPort(connectiontype);
                    }
                }
                break;
        }
        // Unlike the default path, a missing "pn" is also filled here, and "pn" is read as any number.
        if (currentMethodObj.get("pn") == null || ((Number) currentMethodObj.get("pn")).intValue() == 0) {
            // With no port found, the component's own default applies, e.g. "redis" with hn
            // "cache1" gives 6379; for "pdo" that default is 0.
            if (port == 0) {
                currentMethodObj.put("pn", getDefaultPort(component));
            } else {
                currentMethodObj.put("pn", port);
            }
        }
        currentMethodObj.put("hn", host);
    }

    /**
     * Case-insensitive lookup of default ports; any other name, "http" and "pdo" included, gives
     * 0. The cassandra, oracle and oci entries are reached through PDO connection types or
     * default-path component names.
     */
    private static int getDefaultPort(String connectiontype) {
        String type = connectiontype.toLowerCase();
        switch (type) {
            case "mysql":
                return 3306;
            case "mysqli":
                return 3306;
            case "mssql":
                return 1433;
            case "postgres":
                return 5432;
            case "cassandra":
                return 9042;
            case "oracle":
                return 1521;
            case "oci":
                return 1521;
            case "redis":
                return 6379;
            case "memcache":
                return 11211;
            case "memcached":
                return 11211;
        }
        return 0;
    }

}
