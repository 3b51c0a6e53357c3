/*
 * Runs every TagoServerTest check against the TONGYEONG area.
 */
package replacement

import net.velrotor.kotlin.koreabus.model.Area

class TongyeongServerTest : TagoServerTest(Area.TONGYEONG)
