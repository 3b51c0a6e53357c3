/*
 * Builds, when the class loads, the tables that turn an area index into its code, its icon, a
 * data-source note, and the stop and route classes whose no-argument constructors give objects of
 * that area. The first static block sizes areaCodes and areaIcons from the highest Area code and
 * fills the icons from KoreaBusKt's map. The second block shifts KoreaBusKt.getSourceWebSites()
 * one slot right into updateNotes. The stop and route tables are fixed literals of 112 entries,
 * where slot N from 1 to 111 holds the nested class that passes N to its model superclass. Aliases
 * such as areaImages, busSystems, stopClasses and routeClasses refer to the same arrays, so a
 * write through any name shows under all of them.
 */
package net.velrotor.android.incheonBus;

import java.util.Map;

import net.velrotor.android.incheonBus.model.BusRouteData;
import net.velrotor.android.incheonBus.model.BusStopData;
import net.velrotor.android.koreabus.KoreaBusKt;
import net.velrotor.kotlin.koreabus.model.Area;

/**
 * The per-area tables of the older screens. An area index is the area's code (Area.code; 0 is
 * ALL, "every area"), so area extras, spinner positions and database area codes share one index.
 */
public class AppConstants {

	/**
	 * Area codes by index: areaCodes[i] == i, up to the highest code of Area.
	 */
	public static final int[] areaCodes;

	/**
	 * The area icon (R.drawable.area_icon_*) of each index; index 0 gets the app icon.
	 */
	public static final int[] areaIcons;
	/**
	 * Same array object as areaIcons, not a copy: changing an element here changes areaIcons and
	 * markerIcons too.
	 */
	public static final int[] areaImages;
	/**
	 * Another name for the areaIcons array, so the marker drawable of an area is the same resource
	 * as its area icon.
	 */
	public static final int[] markerIcons;

	static {
		// max starts at 0, so index 0 always exists; the loop raises it to the highest code, e.g.
		// codes up to 17 give max 17.
		int max = 0;
		for (Area area : Area.values()) max = Math.max(max, area.getCode());
		// Sized max + 1 so the highest code is a valid index: with max 17 the arrays have 18
		// slots, 0 to 17, and any number between 0 and max gets a slot whether or not it is a
		// code.
		areaCodes = new int[max + 1];
		areaIcons = new int[max + 1];
		// Fetched once before the loop; because the map is keyed by Area, each index is turned
		// back into an Area with Area.from before the lookup.
		Map<Area, Integer> icons = KoreaBusKt.getAreaIconResIdMap();
		// Visits every index from 0 to max, including 0, which is looked up as Area.from(0).
		for (int i = 0; i <= max; i++) {
			// Identity mapping: the code stored at index i is i itself, so areaCodes[5] is 5.
			areaCodes[i] = i;
			Integer icon = icons.get(Area.from(i));
			// An index with no icon in the map gets R.drawable.icon. The null test comes first
			// because the conditional's type is int, and unboxing a null Integer would throw
			// NullPointerException.
			areaIcons[i] = icon == null ? R.drawable.icon : icon;
		}
		// areaImages and markerIcons both share the one filled array; no separate image or marker
		// tables are built.
		areaImages = areaIcons;
		markerIcons = areaIcons;
	}

	/**
	 * "name|description" of each bus information system the data come from; index 0 unused.
	 */
	public static final String[] updateNotes;
	/**
	 * Same array as updateNotes, so its slot 0 is null as well.
	 */
	public static final String[] busSystems;

	static {
		// Runs after the first static block, since static initializers execute in textual order.
		String[] sites = KoreaBusKt.getSourceWebSites();
		// One extra slot so the first site lands at index 1, while slot 0 keeps the array default,
		// null. Example: three sites give a four-slot array [null, s0, s1, s2].
		updateNotes = new String[sites.length + 1];
		// Copies every site shifted one place: sites[i] goes to updateNotes[i + 1].
		System.arraycopy(sites, 0, updateNotes, 1, sites.length);
		busSystems = updateNotes;
	}

