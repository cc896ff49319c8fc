package io.nekohasekai.sagernet.ui

class GroupFragmentSupplier(
    private val fragment: ConfigurationFragment.GroupFragment,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        // classId 0 runs parentSelect; every other value runs parentSelectedItem.
        return when (classId) {
            0 -> fragment.parentSelect()
            else -> fragment.parentSelectedItem()
        }
    }
}
