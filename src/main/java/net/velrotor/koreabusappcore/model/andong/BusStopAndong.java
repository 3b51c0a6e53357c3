/*
 * Loads the routes that serve one Andong stop, each with its live arrival text, from one page of
 * the city bus site. requestRouteList fetches the stop detail page, turns each arrival list item
 * into a Route, then folds duplicate routes together. requestArrivalInfoList returns the same
 * call, so the route list and the arrival info share one request and one parse.
 */
package net.velrotor.koreabusappcore.model.andong;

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

public class BusStopAndong extends BusStop {

    /**
     * The host and the code below are methods, so overriding either one changes the URL built in
     * requestRouteList.
     */
    protected String getURLPrefix() {
        return "https://bus.andong.go.kr";
    }

    protected String getGovCd() {
        return "354";
    }

    @Override
    public List<Route> requestRouteList(KoreaBusContext context) {
        String url = getURLPrefix() + "/m02/s02.iStationDetail.do?type=All&govCd=" + getGovCd() + "&stationId=" + getBstopId() + "&searchKeyword=";
        String html = RequestHelper.getHttpSource(url, "utf-8");

        Document doc = Jsoup.parse(html);
        Elements listElements = doc.select("ul.arrive_list li");
        List<Route> allRoutes = new ArrayList<>();
        for (Element element : listElements) {
            String routeNm = element.select("span.rt_info1").first().text();
            String direction = element.select("span.rt_info2").first().text();
            // Either span may be absent. The route is still listed, and it gets an arrival message
            // only when the arrival time span exists.
            Element divStatus = element.select("span.arrive_time").first();
            Element divComin = element.select("span.arrive_prestation").first();

            Route route = Route.createInstance(getArea());
            route.setRouteNo(routeNm);
            route.setRouteDir(direction);
            allRoutes.add(route);

            if (divStatus != null) {
                String arrivalMsg = divStatus.text();
                // Blank arrival text becomes an empty string, and the next-stop text is appended
                // with no separator; for example, time text A and next-stop text B give the
                // message AB.
                if (!StringUtils.isNotEmpty(arrivalMsg)) {
                    arrivalMsg = "";
                }
                if (divComin != null) {
                    String cominMsg = divComin.text();
                    if (StringUtils.isNotEmpty(cominMsg)) {
                        arrivalMsg += cominMsg;
                    }
                }

                route.addArrivalMessage(arrivalMsg, false);
            }
        }

        // 병합 : 전체 결과를 비교하면서 같은게 있으면 병합, 없으면 목록에 추가
        List<Route> mergedRoutes = new ArrayList<Route>();
        for (Route route : allRoutes) {
            List<Route> findList = new ArrayList<Route>();
            // Every merged route equal to this one is collected, so a route matching several
            // entries is merged into each of them, while an unmatched route is appended as a new
            // entry.
            for (Route savedRoute : mergedRoutes) {
                if (!route.equalsToRoute(savedRoute)) {
                    continue;
                }
                findList.add(savedRoute);
            }

            if (findList.isEmpty()) {
                mergedRoutes.add(route);
            } else {
                for (Route findRoute : findList) {
                    findRoute.merge(route);
                }
            }
        }

        return mergedRoutes;
    }

    @Override
    public List<Route> requestArrivalInfoList(KoreaBusContext context) {
        return requestRouteList(context);
    }

    @Override
    public boolean isRouteListContainsArrivalInfos() {
        return true;
    }

    @Override
    public boolean isSupportArrivalInfoList() {
        return true;
    }
}
