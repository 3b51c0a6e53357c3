/*
 * Reuses the Mokpo provider's behavior, overriding only the area and sub-area code.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Area

class MuanDataProvider : MokpoDataProvider() {
    override val area get() = Area.MUAN
    override val subAreaCode get() = "339"
}
