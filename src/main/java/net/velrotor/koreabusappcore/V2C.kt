/*
 * Converts between the app-core bus models and the koreabus library models, and keeps the table of
 * per-area data providers. The `v2` overloads copy an app BusStop or Route into a library DTO. The
 * `v1` overloads go the other way and also turn arrival records into display text and
 * `ArrivalInfo` rows. The Result-taking helpers unwrap a provider result, run `fix()` on it, and
 * map it to app models. The provider map is built once, when the companion is first used, and
 * every caller shares it.
 */
package net.velrotor.koreabusappcore

import com.google.gson.JsonParser
import net.velrotor.koreabusappcore.model.ArrivalInfo
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStopRouteArrival
import net.velrotor.kotlin.koreabus.dataprovider.AsanDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.BoseongDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.BusStops
import net.velrotor.kotlin.koreabus.dataprovider.BusanDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.ChangwonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.CheonanDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.CheongjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.ChilgokDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.ChuncheonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.ChungjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.DaeguDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.DaejeonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GangneungDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GeojeDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GimcheonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GimhaeDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GongjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GumiDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GwangjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GwangyangDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GyeonggiDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GyeongjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.GyeongsanDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.HampyeongDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.IncheonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.JecheonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.JejuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.JeonjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.JinjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.MokpoDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.MuanDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.PohangDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.Result
import net.velrotor.kotlin.koreabus.dataprovider.Routes
import net.velrotor.kotlin.koreabus.dataprovider.SacheonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.SejongDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.SeoulDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.SuncheonDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.TagoDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.UlsanDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.WonjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.YeosuDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.fix
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.toHourMinuteString
import net.velrotor.kotlin.utility.toMinutesSeconds
import unnamed.MiryangDataProvider

