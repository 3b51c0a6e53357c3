/*
 * Serves a Yangsan route's stop list, its terminal and operator summary, and its live bus
 * positions. The stop list and the summary each fetch the same line_list XML separately, reading
 * result3 elements and result1/result2 elements respectively. Bus positions come from scraping the
 * HTML map page. There, every bus_line block's dl entries are flattened into one ordered sequence,
 * and each bus entry is attached to the next stop entry that follows it.
 */
package net.velrotor.koreabusappcore.model.yangsan;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Local Variables:
// coding: utf-8
// End:

public class RouteYangsan extends Route {
    @Override
    public List<BusStop> requestBusStopList(KoreaBusContext context) {
        // This is the same request that requestRouteInfo sends; this method reads only the result3
        // elements.
        String xml = RequestHelper.getHttpSource("http://bus.yangsan.go.kr/yangsan_2016/bus_map/ajax/line_list.php?schType=line_info&keyword1=" + getRouteId(), "euc-kr");
        List<BusStop> busStopList = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 외부 엔티티 처리 비활성화
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) { }
            NodeList busStopNodeList = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("euc-kr"))).getElementsByTagName("result3");
            for (int ii = 0, ll = busStopNodeList.getLength(); ii < ll; ++ii) {
                Element busStopElement = (Element)busStopNodeList.item(ii);

                String bstopId = busStopElement.getAttribute("bID").trim();
                String bstopNm = busStopElement.getAttribute("bName").trim();

                String gpsX = busStopElement.getAttribute("sGpsX").trim();
                String gpsY = busStopElement.getAttribute("sGpsY").trim();

                // 정류소정보 설정
                BusStop busStop = BusStop.createInstance(getArea());

                busStop.setBstopId(bstopId);
                // The short id is set to the full id because BusStopYangsan builds its arrival
                // request from the short id.
                busStop.setShortBstopId(bstopId);
                busStop.setBstopNm(bstopNm);

                // Coordinates are optional: a blank or non-numeric value leaves that coordinate
                // unset without dropping the stop.
                try { busStop.setLongitude(Double.parseDouble(gpsX)); } catch (Exception e) { }
                try { busStop.setLatitude(Double.parseDouble(gpsY)); } catch (Exception e) { }

                busStopList.add(busStop);
            }
        } catch (Exception e) { }
        return busStopList;
    }
    @Override
    public List<BusStop> requestBusLocations(KoreaBusContext context) {
        // The map page is fetched by POST with the route id as the lineID form field.
        String html = RequestHelper.postHttpSource("http://bus.yangsan.go.kr/yangsan_2016/bus_map/map2.php", "euc-kr", "lineID=" + getRouteId());
        List<BusStop> busStopList = new ArrayList<>();
        List<String> sourceList = new ArrayList<>(), tempBlock, tempList;
        // Each pass takes the text from a bus_line div up to the next "</div", then searches again
        // in the remainder after that point.
        for (int ss, ee; (ss = html.indexOf("<div class=\"bus_line\">")) >= 0; html = html.substring(ee)) {
            ee = html.indexOf("</div", ss);
            sourceList.add(html.substring(ss, ee));
        }

        // 블록별 항목을 이어붙이되, 두 번째, 네 번째... 블록의 항목은 역순으로 정렬
        tempList = new ArrayList<String>();
        for (int ii = 0, ll = sourceList.size(), jj; ii < ll; ++ii) {
            tempBlock = new ArrayList<String>();
            // Each dl entry runs from "<dl" to the next "</dl"; jj moves the search past the entry
            // just taken.
            for (String block = sourceList.get(ii), tr; true; block = block.substring(jj)) {
                int ss, ee;
                if ((ss = block.indexOf("<dl")) < 0) {
                    break;
                }
                ee = block.indexOf("</dl", ss);
                tr = block.substring(ss, ee);
                tempBlock.add(tr);
                jj = ss + tr.length();
            }
            if (ii % 2 != 0) {
                Collections.reverse(tempBlock);
            }
            // For example, blocks [A,B], [C,D], [E] flatten to A, B, D, C, E.
            tempList.addAll(tempBlock);
        }
        sourceList = tempList;

        List<Object[]> busInfoList = new ArrayList<>();
        for (String source : sourceList) {
            if (source.contains("class='bus_no'")) {
                // 저상버스 여부
                int is = source.indexOf("ic_bus", source.indexOf("images/bus_map/ic_bus")) + 6;
                boolean l = StringUtil.equals("1", source.substring(is, source.indexOf("_", is)));
                // 버스번호
                int bnm = source.indexOf(">", source.indexOf("class='bus_no'")) + 1;
                String busNo = source.substring(bnm, source.indexOf("</", bnm));
                busInfoList.add(new Object[] { busNo, l, source });
            }
            // This is not an else branch: a segment holding both a bus and a stop first queues the
            // bus, so that bus is attached to the stop as arrived.
            if (source.contains("fnStopArrive(")) {
                // 정류소ID
                int ss = source.indexOf("'", source.indexOf("fnStopArrive(")) + 1;
                int ee = source.indexOf("'", ss);
                String bstopId = source.substring(ss, ee);
                // 정류소명
                int nmS = source.indexOf(">", ee) + 1;
                String bstopNm = source.substring(nmS, source.indexOf("</", nmS));

                BusStop busStop = BusStop.createInstance(getArea());
                busStop.setBstopId(bstopId);
                busStop.setBstopNm(bstopNm);

                // Buses queued since the previous stop are listed with the most recently seen
                // first; for example, X then Y before stop S gives messages for Y, then X.
                Collections.reverse(busInfoList);
                for (Object[] busInfo : busInfoList) {
                    String busNo = (String)busInfo[0];
                    boolean lowBus = (Boolean)busInfo[1];
                    // 정류소와 같은 항목에 있는 버스는 도착, 그 외는 곧 도착
                    busStop.addArrivalMesage(busNo + " " + (busInfo[2] == source
                        ? (lowBus ? context.getString(S.MSG_DEFAULT_BUS_STOP_LOW_BUS_ARRIVED) : context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED))
                        : (lowBus ? context.getString(S.MSG_DEFAULT_BUS_STOP_LOW_BUS_ARRIVE_SOON) : context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVE_SOON))));
                }
                busStopList.add(busStop);
                // Clearing ties each bus to one stop only; buses after the last stop entry are
                // never attached.
                busInfoList.clear();
            }
        }
        return busStopList;
    }
    @Override
    public String requestRouteInfo(KoreaBusContext context) {
        // Reads result1 for the terminals and result2 for the operators from the same response
        // that the stop list uses.
        String xml = RequestHelper.getHttpSource("http://bus.yangsan.go.kr/yangsan_2016/bus_map/ajax/line_list.php?schType=line_info&keyword1=" + getRouteId(), "euc-kr");
        List<String> infoList = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 외부 엔티티 처리 비활성화
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ex) { }
            Document xmlDocument = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("euc-kr")));
            NodeList nList = xmlDocument.getElementsByTagName("result1");
            // Only the first result1 element is used.
            if (nList.getLength() > 0) {
                Element e = (Element)nList.item(0);
                String start = e.getAttribute("sStop").trim();
                String end = e.getAttribute("eStop").trim();
                infoList.add("기점/종점: " + start + " / " + end);
            }
            nList = xmlDocument.getElementsByTagName("result2");
            for (int ii = 0, ll = nList.getLength(); ii < ll; ++ii) {
                Element e = (Element)nList.item(ii);
                String cmpNm = e.getAttribute("cmpNm").trim();
                String tel = e.getAttribute("tel").trim();
                String addr = e.getAttribute("addr").trim();
                // Empty parts are skipped; for example, cmpNm "X", tel "T" and an empty addr give
                // "운수사: X, T".
                String operator = "운수사: " + cmpNm;
                if (StringUtil.isNotEmpty(tel)) {
                    operator += ", " + tel;
                }
                if (StringUtil.isNotEmpty(addr)) {
                    operator += ", " + addr;
                }
                infoList.add(operator);
            }
        } catch (Exception e) { }
        // Sections are separated by a blank line; after a failure, only the sections gathered so
        // far are joined.
        return StringUtil.join(infoList, "\n\n");
    }
    @Override
    public boolean isBusStopListContainsBusLocations() {
        // Stops from requestBusStopList carry no positions, so callers must use
        // requestBusLocations separately.
        return false;
    }
    @Override
    public boolean isSupportBusLocation() {
        return true;
    }
}
