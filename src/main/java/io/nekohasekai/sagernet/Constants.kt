/*
 * Holds the strings DataStore uses as preference keys and the integer codes stored in a group's
 * type and order. Saved data is found only by these exact values, so changing one leaves data
 * stored under the old value unread.
 */
package io.nekohasekai.sagernet

/** Keys of the settings held in [io.nekohasekai.sagernet.database.DataStore]'s stores. */
object Key {
    /**
     * PROFILE_GROUP is kept in the profile cache store; the other keys are kept in the
     * configuration store.
     */
    const val PROFILE_ID = "profileId"
    const val PROFILE_GROUP = "profileGroup"
    const val PROFILE_CURRENT = "profileCurrent"
    const val SELECTED_GROUP = "selectedGroup"
    const val MIXED_PORT = "mixedPort"
    const val CONNECTION_TEST_URL = "connectionTestURL"
    const val CONNECTION_TEST_CONCURRENT = "connectionTestConcurrent"
}

/** [io.nekohasekai.sagernet.database.ProxyGroup.type]. */
object GroupType {
    const val BASIC = 0
    const val SUBSCRIPTION = 1
}

/** [io.nekohasekai.sagernet.database.ProxyGroup.order]: how a group's profiles are listed. */
object GroupOrder {
    const val ORIGIN = 0
    const val BY_NAME = 1
    const val BY_DELAY = 2
}