	/**
	 * The stop class of each area index (its no-argument constructor gives a stop of that area).
	 * One class serves every stop type name: model.BusStopData extends data.BusStopData.
	 */
	public static final Class<?>[] busStopClasses = {
			null, Stop1.class, Stop2.class, Stop3.class, Stop4.class, Stop5.class, Stop6.class, Stop7.class, Stop8.class, Stop9.class,
			Stop10.class, Stop11.class, Stop12.class, Stop13.class, Stop14.class, Stop15.class, Stop16.class, Stop17.class, Stop18.class, Stop19.class,
			Stop20.class, Stop21.class, Stop22.class, Stop23.class, Stop24.class, Stop25.class, Stop26.class, Stop27.class, Stop28.class, Stop29.class,
			Stop30.class, Stop31.class, Stop32.class, Stop33.class, Stop34.class, Stop35.class, Stop36.class, Stop37.class, Stop38.class, Stop39.class,
			Stop40.class, Stop41.class, Stop42.class, Stop43.class, Stop44.class, Stop45.class, Stop46.class, Stop47.class, Stop48.class, Stop49.class,
			Stop50.class, Stop51.class, Stop52.class, Stop53.class, Stop54.class, Stop55.class, Stop56.class, Stop57.class, Stop58.class, Stop59.class,
			Stop60.class, Stop61.class, Stop62.class, Stop63.class, Stop64.class, Stop65.class, Stop66.class, Stop67.class, Stop68.class, Stop69.class,
			Stop70.class, Stop71.class, Stop72.class, Stop73.class, Stop74.class, Stop75.class, Stop76.class, Stop77.class, Stop78.class, Stop79.class,
			Stop80.class, Stop81.class, Stop82.class, Stop83.class, Stop84.class, Stop85.class, Stop86.class, Stop87.class, Stop88.class, Stop89.class,
			Stop90.class, Stop91.class, Stop92.class, Stop93.class, Stop94.class, Stop95.class, Stop96.class, Stop97.class, Stop98.class, Stop99.class,
			Stop100.class, Stop101.class, Stop102.class, Stop103.class, Stop104.class, Stop105.class, Stop106.class, Stop107.class, Stop108.class, Stop109.class,
			Stop110.class, Stop111.class
	};
	/**
	 * Must stay below busStopClasses: static fields initialize in textual order, so placed above
	 * the literal this alias would read null.
	 */
	public static final Class<?>[] stopClasses = busStopClasses;

	/**
	 * The route class of each area index; one class serves every route type name:
	 * model.BusRouteData extends route.BusRouteData extends data.BusRouteData.
	 */
	public static final Class<?>[] busRouteClasses = {
			null, Route1.class, Route2.class, Route3.class, Route4.class, Route5.class, Route6.class, Route7.class, Route8.class, Route9.class,
			Route10.class, Route11.class, Route12.class, Route13.class, Route14.class, Route15.class, Route16.class, Route17.class, Route18.class, Route19.class,
			Route20.class, Route21.class, Route22.class, Route23.class, Route24.class, Route25.class, Route26.class, Route27.class, Route28.class, Route29.class,
			Route30.class, Route31.class, Route32.class, Route33.class, Route34.class, Route35.class, Route36.class, Route37.class, Route38.class, Route39.class,
			Route40.class, Route41.class, Route42.class, Route43.class, Route44.class, Route45.class, Route46.class, Route47.class, Route48.class, Route49.class,
			Route50.class, Route51.class, Route52.class, Route53.class, Route54.class, Route55.class, Route56.class, Route57.class, Route58.class, Route59.class,
			Route60.class, Route61.class, Route62.class, Route63.class, Route64.class, Route65.class, Route66.class, Route67.class, Route68.class, Route69.class,
			Route70.class, Route71.class, Route72.class, Route73.class, Route74.class, Route75.class, Route76.class, Route77.class, Route78.class, Route79.class,
			Route80.class, Route81.class, Route82.class, Route83.class, Route84.class, Route85.class, Route86.class, Route87.class, Route88.class, Route89.class,
			Route90.class, Route91.class, Route92.class, Route93.class, Route94.class, Route95.class, Route96.class, Route97.class, Route98.class, Route99.class,
			Route100.class, Route101.class, Route102.class, Route103.class, Route104.class, Route105.class, Route106.class, Route107.class, Route108.class, Route109.class,
			Route110.class, Route111.class
	};
	/**
	 * Alias of busRouteClasses; like stopClasses it depends on being declared after the literal
	 * whose reference it takes.
	 */
	public static final Class<?>[] routeClasses = busRouteClasses;

