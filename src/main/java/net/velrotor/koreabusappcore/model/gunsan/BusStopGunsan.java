/*
 * Lists the routes at one Gunsan stop, with their arrival text, by scanning the raw page markup
 * for each stopNum marker. requestArrivalInfoList reuses the same request.
 */
package net.velrotor.koreabusappcore.model.gunsan;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;

public class BusStopGunsan extends BusStop {

    @Override
    public List<Route> requestRouteList(KoreaBusContext context) {
        List<Route> routes = new ArrayList<>();
        String url = "http://its.gunsan.go.kr/BusStop.do?oper=arr&stopId=" + getBstopId() + "&mapX=&mapY=&zLevel=&searchStop=_1";
        String html = RequestHelper.getHttpSource(url, "euc-kr");
        while (true) {
            int findIndex = html.indexOf("stopNum");
            if (findIndex < 0) {
                break;
            }

            // The route number is the text between the marker's closing '>' and the next '</'; for
            // example, stopNum">12번</ gives route number 12 once the trailing 번 is dropped and the
            // rest trimmed.
            int startIndex = html.indexOf(">", findIndex) + 1;
            int endIndex = html.indexOf("</", startIndex);
            String routeNm = html.substring(startIndex, endIndex);
            if (routeNm.endsWith("번")) {
                routeNm = routeNm.substring(0, routeNm.length() - 1).trim();
            }
            // 도착정보 파싱
            startIndex = html.indexOf(">", endIndex) + 1;
            endIndex = html.indexOf("</", startIndex);
            // The arrival text is the trimmed text of the element that follows the route number.
            String arrivalInfo = html.substring(startIndex, endIndex).trim();
            // Cutting the page at the end of this entry makes the next search find the following
            // stopNum marker, and the loop stops once no marker is left.
            html = html.substring(endIndex);

            Route route = Route.createInstance(getArea());
            route.setRouteNo(routeNm);
            route.addArrivalMessage(arrivalInfo, false);

            routes.add(route);
        }

        return routes;
    }

    @Override
    public List<Route> requestArrivalInfoList(KoreaBusContext context) {
        return requestRouteList(context);
    }

    @Override
    public boolean isReloadByBstopNm() {
        return true;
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
