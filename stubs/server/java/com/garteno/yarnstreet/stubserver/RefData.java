/*
 * Stand-in for the app's HTTP/JSON server, which can't be had: the reference data that server keeps and
 * no request of the app creates (provinces with their cities, countries, level rules, banners, system
 * notices, the current app version), read from the small files in the classpath folder /stubserver/.
 */
package com.garteno.yarnstreet.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 参照数据（只读）
 */
final class RefData {
    /** {provinceId, provinceName} rows */
    final List<Map<String, Object>> provinces = new ArrayList<>();
    /** provinceId -> {cityId, cityName} rows */
    final Map<String, List<Map<String, Object>>> cities = new HashMap<>();
    /** {countryId, nameEnglish, nameChinese, code} rows */
    final List<Map<String, Object>> countries = new ArrayList<>();
    /** {bannerId, bannerTitle, bannerImg, bannerLink} rows */
    final List<Map<String, Object>> banners = new ArrayList<>();
    /** noticeId, publishTime, noticeTitle, noticeContent */
    final List<String[]> notices = new ArrayList<>();
    /** kind (once/daily/grade) and its columns, as in levels.tsv */
    final List<String[]> levels = new ArrayList<>();
    final Properties app = new Properties();

    RefData() {
        for (String[] f : rows("provinces.tsv")) {
            provinces.add(StubState.map("provinceId", f[0], "provinceName", f[1]));
            List<Map<String, Object>> list = new ArrayList<>();
            String[] names = f[2].split(",");
            for (int i = 0; i < names.length; i++) {
                list.add(StubState.map("cityId", f[0] + String.format("%02d", i + 1), "cityName", names[i]));
            }
            cities.put(f[0], list);
        }
        for (String[] f : rows("countries.tsv")) {
            countries.add(StubState.map("countryId", f[0], "nameEnglish", f[2], "nameChinese", f[3], "code", f[1]));
        }
        for (String[] f : rows("banners.tsv")) {
            banners.add(StubState.map("bannerId", f[0], "bannerTitle", f[1], "bannerImg", f[2], "bannerLink", f[3]));
        }
        notices.addAll(rows("notices.tsv"));
        levels.addAll(rows("levels.tsv"));
        try (InputStreamReader in = new InputStreamReader(open("app.properties"), StandardCharsets.UTF_8)) {
            app.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Tab-separated rows of a data file, without blank lines and '#' comments; missing cells are "". */
    private static List<String[]> rows(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(read(open(name)), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            String[] row = new String[Math.max(cells.length, 6)];
            for (int i = 0; i < row.length; i++) {
                row[i] = i < cells.length ? cells[i].trim() : "";
            }
            rows.add(row);
        }
        return rows;
    }

    private static InputStream open(String name) {
        InputStream in = RefData.class.getResourceAsStream("/stubserver/" + name);
        if (in == null) {
            throw new IllegalStateException("missing classpath resource /stubserver/" + name);
        }
        return in;
    }

    /**
     * A file the server publishes itself, by its path under /stubserver/www/ ("images/share.png");
     * null when there is none.
     */
    static byte[] published(String path) {
        if (path.contains("..")) {
            return null;
        }
        InputStream in = RefData.class.getResourceAsStream("/stubserver/www/" + path);
        return in == null ? null : read(in);
    }

    static byte[] read(InputStream in) {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
