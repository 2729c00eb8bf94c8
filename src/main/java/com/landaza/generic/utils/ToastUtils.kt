/*
 * Shows toasts using the context from LandaZa.getContext(), so callers need no Context of their
 * own; the two public methods differ only in duration.
 */
package com.landaza.generic.utils

import android.widget.Toast

import com.landaza.generic.LandaZa

object ToastUtils {
    @JvmStatic
    fun showQuickToast(message: String) = showToast(message, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showLongToast(message: String) = showToast(message, Toast.LENGTH_LONG)

    private fun showToast(message: String, duration: Int) = Toast.makeText(LandaZa.getContext(), message, duration).show()
}
