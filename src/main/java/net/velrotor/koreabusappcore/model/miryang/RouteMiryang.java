/*
 * Scrapes the bus information site for one route. requestBusStopList and requestRouteInfo each
 * fetch the line_list endpoint for the route id, while requestBusLocations parses the HTML map
 * page into stops and bus numbers. The remaining overrides derive a reload filter from the route
 * number and a route type from the "start ~ end" direction text that BusStopMiryang sets.
 */
package net.velrotor.koreabusappcore.model.miryang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

public class RouteMiryang extends Route {

	@Override
	public List<BusStop> requestBusStopList(KoreaBusContext context) {
		List<BusStop> busStopList = new ArrayList<>();

		String url = "http://bis.miryang.go.kr/bus_map/ajax/line_list.asp?schType=line_info&keyword1=" + getRouteId();

		String result = RequestHelper.getHttpSource(url, "euc-kr");

		String ctrlStart = "<result3 ";

		int ctrlStartIdx;
		while ((ctrlStartIdx = result.indexOf(ctrlStart)) >= 0) {
			int idx, startIdx;

			// The stop id, short id, name and coordinates are each read from the quoted attribute
			// found after the current <result3 tag.
			idx = result.indexOf("bID='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String bstopId = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("aID='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String shortBstopId = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("bName='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String bstopName = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("sGpsX='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String sGpsX = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			idx = result.indexOf("sGpsY='", ctrlStartIdx);
			startIdx = result.indexOf("'", idx) + 1;
			String sGpsY = result.substring(startIdx, result.indexOf("'", startIdx)).trim();

			BusStop busStop = BusStop.createInstance(getArea());
			busStop.setBstopId(bstopId);
			busStop.setShortBstopId(shortBstopId);
			busStop.setBstopNm(bstopName);

			// sGpsX is taken as longitude and sGpsY as latitude; a value that does not parse
			// leaves that coordinate unset instead of ending the list.
			try {
				busStop.setLongitude(Double.parseDouble(sGpsX));
			} catch (Exception e) {

			}

			try {
				busStop.setLatitude(Double.parseDouble(sGpsY));
			} catch (Exception e) {

			}

			busStopList.add(busStop);

			// Dropping the consumed tag moves the next search on to the following stop element.
			result = result.substring(ctrlStartIdx + ctrlStart.length());
		}

		return busStopList;
	}
	
	@Override
	public List<BusStop> requestBusLocations(KoreaBusContext context) {
		// holds both BusStop entries and bus numbers (String) between stops
		List<Object> postList = new ArrayList<>();
		
		String url = "http://bis.miryang.go.kr/bus_map/04.asp?lineID=" + getRouteId();
		
		String result = RequestHelper.getHttpSource(url, "euc-kr");
	
		int ctrlStartIdx;
		List<String> bstopStringList = new ArrayList<>();
		// The first pass collects the raw text of each bus_line div block up to its closing div,
		// and cutting result at that closing tag moves the search past the block.
		while ((ctrlStartIdx = result.indexOf("<div class=\"bus_line\">")) >= 0) {
			int ctrlEndIdx = result.indexOf("</div>", ctrlStartIdx);
			
			bstopStringList.add(result.substring(ctrlStartIdx, ctrlEndIdx));
			
			result = result.substring(ctrlEndIdx);
		}

		int idx = 0;
		for (String bstopString : bstopStringList) {
			List<Object> busNoListTmp = new ArrayList<>();
			// Each dl entry is either a stop, recognized by an id in its mouseout span, or a bare
			// bus number for a bus between stops; a stop that also holds a bus number gets an
			// "arrived" message at once.
			while ((ctrlStartIdx = bstopString.indexOf("<dl>")) >= 0) {
				int ctrlEndIdx = bstopString.indexOf("</dl>", ctrlStartIdx);
				String bstopStr = bstopString.substring(ctrlStartIdx, ctrlEndIdx);
				bstopString = bstopString.substring(ctrlEndIdx);
								
				int startIdx, endIdx;
				
				String busNo = null;
				ctrlStartIdx = bstopStr.indexOf("<span class='bus_no'");
				if (ctrlStartIdx >= 0) {
					startIdx = bstopStr.indexOf(">", ctrlStartIdx) + 1;
					endIdx = bstopStr.indexOf("</span", startIdx);
					busNo = bstopStr.substring(startIdx, endIdx).trim();
					busNo = StringUtil.replaceHtmlSpecialChars(busNo);
				}
				
				String id = null;
				String jidanmyung = null;				
				ctrlStartIdx = bstopStr.indexOf("<span onmouseout='fnStopArriveOut();'");
				if (ctrlStartIdx >= 0) {
					startIdx = bstopStr.indexOf("id='", ctrlStartIdx) + "id='".length();
					endIdx = bstopStr.indexOf("'", startIdx);
					id = bstopStr.substring(startIdx, endIdx).trim();
					
					startIdx = bstopStr.indexOf(">", ctrlStartIdx) + 1;
					endIdx = bstopStr.indexOf("</span", startIdx);
					jidanmyung = bstopStr.substring(startIdx, endIdx).trim();
					jidanmyung = StringUtil.replaceHtmlSpecialChars(jidanmyung);
				}
				
				if (StringUtil.isNotEmpty(id)) {
					BusStop info = BusStop.createInstance(getArea());
					info.setBstopId(id);
					info.setBstopNm(jidanmyung);
					if (StringUtil.isNotEmpty(busNo))
						info.addArrivalMesage(busNo + " " + context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED));
					busNoListTmp.add(info);
				} else {
					if (StringUtil.isNotEmpty(busNo)) {
						busNoListTmp.add(busNo);
					}
				}
			}
			
			// every second line runs in the opposite direction
			if (idx % 2 != 0) {
				// Reversing the odd-numbered blocks puts them in travel order; for example, blocks
				// [A, B] and [C, D] end up in postList as A, B, D, C.
				Collections.reverse(busNoListTmp);
			}
			postList.addAll(busNoListTmp);

			idx++;
		}
		
		List<BusStop> posts = new ArrayList<>();
		int checkIdx = 0;
		// checkIdx is the index of obj in postList, and the search runs forward from there; for
		// example, [A, "123", B] gives B the message "123" plus the arrive-soon text. A bus number
		// after the last stop finds no stop and is dropped, and strings never reach posts.
		for (Object obj : postList) {
			if (obj instanceof String) {
				// a bus between stops is reported at the next stop
				String str = (String) obj;
				int i = checkIdx;
				for (i = checkIdx; i < postList.size(); i++) {
					if (postList.get(i) instanceof BusStop) {
						((BusStop) postList.get(i)).addArrivalMesage(str + " " + context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVE_SOON));
						break;
					}
				}
			} else if (obj instanceof BusStop) {
				BusStop bl = (BusStop) obj;
				posts.add(bl);
			}
			checkIdx++;
		}
		
		return posts;
	}

