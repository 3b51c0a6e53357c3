/*
 * Loads the ordered stop list for one route from a remote JSON endpoint keyed by this route's
 * routeId, and builds a BusStop for this route's area from each item. The same list doubles as
 * bus-location data, because a stop with a filled CARREG_INFO gets an arrival message, so
 * requestBusLocations simply repeats the stop request. requestRouteInfo makes no request; it
 * formats the JSON held in getMeta() into newline-separated text.
 */
package net.velrotor.koreabusappcore.model.yeongcheon;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RouteYeongcheon extends Route {

    @Override
    public List<BusStop> requestBusStopList(KoreaBusContext context) {
        String url = "https://bis.yc.go.kr/getBstopListPerRouteAjax.do?routeId=" + this.getRouteId();
        String jsonData = RequestHelper.getHttpSource(url);

        List<BusStop> list = new ArrayList<>();

        JSONObject root = (JSONObject)JSONValue.parse(jsonData);
        JSONArray busStopList = (JSONArray)root.get("searchList");
        for (Object busStopObject : busStopList) {
            JSONObject busStopInfo = (JSONObject)busStopObject;
            // NODE_ID arrives as a JSON number, a Long in json-simple, and becomes the stop id,
            // while SBSTOP_ID is kept separately as the short id.
            Long bstopId = (Long)busStopInfo.get("NODE_ID");
            String shortBstopId = (String)busStopInfo.get("SBSTOP_ID");
            String bstopNm = (String)busStopInfo.get("BSTOP_NM");
            String carregInfo = (String)busStopInfo.get("CARREG_INFO");

            BusStop busStop = BusStop.createInstance(getArea());
            if (bstopId != null) {
                busStop.setBstopId(bstopId.toString());
            }
            busStop.setShortBstopId(shortBstopId);
            busStop.setBstopNm(bstopNm);
            // Only stops with a non-empty CARREG_INFO get a message, made of that value, a space,
            // and a string looked up through context.
            if (StringUtil.isNotEmpty(carregInfo)) {
                busStop.addArrivalMesage(carregInfo + " " + context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED));
            }
            list.add(busStop);
        }

        return list;
    }

    @Override
    public List<BusStop> requestBusLocations(KoreaBusContext context) {
        // Reissues the stop request, whose per-stop messages serve as the bus positions.
        return requestBusStopList(context);
    }

    @Override
    public boolean isBusStopListContainsBusLocations() {
        return true;
    }

    @Override
    public boolean isSupportBusLocation() {
        return true;
    }

    @Override
    public String requestRouteInfo(KoreaBusContext context) {
        // Missing fields fall back to empty times and zero intervals, so a partial meta object
        // still formats without error.
        JSONObject routeInfo = (JSONObject)JSONValue.parse(getMeta());

        String firstTime = (String)routeInfo.get("firstTime");
        String lastTime = (String)routeInfo.get("lastTime");
        Long minInterval = (Long)routeInfo.get("minInterval");
        Long maxInterval = (Long)routeInfo.get("maxInterval");
        if (firstTime == null) firstTime = "";
        if (lastTime == null) lastTime = "";
        if (minInterval == null) minInterval = 0L;
        if (maxInterval == null) maxInterval = 0L;

        List<String> list = new ArrayList<>();
        list.add("운행시간: " + firstTime + " ~ " + lastTime);
        // Either interval being 0 selects the single-run line; otherwise both are printed as a
        // range, so 10 and 20 give "10 ~ 20".
        if (minInterval == 0 || maxInterval == 0) {
            list.add("일 1회 운행");
        } else {
            list.add("배차간격: " + minInterval + " ~ " + maxInterval);
        }
        list.add("배차시간표:\n" + "https://bis.yc.go.kr/bustime.do");

        return StringUtil.join(list, "\n");
    }
}
