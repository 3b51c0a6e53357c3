/*
 * Runs the shared BusInfoFamilyTest checks for GWANGYANG and Area.GWANGYANG.
 */
package replacement

import net.velrotor.kotlin.koreabus.model.Area

class GwangyangServerTest : BusInfoFamilyTest("GWANGYANG", Area.GWANGYANG)
