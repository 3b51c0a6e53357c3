/*
 * Fetches the routes serving one Yangsan stop from an XML endpoint and builds a Route for each
 * result2 element, folding that bus's live position into one joined arrival message. Because each
 * route already carries its arrival text, the arrival request reuses the route request. Any
 * failure while parsing or reading ends the loop and returns whatever routes were collected up to
 * that point, so a null or malformed response yields an empty list.
 */
package net.velrotor.koreabusappcore.model.yangsan;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Local Variables:
// coding: utf-8
// End:

public class BusStopYangsan extends BusStop {
    @Override
    public List<Route> requestRouteList(KoreaBusContext context) {
        // The request is keyed by the short stop id, which RouteYangsan sets equal to the full id;
        // the body is decoded as euc-kr.
        String xml = RequestHelper.getHttpSource("http://bus.yangsan.go.kr/yangsan_2016/bus_map/ajax/station_list.php?schType=station_info&keyword1=" + getShortBstopId(), "euc-kr");
        List<Route> routeList = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 외부 엔티티 처리 비활성화
            try {
                // If the factory rejects either feature, the empty catch lets parsing go on with
                // the parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) { }
            // The text is turned back into euc-kr bytes for the parser, so the bytes match the
            // charset used to read the response.
            NodeList routeNodeList = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("euc-kr"))).getElementsByTagName("result2");
            for (int ii = 0, ll = routeNodeList.getLength(); ii < ll; ++ii) {
                Element routeElement = (Element)routeNodeList.item(ii);

                // Attribute names must match the feed exactly, including the mixed case of
                // sLIneID; an absent attribute reads as an empty string.
                String routeId = routeElement.getAttribute("sLIneID").trim();
                String routeNo = routeElement.getAttribute("sLineNM").trim();
                String busNo = routeElement.getAttribute("bus_no").trim();
                String currentStop = routeElement.getAttribute("name_k").trim();
                String diffTime = routeElement.getAttribute("time").trim();
                String diffStop = routeElement.getAttribute("DIFF_STOP").trim();
                String lowBus = routeElement.getAttribute("LOW_BUS").trim();
                String lineGubun = routeElement.getAttribute("LINE_GUBUN").trim();

                String routeGubun = null;
                // Any code other than 0 to 4, including an empty one, leaves the route type null;
                // for example, "2" maps to 좌석.
                switch (lineGubun) {
                    case "0":
                        routeGubun = "";
                        break;
                    case "1":
                        routeGubun = "일반";
                        break;
                    case "2":
                        routeGubun = "좌석";
                        break;
                    case "3":
                        routeGubun = "심야";
                        break;
                    case "4":
                        routeGubun = "급행";
                        break;
                }

                // 노선정보 설정
                Route route = Route.createInstance(getArea());
                route.setRouteId(routeId);
                route.setRouteNo(routeNo);
                route.setRouteType(routeGubun);

                // Parts are added in a fixed order and only when non-empty; for example, stop "A"
                // with time "5" gives "현재정류소: A, 도착예정시간: 약 5분".
                List<String> arrivalMessageList = new ArrayList<>();
                if (StringUtil.isNotEmpty(currentStop)) {
                    arrivalMessageList.add("현재정류소: " + currentStop);
                }
                if (StringUtil.isNotEmpty(diffStop)) {
                    arrivalMessageList.add("남은구간: " + diffStop);
                }
                if (StringUtil.isNotEmpty(diffTime)) {
                    arrivalMessageList.add("도착예정시간: 약 " + diffTime + "분");
                }
                if (StringUtil.isNotEmpty(busNo)) {
                    arrivalMessageList.add("차량번호: " + busNo);
                }
                // Only the exact value "1" marks a low-floor bus.
                if (StringUtil.equals("1", lowBus)) {
                    arrivalMessageList.add("저상버스");
                }
                // A route with no parts gets no message but is still added to the list.
                if (!arrivalMessageList.isEmpty()) {
                    route.addArrivalMessage(StringUtil.join(arrivalMessageList, ", "), false);
                }
                routeList.add(route);
            }
        } catch (Exception e) { }
        return routeList;
    }
    @Override
    public List<Route> requestArrivalInfoList(KoreaBusContext context) {
        // The route list already holds the arrival messages, which is why
        // isRouteListContainsArrivalInfos returns true.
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
