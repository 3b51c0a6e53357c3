package net.velrotor.android.incheonBus;

import android.view.View;
import android.widget.TextView;

import net.velrotor.android.util.StringUtil;

/**
 * Shows the route screen's header: the route's name, and under it its description and the
 * information text loaded for it (routeTitle), one a line.
 */
class RouteHeaderUpdater implements Runnable {

	private final RouteInfoActivity activity;

	RouteHeaderUpdater(RouteInfoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		TextView titleView = (TextView)activity.headerView.findViewById(R.id.textViewTitle);
		TextView subTitleView = (TextView)activity.headerView.findViewById(R.id.textViewSubTitle);
		titleView.setText(activity.routeSource.getRouteName());
		StringBuilder subTitle = new StringBuilder();
		if (StringUtil.hasText(activity.routeSource.getRouteDescription())) subTitle.append(activity.routeSource.getRouteDescription());
		if (StringUtil.hasText(activity.routeTitle)) subTitle.append(subTitle.length() > 0 ? "\n" : "").append(activity.routeTitle);
		subTitleView.setText(subTitle);
		subTitleView.setVisibility(subTitle.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
