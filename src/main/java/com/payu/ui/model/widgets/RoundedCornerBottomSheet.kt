/*
 * Its layout comes from the "layoutId" argument, and the callback fills it in once the view
 * exists; a cancel by the user is passed to the same callback.
 */
package com.payu.ui.model.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet that inflates the layout given under "layoutId" and hands its view to its
 * [BottomSheetCallback].
 */
class RoundedCornerBottomSheet : BottomSheetDialogFragment() {

    /**
     * This is a plain field, so a sheet the system re-creates from saved state has no callback and
     * shows the bare layout.
     */
    private var callback: BottomSheetCallback? = null

    fun setCallback(callback: BottomSheetCallback) {
        this.callback = callback
    }

    /**
     * Arguments must be set before the sheet is shown, since requireArguments throws without them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(requireArguments().getInt("layoutId"), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callback?.bindDeleteSheetView(view, this)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onDeleteCancelled()
    }

    interface BottomSheetCallback {
        fun bindDeleteSheetView(view: View, bottomSheet: RoundedCornerBottomSheet)
        fun onDeleteCancelled()
    }
}