class V2C {
    /**
     * All state and behaviour live in the companion, so callers use these functions without
     * creating an instance.
     */
    companion object {
        /**
         * Built once, on the companion's first access; every later lookup reads this same map.
         */
        private val providers: Map<Area, DataProvider> =
            initDataProviders()

        /**
         * Returns the same map instance on every call, typed as a read-only Map.
         */
        val dataProviders: Map<Area, DataProvider>
            get() = providers

        private fun initDataProviders(): Map<Area, DataProvider> {
            // Areas with their own provider. An area listed here is never replaced by the TAGO
            // fallback below, because that fallback skips any key already present.
            val providers = mutableMapOf<Area, DataProvider>(
                Area.INCHEON to IncheonDataProvider(),
                Area.SEOUL to SeoulDataProvider(),
                Area.GYEONGGI to GyeonggiDataProvider(),
                Area.CHEONGJU to CheongjuDataProvider(),
                Area.DAEJEON to DaejeonDataProvider(),
                Area.BUSAN to BusanDataProvider(),
                Area.ULSAN to UlsanDataProvider(),
                Area.GWANGJU to GwangjuDataProvider(),
                Area.DAEGU to DaeguDataProvider(),
                Area.CHEONAN to CheonanDataProvider(),
                Area.GIMHAE to GimhaeDataProvider(),
                Area.POHANG to PohangDataProvider(),
                Area.JEONJU to JeonjuDataProvider(),
                Area.CHANGWON to ChangwonDataProvider(),
                Area.CHUNCHEON to ChuncheonDataProvider(),
                Area.GIMCHEON to GimcheonDataProvider(),
                Area.SEJONG to SejongDataProvider(),
                Area.SACHEON to SacheonDataProvider(),
                Area.GYEONGJU to GyeongjuDataProvider(),
                Area.HAMPYEONG to HampyeongDataProvider(),
                Area.GANGNEUNG to GangneungDataProvider(),
                Area.WONJU to WonjuDataProvider(),
                Area.CHUNGJU to ChungjuDataProvider(),
                Area.JINJU to JinjuDataProvider(),
                Area.YEOSU to YeosuDataProvider(),
                Area.GEOJE to GeojeDataProvider(),
                Area.ASAN to AsanDataProvider(),
                Area.GONGJU to GongjuDataProvider(),
                Area.SUNCHEON to SuncheonDataProvider(),
                Area.BOSEONG to BoseongDataProvider(),
                Area.MOKPO to MokpoDataProvider(),
                Area.MUAN to MuanDataProvider(),
                Area.JEJU to JejuDataProvider(),
                Area.JECHEON to JecheonDataProvider(),
                Area.GYEONGSAN to GyeongsanDataProvider(),
                Area.CHILGOK to ChilgokDataProvider(),
                Area.MIRYANG to MiryangDataProvider(),
                Area.GUMI to GumiDataProvider(),
                Area.GWANGYANG to GwangyangDataProvider(),
            )
            // Areas without a dedicated provider fall back to TAGO
            Area.values().filter {
                // Only areas that have a TAGO admin ID and no entry yet get a fallback. An area
                // with a null tagoAdminID and no dedicated provider gets no entry, so looking it
                // up returns null.
                it.tagoAdminID != null && !providers.containsKey(it)
            }.forEach {
                // Each fallback provider is built with its own area.
                providers[it] = TagoDataProvider(it)
            }
            return providers
        }

        /**
         * Copies the app bus stop field by field into a new library BusStop. The meta string is
         * parsed into a JsonObject, and the subclass hook runs last.
         */
        fun v2(busStop: net.velrotor.koreabusappcore.model.BusStop): BusStop {
            return busStop.let {
                val dtoModel = BusStop()
                dtoModel.databaseID = it._id
                dtoModel.area = it.area

                dtoModel.busStopID = it.bstopId
                dtoModel.shortBusStopID = it.shortBstopId
                dtoModel.name = it.bstopNm
                dtoModel.direction = it.direction
                dtoModel.longitude = it.longitude
                dtoModel.latitude = it.latitude
                dtoModel.isSearchRequiredWhenReloadFailed = it.isSearchRequiredWhenReloadFailed

                try {
                    // If parsing throws, for example on malformed text or JSON that is not an
                    // object, the exception is swallowed and meta keeps whatever value `BusStop()`
                    // gave it.
                    dtoModel.meta = JsonParser.parseString(it.meta).asJsonObject
                } catch (e: Exception) { }

                // Runs after the base fields are copied, so the hook can read or overwrite them.
                it.additionalTransformTo(dtoModel)

                dtoModel
            }
        }

        /**
         * `createInstance` chooses the app model for the area. Meta is written back as a JSON
         * string, and each library arrival record becomes one message string built by
         * `v1(BusStop.ArrivalInfo)`.
         */
        fun v1(busStop: BusStop): net.velrotor.koreabusappcore.model.BusStop {
            return net.velrotor.koreabusappcore.model.BusStop.createInstance(busStop.area).apply {
                _id = busStop.databaseID
                bstopId = busStop.busStopID
                shortBstopId = busStop.shortBusStopID
                bstopNm = busStop.name
                direction = busStop.direction
                // Missing coordinates become 0.0.
                longitude = busStop.longitude ?: 0.0
                latitude = busStop.latitude ?: 0.0
                meta = busStop.meta?.toString()

                isSearchRequiredWhenReloadFailed =
                    busStop.isSearchRequiredWhenReloadFailed

                busStop.arrivalInfos.forEach{
                    // Messages are added in the same order as `busStop.arrivalInfos`.
                    addArrivalMesage(v1(it))
                }

                // Runs after the arrival messages are added, so the hook sees the finished object.
                additionalTransformFrom(busStop)
            }
        }

        /**
         * Mirrors the bus stop `v2`: it copies the route fields, parses meta with the same
         * swallow-on-failure rule, and then calls the subclass hook.
         */
        fun v2(route: net.velrotor.koreabusappcore.model.Route): Route {
            return route.let {
                val dtoModel = Route()
                dtoModel.databaseID = it._id
                dtoModel.area = it.area

                dtoModel.routeID = it.routeId
                dtoModel.name = it.routeNo
                dtoModel.type = it.routeType
                dtoModel.direction = it.routeDir
                dtoModel.isSearchRequiredWhenReloadFailed = it.isSearchRequiredWhenReloadFailed

                try {
                    dtoModel.meta = JsonParser.parseString(it.meta).asJsonObject
                } catch (e: Exception) { }

                it.additionalTransformTo(dtoModel)

                dtoModel
            }
        }
        fun v1(route: Route): net.velrotor.koreabusappcore.model.Route {
            // When the route has no direction, one is built from the stop names. For example,
            // first "A", waypoint null and last "B" give "A ~ B". If all three names are null, the
            // result is null.
            var direction = if (String.isEmpty(route.direction)) {
                if (route.firstBusStopName == null &&
                    route.waypointName == null &&
                    route.lastBusStopName == null) null
                else
                    listOfNotNull(route.firstBusStopName, route.waypointName, route.lastBusStopName)
                        .joinToString(separator = " ~ ")
            } else {
                route.direction
            }

            // Joining can still give an empty string. For example, if firstBusStopName is "" and
            // the other two are null, the joined text is "". This step turns such a result into
            // null.
            if (String.isEmpty(direction)) direction = null

            return net.velrotor.koreabusappcore.model.Route.createInstance(route.area).apply {
                _id = route.databaseID
                routeId = route.routeID
                routeNo = route.name
                routeType = route.type
                routeDir = direction
                meta = route.meta?.toString()

                isSearchRequiredWhenReloadFailed =
                    route.isSearchRequiredWhenReloadFailed

                // The list is cleared first, so the route ends up holding only the converted
                // arrivals and nothing `createInstance` may have put there.
                arrivalInfos.clear()
                arrivalInfos.addAll(v1(route.arrivalInfos))

                additionalTransformFrom(route)
            }
        }

        /**
         * Builds up to two lines. The first is a sentence for the arrival state; the second is the
         * comma-joined attributes. For example, state arrived with isLowBus true and busNumber
         * "1234" gives the state sentence, a newline, then "저상버스, 버스번호: 1234".
         */
        fun v1(arrivalInfo: BusStop.ArrivalInfo): String {
            // 버스 도착정보에 따른 텍스트
            val textContent: String? = when (arrivalInfo.state) {
                // Any state other than these three produces no sentence line.
                BusStop.ArrivalInfo.State.willArrive -> "버스가 이 정류소에 도착 예정입니다."
                BusStop.ArrivalInfo.State.arrived -> "버스가 이 정류소를 지나고 있습니다."
                BusStop.ArrivalInfo.State.left -> "버스가 이 정류소를 출발하였습니다."
                else -> null
            }

            // costomComponents
            val components = mutableListOf<String>()

            // isLowBus
            if (arrivalInfo.isLowBus == true) components.add("저상버스")
            // isLastBus
            if (arrivalInfo.isLastBus == true) components.add("막차")
            // 혼잡도
            arrivalInfo.congestion?.run { components.add(this) }
            // 남은 좌석수
            arrivalInfo.remainingSeatCount?.toInt()?.run {
                // Negative seat counts are left out.
                if (this >= 0) components.add("남은좌석수: $this")
            }
            // 버스번호
            arrivalInfo.busNumber?.run { components.add("버스번호: $this") }

            // 추가 콤포넌트
            components.addAll(arrivalInfo.additionalComponents)

            // generation
            val listContent = mutableListOf<String>()

            // The state sentence always comes before the attribute line.
            if(textContent != null) listContent.add(textContent)
            if(components.isNotEmpty()) listContent.add(components.joinToString(", "))

            // Returns an empty string when there is neither a sentence nor any attribute.
            return listContent.joinToString("\n")
        }

        /**
         * Turns a route arrival record into text, a style and a sort priority. Attributes are
         * added in a fixed order and joined with commas. Style becomes NEGATIVE if the service has
         * ended, is preparing or is unknown, or if the bus has already passed this stop.
         */
        fun v1(arrivalInfo: Route.ArrivalInfo): ArrivalInfo {
            var layoutIsPositive = true
            // 텍스트 컨텐츠
            val listContent = mutableListOf<String>()
            // 콤포넌트
            val components = mutableListOf<String>()

            // 곧도착
            if (arrivalInfo.isWillArriveSoon == true) {
                components.add("곧 도착")
            }
            // 추정시간
            arrivalInfo.estimatedSeconds?.run {
                components.add("도착예정: 약 ${this.toInt().toMinutesSeconds()} 후")
            }
            // 남은정류소수
            arrivalInfo.estimatedBusStopCount?.toInt()?.let {
                // A negative count means the bus is past the stop. It only produces text when
                // isLeaved is true; otherwise a negative count adds nothing.
                if (it >= 0) {
                    components.add("남은정류소: ${it}개")
                } else if (arrivalInfo.isLeaved == true) {
                    // The count is shown with its sign flipped, so -2 prints as 2. This line goes
                    // into listContent before the attribute line, so it becomes the first line of
                    // the text.
                    listContent.add("이 정류소를 떠난 버스가 ${-it}번째 정류소 이후를 지나고 있습니다.")
                    layoutIsPositive = false
                }
            }
            // 현위치
            arrivalInfo.currentBusStop?.name?.run { components.add("현위치: $this") }
            // 출발예정
            arrivalInfo.scheduledTimeToStart?.run { components.add("출발예정: ${this.toLong().toHourMinuteString()}") }

            // 운행종료, 기점출발, 출발대기
            if (arrivalInfo.isEnd == true) {
                components.add("운행종료")
                // Marks the row NEGATIVE; the "운행종료" flag is still listed with the other
                // attributes.
                layoutIsPositive = false
            }
            if (arrivalInfo.isStartedFromFirst == true) {
                components.add("기점출발")
            }
            if (arrivalInfo.isReadyToStart == true) {
                components.add("출발대기")
            }
            if (arrivalInfo.isPreparing == true) {
                components.add("운행준비중")
                // Marks the row NEGATIVE, like the end-of-service flag.
                layoutIsPositive = false
            }
            if (arrivalInfo.isUnknown == true) {
                components.add("정보없음")
                // Marks the row NEGATIVE, like the end-of-service flag.
                layoutIsPositive = false
            }

            // 막차
            if (arrivalInfo.isLastBus == true) {
                components.add("막차")
            }
            // 진행방향
            arrivalInfo.direction?.run { components.add("방면: $this") }
            // 저상버스
            if (arrivalInfo.isLowBus == true) {
                components.add("저상버스")
            }
            // 남은 좌석수
            arrivalInfo.remainingSeatCount?.toInt()?.run { if(this >= 0) components.add("남은좌석수: $this") }
            // 혼잡도
            arrivalInfo.congestion?.run { components.add(this) }
            // 차량번호
            arrivalInfo.busNumber?.run { components.add("차량번호: $this") }
            // 추가 콤포넌트
            components.addAll(arrivalInfo.additionalComponents)

            // generation
            var textContentStyle = BaseInfo.Content.Style.POSITIVE
            // One negative flag from any of the checks above is enough to make the whole row
            // NEGATIVE.
            if(!layoutIsPositive) textContentStyle = BaseInfo.Content.Style.NEGATIVE
            // Every attribute ends up on one comma-separated line, placed after the departed-bus
            // sentence if there is one.
            if(components.isNotEmpty()) listContent.add(components.joinToString(", "))

            var priority = 0
            // Priority comes from the first of these that holds: arriving soon 30, estimated
            // seconds 29, remaining-stop count 28, scheduled start 27, otherwise 0. If both
            // seconds and a stop count are set, the result is 29. A negative stop count still
            // counts as non-null and gives 28.
            if(arrivalInfo.isWillArriveSoon == true) {
                priority = 30
            } else if(arrivalInfo.estimatedSeconds != null) {
                priority = 29
            } else if(arrivalInfo.estimatedBusStopCount != null) {
                priority = 28
            } else if(arrivalInfo.scheduledTimeToStart != null) {
                priority = 27
            }

            return ArrivalInfo(
                listContent.joinToString("\n"),
                textContentStyle,
                priority
            )
        }

        /**
         * Returns null when the result has no value; otherwise the array goes through `fix()` and
         * is then joined by `InfoElement.toString`.
         */
        fun v1(result: Result<Array<InfoElement>?>): String? {
            return result.value?.toList()?.fix()?.let {
                InfoElement.toString(it)
            }
        }

        /**
         * Converts each record with `v1(Route.ArrivalInfo)`, keeping the input order.
         */
        fun v1(arrivalInfos: List<Route.ArrivalInfo>): List<ArrivalInfo> = arrivalInfos.map { v1(it) }

        fun v1Routes(result: Result<Routes?>): List<net.velrotor.koreabusappcore.model.Route> {
            // The return value of `fix()` is discarded, so only changes it makes to `result.value`
            // itself reach the mapping below.
            result.value?.fix()
            // A null value or a null list both give an empty list, so the caller cannot tell a
            // failed result from one with no routes.
            return result.value?.list?.map { v1(it) } ?: emptyList()
        }

        fun v1BusStops(result: Result<BusStops?>): List<net.velrotor.koreabusappcore.model.BusStop> {
            // As in `v1Routes`, only in-place changes from `fix()` affect the mapping.
            result.value?.fix()
            return result.value?.list?.map { v1(it) } ?: emptyList()
        }

        /**
         * Unlike `v1Routes` and `v1BusStops`, a missing value gives null here, not an empty list.
         */
        fun v1ArrivalInfo(result: Result<List<Route.ArrivalInfo>?>): List<ArrivalInfo>? = result.value?.let { v1(it) }

        /**
         * Same as the array overload, except the list goes to `fix()` directly.
         */
        fun v1RouteInfo(result: Result<List<InfoElement>?>): String? {
            return result.value?.fix()?.let {
                InfoElement.toString(it)
            }
        }

        /**
         * Sets the area on any item that implements either support type, checking both
         * independently. For a BusStopRouteArrival, it also recurses into its bus stop and route
         * so they get the same area.
         */
        fun setAreaForV2Support(item: BaseInfo, area: Area) {
            (item as? BusStopV2Support)?.area = area
            (item as? RouteV2Support)?.area = area
            if (item is BusStopRouteArrival) {
                setAreaForV2Support(item.busStop,area)
                setAreaForV2Support(item.route,area)
            }
        }
    }
}
