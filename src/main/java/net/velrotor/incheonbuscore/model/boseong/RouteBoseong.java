/*
 * Loads route-level data for the Boseong service by POSTing the route id to JSON endpoints. It
 * returns the ordered stop list with coordinates, the live vehicle positions grouped per stop, and
 * a timetable summary read back from the route's stored meta. Each request method runs on its own
 * and builds fresh BusStop objects through BusStop.createInstance(getArea()). A missing result
 * array yields an empty list.
 */
package net.velrotor.incheonbuscore.model.boseong;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.R;
import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RouteBoseong extends Route {
    @SuppressWarnings({"unchecked"})
    @Override
    public List<BusStop> requestBusStopList(KoreaBusContext context) {
        List<BusStop> busStopList = new ArrayList<>();

        // The prefix ends at inq/, so this call adds m/ to reach the same mobile path
        // BusStopBoseong uses, while requestBusLocations calls the inq/ path directly.
        String sourceUrl = getUrlPrefix() + "m/searchBusRouteDetail.do";
        String param = "busRouteId=" + getRouteId();
        String source = RequestHelper.postHttpSource(sourceUrl, "utf-8", param);
        JSONObject json = (JSONObject) JSONValue.parse(source);
        JSONArray jsonArr = (JSONArray) json.get("busRouteDetailList");
        // When the busRouteDetailList key is absent, the empty stop list is returned.
        if (jsonArr == null)
            return busStopList;

        for (int i=0; i<jsonArr.size(); i++) {
            JSONObject jsonObj = (JSONObject) jsonArr.get(i);
            String busStopName = (String) jsonObj.get("stop_name");
            String busStopId = (String) jsonObj.get("stop_id");
            // The service_id value becomes the short stop id.
            String shortBusStopId = (String) jsonObj.get("service_id");
            String latitude = (String) jsonObj.get("lat");
            String longitude = (String) jsonObj.get("lng");

            BusStop busStop = BusStop.createInstance(getArea());
            busStop.setBstopNm(busStopName);
            busStop.setBstopId(busStopId);
            busStop.setShortBstopId(shortBusStopId);
            // A null or non-numeric coordinate makes parseDouble throw, and the exception is
            // swallowed. That coordinate is left at whatever the BusStop already holds, and the
            // stop is still added.
            try {
                busStop.setLatitude(Double.parseDouble(latitude));
            } catch (Exception e) {}
            try {
                busStop.setLongitude(Double.parseDouble(longitude));
            } catch (Exception e) {}

            // Stops are added in response order.
            busStopList.add(busStop);
        }

        return busStopList;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<BusStop> requestBusLocations(KoreaBusContext context) {
        List<BusStop> busStopList = new ArrayList<>();

        String sourceUrl = getUrlPrefix() + "searchBusRealLocationDetail.do";
        String param = "busRouteId=" + getRouteId();
        String source = RequestHelper.postHttpSource(sourceUrl, "utf-8", param);
        JSONObject json = (JSONObject) JSONValue.parse(source);
        JSONArray jsonArr = (JSONArray) json.get("busRealLocList");
        if (jsonArr == null)
            return busStopList;
        // Each row is one vehicle. Vehicles at the same stop_id are merged into one BusStop found
        // by linear search, so a stop with two buses gets two messages.
        for (int i=0; i<jsonArr.size(); i++) {
            JSONObject jsonObj = (JSONObject) jsonArr.get(i);
            String busStopId = (String) jsonObj.get("stop_id");
            String vehicleNo = (String) jsonObj.get("plate_no");
            // The message is the localized arrived-bus string followed by the plate number in
            // parentheses.
            String message = context.getString(R.string.msg_default_bus_stop_bus_arrived) + "(" + vehicleNo + ")";

            BusStop busStop = null;
            for (BusStop b : busStopList) {
                if (StringUtil.equals(busStopId, b.getBstopId())) {
                    busStop = b;
                    break;
                }
            }
            if (busStop == null) {
                // These stops carry only an id and messages, with no name or coordinates.
                busStop = BusStop.createInstance(getArea());
                busStop.setBstopId(busStopId);
                busStopList.add(busStop);
            }
            busStop.addArrivalMesage(message);
        }

        return busStopList;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public String requestRouteInfo(KoreaBusContext context) {
        // The meta is expected to hold the alloc_time, start_time and end_time keys that
        // BusStopBoseong writes, and each summary line is added only for a non-empty value.
        JSONObject meta = (JSONObject) JSONValue.parse(getMeta());
        String allocTime = (String) meta.get("alloc_time");
        String startTime = (String) meta.get("start_time");
        String endTime = (String) meta.get("end_time");
        List<String> info = new ArrayList<>();
        if (StringUtil.isNotEmpty(allocTime))
            info.add("운행정보:" + allocTime);
        if (StringUtil.isNotEmpty(startTime)) {
            // Times are left-padded with zeros to four characters, so a start_time of "530"
            // becomes "0530" and "5" becomes "0005"; values of four or more characters stay
            // unchanged.
            while (startTime.length() < 4)
                startTime = "0" + startTime;
            info.add("첫차:" + startTime);
        }
        if (StringUtil.isNotEmpty(endTime)) {
            while (endTime.length() < 4)
                endTime = "0" + endTime;
            info.add("막차:" + endTime);
        }
        // The lines are joined with newlines in a fixed order: operation info, first bus, last
        // bus.
        return StringUtil.join(info, "\n");
    }

    protected String getUrlPrefix() {
        return "http://bus.boseong.go.kr:8282/inq/";
    }

    /**
     * Returning false tells callers the stop list holds no vehicle positions. Those come from
     * requestBusLocations instead, which isSupportBusLocation marks as available.
     */
    @Override
    public boolean isBusStopListContainsBusLocations() {
        return false;
    }

    @Override
    public boolean isSupportBusLocation() {
        return true;
    }
}
