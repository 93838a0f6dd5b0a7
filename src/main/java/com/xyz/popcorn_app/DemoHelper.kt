package com.xyz.popcorn_app

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

/**
 * Asks the device's OAID service (MSA) for the OAID and hands it to [appIdsUpdater]. [lib] names
 * the service's native library; the service in this build has none, so nothing is loaded.
 */
class DemoHelper(private val appIdsUpdater: AppIdsUpdater?, val lib: String) : IIdentifierListener {

    fun getDeviceIds(context: Context) {
        MdidSdkHelper.InitSdk(context, true, this)
    }

    override fun onSupport(supplier: IdSupplier?) {
        appIdsUpdater?.onIdsValid(supplier?.oaid)
    }

    interface AppIdsUpdater {
        fun onIdsValid(ids: String?)
    }
}
