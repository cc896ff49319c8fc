package moe.matsuri.nb4a.utils

import libcore.StringBox

object Util {

    /** The text a libcore StringBox carries; empty when there is none. */
    fun getStringBox(b: StringBox?): String = b?.value ?: ""
}
