package com.payu.ui.model.models

import androidx.fragment.app.Fragment

/**
 * Asks the hosting activity to show [fragment].
 */
class NavigationEvent {
    /**
     * Null leaves the activity on its current screen.
     */
    var fragment: Fragment? = null
}
