/*
 * Supplies a route's stop list, live bus positions and descriptive info from the same site's
 * endpoints, sending the route id and the route type as the section group id. Stops come from a
 * JSON "list" array, built in the order the array gives them. Bus positions are not part of that
 * stop list: requestBusLocations loads the cached stops through the context and adds an arrival
 * message to the stop at each bus's latest stop order. Those orders are used as list indexes, so
 * the cache must keep stops in route order. Route info is scraped from an HTML block and split
 * into one labelled field per line.
 */
package net.velrotor.incheonbuscore.model.jecheon;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.R;
import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RouteJecheon extends Route {
    @Override
    public boolean isSupportBusLocation() {
        return true;
    }

    @Override
    public boolean isBusStopListContainsBusLocations() {
        // False tells callers that positions must be fetched separately through
        // requestBusLocations.
        return false;
    }

    @Override
    public List<BusStop> requestBusStopList(KoreaBusContext context) {
        String url = "https://its.okjc.net/m01/AjaxBusStopListbyNoJson.json?"
        		+ "searchType=1&route_id=" + this.getRouteId()
        		+ "&routesect_group_id=" + this.getRouteType();
        String source = RequestHelper.getHttpSource(url, "utf-8");

        List<BusStop> result = new ArrayList<BusStop>();

        JSONObject document = (JSONObject)JSONValue.parse(source);
        
        JSONArray stops = (JSONArray)document.get("list");
        for (int i = 0; i < stops.size(); i++) {
        	JSONObject stop = (JSONObject)stops.get(i);
        	
        	// json-simple parses integer numbers as Long and decimal numbers as Double, which
        	// these casts depend on.
        	String bstopId = Long.toString((Long)stop.get("STATION_ID"));
        	String shortBstopId = Long.toString((Long)stop.get("SERVICE_ID"));
        	String latitude = Double.toString((Double)stop.get("LAT"));
        	String longitude = Double.toString((Double)stop.get("LNG"));
        	String bstopNm = (String)stop.get("STATION_NAME");
        	
        	BusStop busStop = BusStop.createInstance(this.getArea());
        	busStop.setBstopId(bstopId);
            busStop.setBstopNm(bstopNm);
            busStop.setShortBstopId(shortBstopId);
            
            // If parsing a coordinate fails, that coordinate is left unset and the stop is still
            // added.
            try { busStop.setLongitude(Double.parseDouble(longitude)); } catch (Exception e) { }
            try { busStop.setLatitude(Double.parseDouble(latitude)); } catch (Exception e) { }
        	result.add(busStop);
        }

        return result;
    }

    @Override
    public List<BusStop> requestBusLocations(KoreaBusContext context) {
        List<BusStop> cachedBusStops = context.loadCachedBusStops(this);

        String url = "https://its.okjc.net/m01/AjaxRealRoutePosition.json?route_id=" + this.getRouteId();
        String source = RequestHelper.getHttpSource(url, "utf-8");
        
        JSONObject document = (JSONObject)JSONValue.parse(source);
        
        // An unparsable response yields null, so the cached stops are returned without any bus
        // markers.
        if (document == null) {
        	return cachedBusStops;
        }
        
        JSONArray stops = (JSONArray)document.get("position");
        for (int i = 0; i < stops.size(); i++) {
        	JSONObject stop = (JSONObject)stops.get(i);
        	String plateNo = (String)stop.get("PLATE_NO");
        	// A value of 3 marks the stop at index 2, while 0, negative values and values past the
        	// cached list size are skipped.
        	long latestStopOrd = (Long)stop.get("LATEST_STOP_ORD");
        	
        	// LATEST_STOP_ORD is 1-based
        	if (latestStopOrd > 0 && latestStopOrd - 1 < cachedBusStops.size()) {
        		// The message is the localized "bus arrived" text followed by the plate number in
        		// parentheses.
        		cachedBusStops.get((int)latestStopOrd - 1).addArrivalMesage(context.getString(R.string.msg_default_bus_stop_bus_arrived) + "(" + plateNo + ")");
        	}
        }
        
        return cachedBusStops;
    }
    
    @Override
    public String requestRouteInfo(KoreaBusContext context) {
        String url = "https://its.okjc.net/m01/AjaxSearchBusRouteResult?"
        		+ "searchType=1&route_id=" + this.getRouteId()
        		+ "&routesect_group_id=" + this.getRouteType();
        String source = RequestHelper.getHttpSource(url, "utf-8");
        
        // The text starts just after the opening tag that holds the "row_cont_view01" marker and
        // runs to the second "</div" after it, so one nested div's content is included.
        int start = source.indexOf("row_cont_view01");
        start = source.indexOf(">", start) + 1;
        int end = source.indexOf("</div", start);
        end = source.indexOf("</div", end + 1);
        String routeInfo = StringUtil.replaceHtmlSpecialChars(source.substring(start, end));
        // Each label gets a newline in front of it, and the final trim removes the newline added
        // before a label at the very start.
        for (String key : new String[] { "운행일", "운행수", "첫차", "막차" }) {
        	routeInfo = StringUtil.replaceAll(routeInfo, key, "\n" + key);
        }
        
        return routeInfo.trim(); 
    }
    
    @Override
    public String getSubtitle() {
        // A null or empty direction yields an empty subtitle, so callers always get a non-null
        // string.
        String result = this.getRouteDir();
        
        if (StringUtils.isEmpty(result))
            result = "";
        
        return result;
    }
}
