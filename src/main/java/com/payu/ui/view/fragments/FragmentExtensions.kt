package com.payu.ui.view.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity hosting this fragment, or null while the fragment is not attached.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