	@Override
	public String requestRouteInfo(KoreaBusContext context) {
		String url = "http://bis.miryang.go.kr/bus_map/ajax/line_list.asp?schType=line_info&keyword1=" + getRouteId();
		String result = RequestHelper.getHttpSource(url, "euc-kr");
		
		String[] keyStrings = new String[] { "fTime", "lTime", "interval", "runTime", "cmpNm", "tel", "addr" };
		String[] traKeyStrings = new String[] { "첫차",     "막차",   "배차간격",  "소요시간",  "운수업체", "전화번호",  "주소" };
		
		int startIdx;
		List<String> contentList = new ArrayList<>();
		
		int j = 0;
		for (String keyString : keyStrings) {
			// Each key's value is the quoted text after the key's first occurrence anywhere in the
			// response. It is labeled with the traKeyStrings entry at the same index, so the two
			// arrays must stay aligned. Keys that are missing or have empty values are left out,
			// and the lines are joined with newlines.
			int iidx = result.indexOf(keyString);
			if (iidx >= 0) {
				startIdx = result.indexOf("'", iidx) + 1;
				String value = result.substring(startIdx, result.indexOf("'", startIdx)).trim();
				
				String content = traKeyStrings[j] + ": " + value;
				if (StringUtil.isNotEmpty(value)) {
					contentList.add(content);
				}
			}
			j++;
		}
		
		return StringUtil.join(contentList, "\n");
	}
	
	@Override
	public String getConditionForReload() {
		String routeNo = getRouteNo();
		// Single quotes are doubled so the number stays inside the quoted literal, for example 1'A
		// becomes '1''A'; a null number yields an empty literal.
		String quotedRouteNo = routeNo == null ? "" : routeNo.replace("'", "''");
		return "area = " + getArea().getCode() + " AND routeNo = '" + quotedRouteNo + "'";
	}

	@Override
	public boolean isSupportBusLocation() {
		return true;
	}
	
	@Override
	public boolean isBusStopListContainsBusLocations() {
		// The stop list carries no bus positions; those are built only by requestBusLocations.
		return false;
	}
	
	@Override
	public boolean equals(Object object) {
		// Another RouteMiryang is compared through alternativeEquals, and any other object falls
		// back to the superclass equals.
		if (object instanceof RouteMiryang) {
			return alternativeEquals((Route) object);
		}
		return super.equals(object);
	}
	
	@Override
	public String getRouteType() {
		String routeDir = getRouteDir();
		if (StringUtil.isNotEmpty(routeDir)) {
			// The split pattern escapes the tilde, so for "A ~ B" the second part trims to "B".
			// The first label is returned only when that part equals the given stop name. A
			// direction with no tilde or with another destination gets the second label, and an
			// empty direction defers to the superclass.
			String[] splitDirString = routeDir.split("\\~");
			
			if (splitDirString.length > 1) {
				String toString = splitDirString[1].trim();
				if (StringUtil.equals("밀양역", toString)) {
					return "시내";
				}
			}
			return "농촌";
		}
		
		return super.getRouteType();
	}
}
