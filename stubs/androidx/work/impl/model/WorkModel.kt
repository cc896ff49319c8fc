// Stand-ins for WorkManager model classes (androidx.work:work-runtime, not served): a work id with its
// generation, and the generated DAO's insertion adapter bound to its database.
package androidx.work.impl.model

import androidx.work.impl.WorkDatabase_Impl

data class WorkGenerationalId(val workSpecId: String, val generation: Int)

class `WorkTagDao_Impl$1`(val database: WorkDatabase_Impl, val kind: Int)
