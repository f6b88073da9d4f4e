/* Stand-in for the designer runtime's resource tables: entry n of table clsid from res/<clsid>.properties. */
package com.teradyne.ds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Res {
    private static final Map<Integer, Properties> TABLES = new ConcurrentHashMap<>();

    private Res() {
    }

    public static String get(int clsid, int n) {
        Properties table = TABLES.computeIfAbsent(clsid, Res::load);
        return table.getProperty(String.valueOf(n), clsid + "." + n);
    }

    private static Properties load(int clsid) {
        Properties p = new Properties();
        try (InputStream in = Res.class.getClassLoader().getResourceAsStream("res/" + clsid + ".properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // an unreadable table gives the fallback texts
        }
        return p;
    }
}
