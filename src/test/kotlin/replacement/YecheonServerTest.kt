package replacement

import net.velrotor.kotlin.koreabus.model.Area

/** Yecheon's models are Andong's with bus.ycg.kr and govCd 370. */
class YecheonServerTest : AndongServerTest() {
    override val area = Area.YECHEON
}