	/**
	 * Each StopN passes N to model.BusStopData, and busStopClasses holds StopN at index N, so the
	 * class looked up by an area index builds a stop of that same area; e.g. busStopClasses[1] is
	 * Stop1, whose constructor calls super(1). Being public static nested classes with public
	 * no-argument constructors lets them be created through reflection from the Class table.
	 */
	public static class Stop1 extends BusStopData { public Stop1() { super(1); } }
	public static class Stop2 extends BusStopData { public Stop2() { super(2); } }
	public static class Stop3 extends BusStopData { public Stop3() { super(3); } }
	public static class Stop4 extends BusStopData { public Stop4() { super(4); } }
	public static class Stop5 extends BusStopData { public Stop5() { super(5); } }
	public static class Stop6 extends BusStopData { public Stop6() { super(6); } }
	public static class Stop7 extends BusStopData { public Stop7() { super(7); } }
	public static class Stop8 extends BusStopData { public Stop8() { super(8); } }
	public static class Stop9 extends BusStopData { public Stop9() { super(9); } }
	/**
	 * Two-digit numbers follow the same rule: Stop10 sits at busStopClasses[10] and passes 10.
	 */
	public static class Stop10 extends BusStopData { public Stop10() { super(10); } }
	public static class Stop11 extends BusStopData { public Stop11() { super(11); } }
	public static class Stop12 extends BusStopData { public Stop12() { super(12); } }
	public static class Stop13 extends BusStopData { public Stop13() { super(13); } }
	public static class Stop14 extends BusStopData { public Stop14() { super(14); } }
	public static class Stop15 extends BusStopData { public Stop15() { super(15); } }
	public static class Stop16 extends BusStopData { public Stop16() { super(16); } }
	public static class Stop17 extends BusStopData { public Stop17() { super(17); } }
	public static class Stop18 extends BusStopData { public Stop18() { super(18); } }
	public static class Stop19 extends BusStopData { public Stop19() { super(19); } }
	public static class Stop20 extends BusStopData { public Stop20() { super(20); } }
	public static class Stop21 extends BusStopData { public Stop21() { super(21); } }
	public static class Stop22 extends BusStopData { public Stop22() { super(22); } }
	public static class Stop23 extends BusStopData { public Stop23() { super(23); } }
	public static class Stop24 extends BusStopData { public Stop24() { super(24); } }
	public static class Stop25 extends BusStopData { public Stop25() { super(25); } }
	public static class Stop26 extends BusStopData { public Stop26() { super(26); } }
	public static class Stop27 extends BusStopData { public Stop27() { super(27); } }
	public static class Stop28 extends BusStopData { public Stop28() { super(28); } }
	public static class Stop29 extends BusStopData { public Stop29() { super(29); } }
	public static class Stop30 extends BusStopData { public Stop30() { super(30); } }
	public static class Stop31 extends BusStopData { public Stop31() { super(31); } }
	public static class Stop32 extends BusStopData { public Stop32() { super(32); } }
	public static class Stop33 extends BusStopData { public Stop33() { super(33); } }
	public static class Stop34 extends BusStopData { public Stop34() { super(34); } }
	public static class Stop35 extends BusStopData { public Stop35() { super(35); } }
	public static class Stop36 extends BusStopData { public Stop36() { super(36); } }
	public static class Stop37 extends BusStopData { public Stop37() { super(37); } }
	public static class Stop38 extends BusStopData { public Stop38() { super(38); } }
	public static class Stop39 extends BusStopData { public Stop39() { super(39); } }
	public static class Stop40 extends BusStopData { public Stop40() { super(40); } }
	public static class Stop41 extends BusStopData { public Stop41() { super(41); } }
	public static class Stop42 extends BusStopData { public Stop42() { super(42); } }
	public static class Stop43 extends BusStopData { public Stop43() { super(43); } }
	public static class Stop44 extends BusStopData { public Stop44() { super(44); } }
	public static class Stop45 extends BusStopData { public Stop45() { super(45); } }
	public static class Stop46 extends BusStopData { public Stop46() { super(46); } }
	public static class Stop47 extends BusStopData { public Stop47() { super(47); } }
	public static class Stop48 extends BusStopData { public Stop48() { super(48); } }
	public static class Stop49 extends BusStopData { public Stop49() { super(49); } }
	public static class Stop50 extends BusStopData { public Stop50() { super(50); } }
	public static class Stop51 extends BusStopData { public Stop51() { super(51); } }
	public static class Stop52 extends BusStopData { public Stop52() { super(52); } }
	public static class Stop53 extends BusStopData { public Stop53() { super(53); } }
	public static class Stop54 extends BusStopData { public Stop54() { super(54); } }
	public static class Stop55 extends BusStopData { public Stop55() { super(55); } }
	public static class Stop56 extends BusStopData { public Stop56() { super(56); } }
	public static class Stop57 extends BusStopData { public Stop57() { super(57); } }
	public static class Stop58 extends BusStopData { public Stop58() { super(58); } }
	public static class Stop59 extends BusStopData { public Stop59() { super(59); } }
	public static class Stop60 extends BusStopData { public Stop60() { super(60); } }
	public static class Stop61 extends BusStopData { public Stop61() { super(61); } }
	public static class Stop62 extends BusStopData { public Stop62() { super(62); } }
	public static class Stop63 extends BusStopData { public Stop63() { super(63); } }
	public static class Stop64 extends BusStopData { public Stop64() { super(64); } }
	public static class Stop65 extends BusStopData { public Stop65() { super(65); } }
	public static class Stop66 extends BusStopData { public Stop66() { super(66); } }
	public static class Stop67 extends BusStopData { public Stop67() { super(67); } }
	public static class Stop68 extends BusStopData { public Stop68() { super(68); } }
	public static class Stop69 extends BusStopData { public Stop69() { super(69); } }
	public static class Stop70 extends BusStopData { public Stop70() { super(70); } }
	public static class Stop71 extends BusStopData { public Stop71() { super(71); } }
	public static class Stop72 extends BusStopData { public Stop72() { super(72); } }
	public static class Stop73 extends BusStopData { public Stop73() { super(73); } }
	public static class Stop74 extends BusStopData { public Stop74() { super(74); } }
	public static class Stop75 extends BusStopData { public Stop75() { super(75); } }
	public static class Stop76 extends BusStopData { public Stop76() { super(76); } }
	public static class Stop77 extends BusStopData { public Stop77() { super(77); } }
	public static class Stop78 extends BusStopData { public Stop78() { super(78); } }
	public static class Stop79 extends BusStopData { public Stop79() { super(79); } }
	public static class Stop80 extends BusStopData { public Stop80() { super(80); } }
	public static class Stop81 extends BusStopData { public Stop81() { super(81); } }
	public static class Stop82 extends BusStopData { public Stop82() { super(82); } }
	public static class Stop83 extends BusStopData { public Stop83() { super(83); } }
	public static class Stop84 extends BusStopData { public Stop84() { super(84); } }
	public static class Stop85 extends BusStopData { public Stop85() { super(85); } }
	public static class Stop86 extends BusStopData { public Stop86() { super(86); } }
	public static class Stop87 extends BusStopData { public Stop87() { super(87); } }
	public static class Stop88 extends BusStopData { public Stop88() { super(88); } }
	public static class Stop89 extends BusStopData { public Stop89() { super(89); } }
	public static class Stop90 extends BusStopData { public Stop90() { super(90); } }
	public static class Stop91 extends BusStopData { public Stop91() { super(91); } }
	public static class Stop92 extends BusStopData { public Stop92() { super(92); } }
	public static class Stop93 extends BusStopData { public Stop93() { super(93); } }
	public static class Stop94 extends BusStopData { public Stop94() { super(94); } }
	public static class Stop95 extends BusStopData { public Stop95() { super(95); } }
	public static class Stop96 extends BusStopData { public Stop96() { super(96); } }
	public static class Stop97 extends BusStopData { public Stop97() { super(97); } }
	public static class Stop98 extends BusStopData { public Stop98() { super(98); } }
	public static class Stop99 extends BusStopData { public Stop99() { super(99); } }
	/**
	 * Three-digit numbers continue the rule: Stop100 is busStopClasses[100] and calls super(100).
	 */
	public static class Stop100 extends BusStopData { public Stop100() { super(100); } }
	public static class Stop101 extends BusStopData { public Stop101() { super(101); } }
	public static class Stop102 extends BusStopData { public Stop102() { super(102); } }
	public static class Stop103 extends BusStopData { public Stop103() { super(103); } }
	public static class Stop104 extends BusStopData { public Stop104() { super(104); } }
	public static class Stop105 extends BusStopData { public Stop105() { super(105); } }
	public static class Stop106 extends BusStopData { public Stop106() { super(106); } }
	public static class Stop107 extends BusStopData { public Stop107() { super(107); } }
	public static class Stop108 extends BusStopData { public Stop108() { super(108); } }
	public static class Stop109 extends BusStopData { public Stop109() { super(109); } }
	public static class Stop110 extends BusStopData { public Stop110() { super(110); } }
	/**
	 * Stop111 is the last entry, so busStopClasses has 112 slots (0 to 111) and an index above 111
	 * throws ArrayIndexOutOfBoundsException; areaCodes, by contrast, is sized from Area.
	 */
	public static class Stop111 extends BusStopData { public Stop111() { super(111); } }

