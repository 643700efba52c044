package com.payu.ui

import com.payu.base.BaseApiLayer

/**
 * Holds the base library's api layer, set by whoever opens this module.
 */
object SdkUiInitializer {
    /**
     * Until this is set, loadCards fetches nothing and no listener answers.
     */
    var apiLayer: BaseApiLayer? = null
}
