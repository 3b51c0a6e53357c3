/*
 * Runs MokpoFamilyTest's checks with the MUAN data set and provider.
 */
package replacement

import net.velrotor.kotlin.koreabus.model.Area

class MuanServerTest : MokpoFamilyTest("MUAN", Area.MUAN)
