/*
 * Runs the shared TagoServerTest checks for Area.JANGSEONG.
 */
package replacement

import net.velrotor.kotlin.koreabus.model.Area

class JangseongServerTest : TagoServerTest(Area.JANGSEONG)
