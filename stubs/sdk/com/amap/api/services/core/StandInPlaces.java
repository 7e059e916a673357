// Stand-in for the AMap search service (can't be had here): the small table of places the geocoder
// and POI search stand-ins answer from, searched by distance from a point or by keyword and city.
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * near measures haversine distance on a 6371000 m sphere, keeps places at or within radius, and
 * sorts them nearest first. search keeps places whose code equals city or whose city name starts
 * with it, and whose name or address contains keyword. It then skips pageNum times pageSize
 * matches, with a negative pageNum counted as 0, and returns at most pageSize. For example,
 * keyword 咖啡 with city 010 on page 0 gives only BJ002.
 */
public class StandInPlaces {

    // id, name, address, latitude, longitude, city code, city
    private static final Object[][] PLACES = {
            {"XT001", "中兴大街服装店", "邢台市桥东区中兴大街12号", 37.0705, 114.5043, "0319", "邢台市"},
            {"XT002", "新华路咖啡馆", "邢台市桥东区新华路35号", 37.0698, 114.5052, "0319", "邢台市"},
            {"XT003", "邢台百货大楼", "邢台市桥东区中兴大街8号", 37.0692, 114.5036, "0319", "邢台市"},
            {"XT004", "清风楼", "邢台市桥东区清风街1号", 37.0710, 114.5030, "0319", "邢台市"},
            {"XT005", "守敬路步行街", "邢台市桥东区守敬路", 37.0689, 114.5048, "0319", "邢台市"},
            {"XT006", "顺德路书店", "邢台市桥东区顺德路20号", 37.0709, 114.5054, "0319", "邢台市"},
            {"XT007", "邢台火车站", "邢台市桥西区新兴西大街", 37.0662, 114.4862, "0319", "邢台市"},
            {"XT008", "达活泉公园", "邢台市桥西区公园西街", 37.0853, 114.4890, "0319", "邢台市"},
            {"XT009", "邢台学院", "邢台市桥东区泉北东大街", 37.0920, 114.5150, "0319", "邢台市"},
            {"XT010", "邢台中心广场", "邢台市桥东区中兴东大街", 37.0640, 114.5080, "0319", "邢台市"},
            {"XT011", "七里河公园", "邢台市桥东区七里河南岸", 37.0430, 114.5200, "0319", "邢台市"},
            {"XT012", "邢台体育场", "邢台市桥西区冶金北路", 37.0750, 114.4950, "0319", "邢台市"},
            {"BJ001", "三里屯太古里", "北京市朝阳区三里屯路19号", 39.9350, 116.4545, "010", "北京市"},
            {"BJ002", "工体北路咖啡馆", "北京市朝阳区工体北路8号", 39.9335, 116.4532, "010", "北京市"},
            {"BJ003", "三里屯服装店", "北京市朝阳区三里屯北街3号", 39.9342, 116.4550, "010", "北京市"},
            {"BJ004", "北京工人体育场", "北京市朝阳区工人体育场北路", 39.9300, 116.4470, "010", "北京市"},
            {"BJ005", "王府井大街", "北京市东城区王府井大街", 39.9149, 116.4108, "010", "北京市"},
            {"BJ006", "天安门广场", "北京市东城区东长安街", 39.9055, 116.3976, "010", "北京市"},
            {"SH001", "南京东路步行街", "上海市黄浦区南京东路", 31.2375, 121.4830, "021", "上海市"},
            {"SH002", "外滩", "上海市黄浦区中山东一路", 31.2400, 121.4900, "021", "上海市"},
            {"SH003", "人民广场", "上海市黄浦区人民大道", 31.2317, 121.4752, "021", "上海市"},
            {"SH004", "新天地", "上海市黄浦区太仓路181弄", 31.2197, 121.4750, "021", "上海市"},
    };

    /** The places within radius metres of the point, nearest first. */
    public static List<PoiItem> near(LatLonPoint point, double radius) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            if (distance(point, place) <= radius) {
                found.add(place);
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare(distance(point, a), distance(point, b));
            }
        });
        List<PoiItem> items = new ArrayList<>();
        for (Object[] place : found) {
            items.add(toItem(place));
        }
        return items;
    }

    /**
     * One page (pageNum counted from 0) of the places whose name or address holds the keyword,
     * in the given city (a city code or name; empty for any city).
     */
    public static List<PoiItem> search(String keyword, String city, int pageNum, int pageSize) {
        List<PoiItem> items = new ArrayList<>();
        int skip = Math.max(pageNum, 0) * pageSize;
        for (Object[] place : PLACES) {
            boolean inCity = city == null || city.isEmpty() || city.equals(place[5]) || ((String) place[6]).startsWith(city);
            boolean matches = keyword != null && (((String) place[1]).contains(keyword) || ((String) place[2]).contains(keyword));
            if (inCity && matches) {
                if (skip > 0) {
                    skip--;
                } else if (items.size() < pageSize) {
                    items.add(toItem(place));
                }
            }
        }
        return items;
    }

    private static PoiItem toItem(Object[] place) {
        return new PoiItem((String) place[0], new LatLonPoint((Double) place[3], (Double) place[4]),
                (String) place[1], (String) place[2]);
    }

    private static double distance(LatLonPoint point, Object[] place) {
        double lat1 = Math.toRadians(point.getLatitude());
        double lat2 = Math.toRadians((Double) place[3]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians((Double) place[4] - point.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
