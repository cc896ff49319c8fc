package io.nekohasekai.sagernet.ui

class GroupFragmentSupplier(
    private val fragment: ConfigurationFragment.GroupFragment,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        // classId 0 runs firstAction; every other value runs secondAction.
        return when (classId) {
            0 -> fragment.firstAction()
            else -> fragment.secondAction()
        }
    }
}
