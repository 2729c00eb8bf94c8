/*
 * Lets a fragment ask its host to start login, passing an optional source.
 */
package com.landaza.generic.interfaces

interface FragmentListener {
    fun callLoginForResult(source: String?)
}
