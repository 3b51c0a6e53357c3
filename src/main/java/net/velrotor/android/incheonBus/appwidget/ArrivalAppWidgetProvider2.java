/*
 * Inherits the shared arrival widget update behavior unchanged, adding nothing.
 */
package net.velrotor.android.incheonBus.appwidget;

public class ArrivalAppWidgetProvider2 extends ArrivalAppWidgetProvider {
}
