/*
 * Reads the stops, live bus positions and service summary of one Andong route. requestBusStopList
 * posts for the route detail page, lists its stops and keeps the page in routeDetailHtml.
 * requestRouteInfo reuses that page and fetches it only while it is still empty. Bus positions
 * come from a separate GeoJSON service and are returned as BusStop entries, because the stop list
 * carries none.
 */
package net.velrotor.koreabusappcore.model.andong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RouteAndong extends Route {

    /**
     * Holds the route detail page from the latest requestBusStopList call; each such call replaces
     * it, while requestRouteInfo only reads it.
     */
    private String routeDetailHtml;

    protected String getURLPrefix() {
        return "https://bus.andong.go.kr";
    }

    protected String getGovCd() {
        return "354";
    }

    @Override
    public List<BusStop> requestBusStopList(KoreaBusContext context) {
        routeDetailHtml = RequestHelper.postHttpSource(getURLPrefix() + "/m02/s01.iRouteDetail.do", "utf-8", "type=All&govCd=" + getGovCd() + "&routeId=" + getRouteId());
        Document doc = Jsoup.parse(routeDetailHtml);
        Elements listElements = doc.select(".station_list ul li");
        List<BusStop> allBusStops = new ArrayList<>();
        for (Element element : listElements) {
            String bstopNm = element.select("a > strong").first().text();
            String shortBstopId = element.select("a > span").first().text();
            // The stop id comes from an input's value attribute, while the short id is the visible
            // span text beside the name.
            String bstopId = element.select("input").first().attr("value");

            BusStop busStop = BusStop.createInstance(getArea());
            busStop.setBstopNm(bstopNm);
            busStop.setShortBstopId(shortBstopId);
            busStop.setBstopId(bstopId);
            allBusStops.add(busStop);
        }
        return allBusStops;
    }

    @Override
    public List<BusStop> requestBusLocations(KoreaBusContext context) {
        List<BusStop> busStops = new ArrayList<>();
        String busLocation = RequestHelper.postHttpSource("http://14.46.79.91/rest/api/route/bus/getDataGeoJson", "utf-8", "routeId=" + getRouteId());
        JsonObject jsonObject = JsonParser.parseString(busLocation).getAsJsonObject();
        JsonElement featureElement = jsonObject.get("features");
        // A JSON null features member yields an empty list rather than an error.
        if (featureElement.isJsonNull()) {
            return busStops;
        }
        JsonArray features = featureElement.getAsJsonArray();
        for (JsonElement feature : features) {
            JsonObject propertiesObject = feature.getAsJsonObject().getAsJsonObject("properties");
            String busNm = propertiesObject.get("plateNo").getAsString();
            // Each feature becomes a BusStop that holds only the station id, with the plate number
            // as its arrival message when that number is not empty, so callers place a bus by the
            // stop id it reports.
            String bstopId = propertiesObject.get("stationId").getAsString();
            BusStop busStop = BusStop.createInstance(getArea());
            busStop.setBstopId(bstopId);
            if (StringUtils.isNotEmpty(busNm)) {
                busStop.addArrivalMesage(busNm);
            }
            busStops.add(busStop);
        }
        return busStops;
    }

    @Override
    public String requestRouteInfo(KoreaBusContext context) {
        if (StringUtils.isEmpty(routeDetailHtml)) {
            requestBusStopList(context);
        }
        // If the page is still empty after the fetch, no page was obtained and there is no info to
        // return.
        if (StringUtils.isEmpty(routeDetailHtml)) {
            return null;
        }

        Document doc = Jsoup.parse(routeDetailHtml);
        String term = doc.select(".station_info span.info1").first().text().trim();
        String interval = doc.select(".station_info span.info2").first().text().trim();
        String pointOfTime = doc.select(".station_info span.info3").first().text().trim();

        List<String> lines = new ArrayList<>();
        if (StringUtils.isNotEmpty(term)) {
            lines.add(term);
        }
        if (StringUtils.isNotEmpty(interval)) {
            lines.add(interval);
        }
        if (StringUtils.isNotEmpty(pointOfTime)) {
            lines.add(pointOfTime);
        }

        // Non-empty fields go one per line, and a space before a comma is dropped; for example,
        // fields "A ,B" and "C" give "A,B\nC".
        return StringUtils.join(lines, "\n").replace(" ,", ",");
    }

    @Override
    public boolean equalsToRoute(Route r) {
        if (!(r instanceof RouteAndong)) {
            return false;
        }
        // routeId 가 둘 다 있으면 기본 비교, 아니면 노선번호와 방향으로 비교
        if (!StringUtils.isEmpty(getRouteId()) && !StringUtils.isEmpty(r.getRouteId())
            || !StringUtils.equals(getRouteNo(), r.getRouteNo()) || !StringUtils.equals(getRouteDir(), r.getRouteDir())) {
            // This line is reached when both route ids are set, or when the route numbers or
            // directions differ. Two routes with equal number and direction, where at least one id
            // is missing, are treated as equal without the base check.
            return super.equalsToRoute(r);
        }
        return true;
    }

    @Override
    public boolean isBusStopListContainsBusLocations() {
        return false;
    }

    @Override
    public boolean isSearchRequiredWhenReloadFailed() {
        return true;
    }

    @Override
    public boolean isSupportBusLocation() {
        return true;
    }
}
