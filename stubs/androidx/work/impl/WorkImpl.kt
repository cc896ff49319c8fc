// Stand-ins for WorkManager internals (androidx.work:work-runtime, not served): the scheduler's handler,
// an operation's state holders, the start/stop token and the generated work database, with the members
// the app calls.
package androidx.work.impl

import android.database.Cursor
import android.os.CancellationSignal
import android.os.Handler
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.work.impl.model.WorkGenerationalId

class DefaultRunnableScheduler(val mHandler: Handler)

/** [mOperationState] holds the callback wrappers by callback; [mOperationFuture] is the callback handler. */
class OperationImpl(handler: Handler?) {
    /**
     * WorkManager keeps a state LiveData and a future here; this stub keeps an empty HashMap and
     * the handler.
     */
    val mOperationState: Any = HashMap<Any, Any>()
    val mOperationFuture: Any? = handler
}

class StartStopToken(val id: WorkGenerationalId)

/** The work database over an open SQLite helper. */
class WorkDatabase_Impl(private val helper: SupportSQLiteOpenHelper) {
    /** This database runs no suspending transactions, so no call can be inside one. */
    fun assertNotSuspendingTransaction() {}

    fun query(query: SupportSQLiteQuery, signal: CancellationSignal?): Cursor =
        helper.writableDatabase.query(query, signal)
}
