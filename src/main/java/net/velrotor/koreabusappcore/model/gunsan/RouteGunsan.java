/*
 * Reads the stops, bus positions and service summary of one Gunsan route from a single route page
 * cached in routeInfoHtml. requestBusStopList and requestRouteInfo fetch the page only while the
 * cache is null. requestBusLocations clears the cache first, so a position refresh always
 * refetches and a later info call reads the newer page. Stop rows carry the buses at each stop, so
 * the stop list doubles as the bus location list.
 */
package net.velrotor.koreabusappcore.model.gunsan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

public class RouteGunsan extends Route {

    /**
     * Shared by the stop list and the route info. It is fetched again whenever bus locations
     * are requested.
     */
    private String routeInfoHtml;

    @Override
    public List<BusStop> requestBusStopList(KoreaBusContext context) {
        List<BusStop> busStops = new ArrayList<>();
        String url = "http://its.gunsan.go.kr/BusLine.do?oper=line&routeId=" + getRouteId();
        if (routeInfoHtml == null) {
            routeInfoHtml = RequestHelper.getHttpSource(url, "euc-kr");
        }
        // Stop rows are taken from the lineLocation marker up to the next table end, then consumed
        // one <tr> row at a time.
        String busstopHtml = routeInfoHtml.substring(routeInfoHtml.indexOf("lineLocation"));

        busstopHtml = busstopHtml.substring(0, busstopHtml.indexOf("</table"));
        while (true) {
            int findIndex = busstopHtml.indexOf("<tr");
            if (findIndex < 0) {
                break;
            }
            int startIndex = findIndex;
            int endIndex = busstopHtml.indexOf("</tr", startIndex);

            String busStopInfoHtml = busstopHtml.substring(startIndex, endIndex);
            busstopHtml = busstopHtml.substring(endIndex);

            // 정류장명
            startIndex = busStopInfoHtml.indexOf("<th");
            endIndex = busStopInfoHtml.indexOf("</th", startIndex);
            String bstopNm = busStopInfoHtml.substring(startIndex, endIndex);
            // The greedy pattern removes everything from the first <strong> to the last </strong>
            // in the header cell before the markup is cleaned.
            bstopNm = bstopNm.replaceAll("<strong>.*<\\/strong>", "");
            bstopNm = StringUtil.replaceHtmlSpecialChars(bstopNm);

            // 버스 번호
            findIndex = busStopInfoHtml.indexOf("busNum");
            String busNum = null;
            if (findIndex >= 0) {
                startIndex = busStopInfoHtml.indexOf("<span", findIndex);
                endIndex = busStopInfoHtml.indexOf("</span", startIndex);
                String busClass = busStopInfoHtml.substring(startIndex, endIndex);
                busNum = StringUtil.replaceHtmlSpecialChars(busClass);
            }

            // 저장
            BusStop busStop = BusStop.createInstance(getArea());
            busStop.setBstopNm(bstopNm);
            if (StringUtil.isNotEmpty(busNum)) {
                busStop.addArrivalMesage(context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED) + "(" + busNum + ")");
            }
            busStops.add(busStop);
        }
        return busStops;
    }

    @Override
    public List<BusStop> requestBusLocations(KoreaBusContext context) {
        // requestBusStopList 의 결과가 버스 위치 정보도 포함하고 있으므로 이 함수의 결과도 동일함
        routeInfoHtml = null;
        return requestBusStopList(context);
    }

    @Override
    public String requestRouteInfo(KoreaBusContext context) {
        String url = "http://its.gunsan.go.kr/BusLine.do?oper=line&routeId=" + getRouteId();
        if (routeInfoHtml == null) {
            routeInfoHtml = RequestHelper.getHttpSource(url, "euc-kr");
        }
        // The info block runs from the lineInfo marker to the first table end in the whole page.
        String html = routeInfoHtml.substring(routeInfoHtml.indexOf("lineInfo"), routeInfoHtml.indexOf("</table"));

        String route = "";
        int lineIndex = 0;
        List<String> lines = new ArrayList<>();
        while (true) {
            int findIndex = html.indexOf("<td");
            if (findIndex < 0) {
                break;
            }
            int startIndex = findIndex;
            int endIndex = html.indexOf("</td", startIndex);

            String stringHtml = html.substring(startIndex, endIndex);
            stringHtml = StringUtil.replaceHtmlSpecialChars(stringHtml).trim();
            // Cells come in pairs: an even cell is a bracketed heading and the next odd cell is
            // its value, so cells Interval and 15 min become "[Interval]\n15 min". A final
            // unpaired heading is dropped, and pairs are joined with a blank line.
            if ((lineIndex % 2) == 0) {
                route = "[" + stringHtml + "]";
            } else {
                route += "\n" + stringHtml;
                lines.add(route);
            }
            html = html.substring(endIndex);
            lineIndex++;
        }
        return StringUtil.join(lines, "\n\n");
    }

    @Override
    public String getConditionForReload() {
        // Builds a filter on area code and route number and doubles single quotes, so route O'1
        // yields routeNo = 'O''1'; a null route number becomes the text null.
        return "area = " + getArea().getCode() + " AND routeNo = '" + String.valueOf(getRouteNo()).replace("'", "''") + "'";
    }

    @Override
    public boolean equalsToRoute(Route r) {
        // Two Gunsan routes with the same route number count as the same route, whatever their id
        // or direction; all other cases fall back to the base check.
        if (r instanceof RouteGunsan && Objects.equals(getRouteNo(), r.getRouteNo())) {
            return true;
        }
        return super.equalsToRoute(r);
    }

    @Override
    public boolean isBusStopListContainsBusLocations() {
        return true;
    }

    @Override
    public boolean isSupportBusLocation() {
        return true;
    }
}
