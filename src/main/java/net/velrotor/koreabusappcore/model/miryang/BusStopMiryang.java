/*
 * Fetches the stop-info response for this stop's id and builds one Route for each <result3
 * element. It then scans the same response again for <result2 elements and attaches each one as a
 * text arrival message to every route whose number matches. Route numbers from both kinds of
 * element lose a trailing "번" so that they compare equal. requestArrivalInfo repeats the whole
 * request and picks out one route, so its arrival data comes from a fresh download.
 */
package net.velrotor.koreabusappcore.model.miryang;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.ArrivalInfo;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class BusStopMiryang extends BusStop {

	@Override
	public List<Route> requestRouteList(KoreaBusContext context) {
		List<Route> routeList = new ArrayList<>();

		String url = "http://bis.miryang.go.kr/bus_map/ajax/station_list.asp?schType=station_info&keyword1=" + getBstopId();

		String line;
		String source = RequestHelper.getHttpSource(url, "euc-kr");
		String result = source;

		String ctrlStart = "<result3 ";

		String token = ctrlStart;
		int ctrlStartIdx = 0;
		while ((ctrlStartIdx = result.indexOf(ctrlStart)) >= 0) {
			int idx, startIdx;

			// Each attribute value is the text between the quote after its name and the next
			// quote, searched from the current tag start; for example name='12번' yields "12" once
			// the suffix below is trimmed.
			startIdx = result.indexOf("'", result.indexOf("name='", ctrlStartIdx)) + 1;
			line = result.substring(startIdx, result.indexOf("'", startIdx)).trim();
			if (line.endsWith("번")) {
				line = line.substring(0, line.length() - 1); // 부산학생1번 => 부산학생1
			}

			idx = result.indexOf("id='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String routeId = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("sName='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String sName = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("eName='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String eName = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			Route route = Route.createInstance(getArea());
			route.setRouteId(routeId);
			route.setRouteNo(line);
			route.setRouteDir(sName + " ~ " + eName);

			routeList.add(route);
			// Cutting the consumed tag off the front lets the next indexOf find the following
			// <result3 element; without this cut the loop would match the same tag forever.
			result = result.substring(ctrlStartIdx + token.length());
		}

		// arrival entries are read from the same response
		ctrlStart = "<result2 ";

		// The scan restarts from the full response because result was cut down during the first
		// pass.
		result = source;

		while ((ctrlStartIdx = result.indexOf(ctrlStart)) >= 0) {
			int idx, startIdx;

			idx = result.indexOf("LINE_NAME='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			line = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			if (line.endsWith("번")) {
				line = line.substring(0, line.length() - 1); // 부산학생1번 => 부산학생1
			}

			idx = result.indexOf("sLowBus='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String sLowBus = result.substring(startIdx, result.indexOf("'", startIdx)).trim();
			// Only the exact value "1" marks a low-floor bus; any other value, including empty,
			// counts as a normal bus.
			boolean bLowBus = "1".equals(sLowBus);

			idx = result.indexOf("BUS_ID='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String busId = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("BUSSTOP_NAME='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String busStopName = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("REMAIN_CNT='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String remainCnt = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("REMAIN_TIME='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String remainTime = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			// A matching arrival is added to every route that has the same number, and an arrival
			// whose number matches no route is dropped.
			for (Route route : routeList) {
				if (StringUtil.equals(line, route.getRouteNo())) {
					route.addArrivalMessage(
							"차량번호:" + busId + (bLowBus ? "(저상)" : "") + ", 현재정류소:" + busStopName + ", 남은구간:" + remainCnt + ", 도착예정시간:" + remainTime, false);
				}
			}

			// Moving one character past the tag start is enough for the next search to skip this
			// element and find the following <result2.
			result = result.substring(ctrlStartIdx + 1);
		}

		return routeList;
	}

	@Override
	public List<Route> requestArrivalInfoList(KoreaBusContext context) {
		// Routes and arrivals come from one response, so the route list already carries the
		// arrival messages.
		return requestRouteList(context);
	}

	@Override
	public List<ArrivalInfo> requestArrivalInfo(KoreaBusContext context, Route route) {
		// Returns the arrival infos of the first route whose number equals the given route's
		// number, using a null-safe comparison, or null when no route matches.
		List<Route> arrivalRouteList = requestArrivalInfoList(context);

		String routeNo = route.getRouteNo();
		for (Route r : arrivalRouteList) {
			if (StringUtils.equals(routeNo, r.getRouteNo())) {
				return r.getArrivalInfos();
			}
		}
		return null;
	}

	@Override
	public boolean isSupportArrivalInfoList() {
		return true;
	}

	@Override
	public boolean isRouteListContainsArrivalInfos() {
		return true;
	}
}