	/**
	 * Each RouteN passes N to model.BusRouteData and sits at busRouteClasses[N], mirroring the
	 * stop classes; e.g. busRouteClasses[5] is Route5, which calls super(5).
	 */
	public static class Route1 extends BusRouteData { public Route1() { super(1); } }
	public static class Route2 extends BusRouteData { public Route2() { super(2); } }
	public static class Route3 extends BusRouteData { public Route3() { super(3); } }
	public static class Route4 extends BusRouteData { public Route4() { super(4); } }
	public static class Route5 extends BusRouteData { public Route5() { super(5); } }
	public static class Route6 extends BusRouteData { public Route6() { super(6); } }
	public static class Route7 extends BusRouteData { public Route7() { super(7); } }
	public static class Route8 extends BusRouteData { public Route8() { super(8); } }
	public static class Route9 extends BusRouteData { public Route9() { super(9); } }
	public static class Route10 extends BusRouteData { public Route10() { super(10); } }
	public static class Route11 extends BusRouteData { public Route11() { super(11); } }
	public static class Route12 extends BusRouteData { public Route12() { super(12); } }
	public static class Route13 extends BusRouteData { public Route13() { super(13); } }
	public static class Route14 extends BusRouteData { public Route14() { super(14); } }
	public static class Route15 extends BusRouteData { public Route15() { super(15); } }
	public static class Route16 extends BusRouteData { public Route16() { super(16); } }
	public static class Route17 extends BusRouteData { public Route17() { super(17); } }
	public static class Route18 extends BusRouteData { public Route18() { super(18); } }
	public static class Route19 extends BusRouteData { public Route19() { super(19); } }
	public static class Route20 extends BusRouteData { public Route20() { super(20); } }
	public static class Route21 extends BusRouteData { public Route21() { super(21); } }
	public static class Route22 extends BusRouteData { public Route22() { super(22); } }
	public static class Route23 extends BusRouteData { public Route23() { super(23); } }
	public static class Route24 extends BusRouteData { public Route24() { super(24); } }
	public static class Route25 extends BusRouteData { public Route25() { super(25); } }
	public static class Route26 extends BusRouteData { public Route26() { super(26); } }
	public static class Route27 extends BusRouteData { public Route27() { super(27); } }
	public static class Route28 extends BusRouteData { public Route28() { super(28); } }
	public static class Route29 extends BusRouteData { public Route29() { super(29); } }
	public static class Route30 extends BusRouteData { public Route30() { super(30); } }
	public static class Route31 extends BusRouteData { public Route31() { super(31); } }
	public static class Route32 extends BusRouteData { public Route32() { super(32); } }
	public static class Route33 extends BusRouteData { public Route33() { super(33); } }
	public static class Route34 extends BusRouteData { public Route34() { super(34); } }
	public static class Route35 extends BusRouteData { public Route35() { super(35); } }
	public static class Route36 extends BusRouteData { public Route36() { super(36); } }
	public static class Route37 extends BusRouteData { public Route37() { super(37); } }
	public static class Route38 extends BusRouteData { public Route38() { super(38); } }
	public static class Route39 extends BusRouteData { public Route39() { super(39); } }
	public static class Route40 extends BusRouteData { public Route40() { super(40); } }
	public static class Route41 extends BusRouteData { public Route41() { super(41); } }
	public static class Route42 extends BusRouteData { public Route42() { super(42); } }
	public static class Route43 extends BusRouteData { public Route43() { super(43); } }
	public static class Route44 extends BusRouteData { public Route44() { super(44); } }
	public static class Route45 extends BusRouteData { public Route45() { super(45); } }
	public static class Route46 extends BusRouteData { public Route46() { super(46); } }
	public static class Route47 extends BusRouteData { public Route47() { super(47); } }
	public static class Route48 extends BusRouteData { public Route48() { super(48); } }
	public static class Route49 extends BusRouteData { public Route49() { super(49); } }
	public static class Route50 extends BusRouteData { public Route50() { super(50); } }
	public static class Route51 extends BusRouteData { public Route51() { super(51); } }
	public static class Route52 extends BusRouteData { public Route52() { super(52); } }
	public static class Route53 extends BusRouteData { public Route53() { super(53); } }
	public static class Route54 extends BusRouteData { public Route54() { super(54); } }
	public static class Route55 extends BusRouteData { public Route55() { super(55); } }
	public static class Route56 extends BusRouteData { public Route56() { super(56); } }
	public static class Route57 extends BusRouteData { public Route57() { super(57); } }
	public static class Route58 extends BusRouteData { public Route58() { super(58); } }
	public static class Route59 extends BusRouteData { public Route59() { super(59); } }
	public static class Route60 extends BusRouteData { public Route60() { super(60); } }
	public static class Route61 extends BusRouteData { public Route61() { super(61); } }
	public static class Route62 extends BusRouteData { public Route62() { super(62); } }
	public static class Route63 extends BusRouteData { public Route63() { super(63); } }
	public static class Route64 extends BusRouteData { public Route64() { super(64); } }
	public static class Route65 extends BusRouteData { public Route65() { super(65); } }
	public static class Route66 extends BusRouteData { public Route66() { super(66); } }
	public static class Route67 extends BusRouteData { public Route67() { super(67); } }
	public static class Route68 extends BusRouteData { public Route68() { super(68); } }
	public static class Route69 extends BusRouteData { public Route69() { super(69); } }
	public static class Route70 extends BusRouteData { public Route70() { super(70); } }
	public static class Route71 extends BusRouteData { public Route71() { super(71); } }
	public static class Route72 extends BusRouteData { public Route72() { super(72); } }
	public static class Route73 extends BusRouteData { public Route73() { super(73); } }
	public static class Route74 extends BusRouteData { public Route74() { super(74); } }
	public static class Route75 extends BusRouteData { public Route75() { super(75); } }
	public static class Route76 extends BusRouteData { public Route76() { super(76); } }
	public static class Route77 extends BusRouteData { public Route77() { super(77); } }
	public static class Route78 extends BusRouteData { public Route78() { super(78); } }
	public static class Route79 extends BusRouteData { public Route79() { super(79); } }
	public static class Route80 extends BusRouteData { public Route80() { super(80); } }
	public static class Route81 extends BusRouteData { public Route81() { super(81); } }
	public static class Route82 extends BusRouteData { public Route82() { super(82); } }
	public static class Route83 extends BusRouteData { public Route83() { super(83); } }
	public static class Route84 extends BusRouteData { public Route84() { super(84); } }
	public static class Route85 extends BusRouteData { public Route85() { super(85); } }
	public static class Route86 extends BusRouteData { public Route86() { super(86); } }
	public static class Route87 extends BusRouteData { public Route87() { super(87); } }
	public static class Route88 extends BusRouteData { public Route88() { super(88); } }
	public static class Route89 extends BusRouteData { public Route89() { super(89); } }
	public static class Route90 extends BusRouteData { public Route90() { super(90); } }
	public static class Route91 extends BusRouteData { public Route91() { super(91); } }
	public static class Route92 extends BusRouteData { public Route92() { super(92); } }
	public static class Route93 extends BusRouteData { public Route93() { super(93); } }
	public static class Route94 extends BusRouteData { public Route94() { super(94); } }
	public static class Route95 extends BusRouteData { public Route95() { super(95); } }
	public static class Route96 extends BusRouteData { public Route96() { super(96); } }
	public static class Route97 extends BusRouteData { public Route97() { super(97); } }
	public static class Route98 extends BusRouteData { public Route98() { super(98); } }
	public static class Route99 extends BusRouteData { public Route99() { super(99); } }
	/**
	 * Route100 is busRouteClasses[100]; the numbering has no gaps from 1 to 111.
	 */
	public static class Route100 extends BusRouteData { public Route100() { super(100); } }
	public static class Route101 extends BusRouteData { public Route101() { super(101); } }
	public static class Route102 extends BusRouteData { public Route102() { super(102); } }
	public static class Route103 extends BusRouteData { public Route103() { super(103); } }
	public static class Route104 extends BusRouteData { public Route104() { super(104); } }
	public static class Route105 extends BusRouteData { public Route105() { super(105); } }
	public static class Route106 extends BusRouteData { public Route106() { super(106); } }
	public static class Route107 extends BusRouteData { public Route107() { super(107); } }
	public static class Route108 extends BusRouteData { public Route108() { super(108); } }
	public static class Route109 extends BusRouteData { public Route109() { super(109); } }
	public static class Route110 extends BusRouteData { public Route110() { super(110); } }
	/**
	 * Last route class: busRouteClasses, like busStopClasses, ends at index 111, with index 0
	 * null, so area 0 has no route class.
	 */
	public static class Route111 extends BusRouteData { public Route111() { super(111); } }
}
