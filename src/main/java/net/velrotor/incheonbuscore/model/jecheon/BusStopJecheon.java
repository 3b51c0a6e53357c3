/*
 * Fetches an HTML arrival table for this stop and turns each table row into a Route carrying its
 * id, number, direction and a combined arrival message. Arrival and route-list requests share one
 * method and return the same data, which is why both capability flags report true. Parsing works
 * by string index searches, and each pass drops the consumed text so the next search lands on the
 * following row.
 */
package net.velrotor.incheonbuscore.model.jecheon;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

public class BusStopJecheon extends BusStop {
    @Override
    public List<Route> requestArrivalInfoList(KoreaBusContext context) {
        return requestRouteList(context);
    }

    @Override
    public boolean isSupportArrivalInfoList() {
        return true;
    }

    @Override
    public boolean isRouteListContainsArrivalInfos() {
        return true;
    }

    @Override
    public List<Route> requestRouteList(KoreaBusContext context) {
        String url = "https://its.okjc.net/m01/AjaxBusArriveTime?stop_id=" + this.getBstopId();
        String source = RequestHelper.getHttpSource(url, "utf-8");

        int start, end;

        List<Route> result = new ArrayList<Route>();

        // The loop runs until no "<tr" remains in the shrinking source, giving one Route per row
        // in page order.
        while ((start = source.indexOf("<tr")) >= 0) {
            String routeId = null, routeNo = null, routeDir = null;
            String arivalMsg = null;
            String arivalMsg1 = null, arivalMsg2 = null;
            // The route id is the text between the first double quote after "id=" and the next
            // underscore, so id="123_4" yields "123".
            start = source.indexOf("\"", source.indexOf("id=", start)) + 1;
            end = source.indexOf("_", start);
            routeId = source.substring(start, end);

            start  = source.indexOf("<span", end);
            end    = source.indexOf("</span", start);
            routeNo = StringUtil.replaceHtmlSpecialChars(source.substring(start, end));
            // The route number is stripped of the "번" character and surrounding spaces.
            routeNo = routeNo.replace("번", "").trim();

            start = source.indexOf("<p", end);
            end = source.indexOf("</p", start);
            routeDir = StringUtil.replaceHtmlSpecialChars(source.substring(start, end));

            start  = source.indexOf("<td", end);
            end    = source.indexOf("</td", start);
            // The first cell after the direction paragraph holds the first arrival message and the
            // next cell holds the second.
            arivalMsg1 = StringUtil.replaceHtmlSpecialChars(source.substring(start, end).trim());

            start  = source.indexOf("<td", end);
            end    = source.indexOf("</td", start);
            arivalMsg2 = StringUtil.replaceHtmlSpecialChars(source.substring(start, end).trim());
            // Line breaks in the second message become spaces, and a lone "-" below is treated as
            // no message.
            arivalMsg2 = StringUtil.replaceAll(arivalMsg2, "<br />", " ").trim();

            if ("-".equals(arivalMsg2)) {
                arivalMsg2 = "";
            }

            List<String> arivalMsgs = new ArrayList<String>();
            if (StringUtil.isNotEmpty(arivalMsg1)) arivalMsgs.add(arivalMsg1);
            if (StringUtil.isNotEmpty(arivalMsg2)) arivalMsgs.add(arivalMsg2);
            // Only non-empty messages are joined, so "A" with "-" gives "A", and "A" with "B"
            // gives "A, B".
            arivalMsg = StringUtil.join(arivalMsgs, ", ");

            Route route = Route.createInstance(this.getArea());
            route.setRouteId(routeId);
            route.setRouteNo(routeNo);
            route.setRouteDir(routeDir);
            if (StringUtil.isNotEmpty(arivalMsg)) {
            	// The flag passed with the message is true whenever the text contains "정보없음".
            	route.addArrivalMessage(arivalMsg, arivalMsg.contains("정보없음"));
            }
            result.add(route);

            // Cutting at the last cell end makes the next "<tr" search start after this row.
            source = source.substring(end);
        }
        return result;
    }
}
