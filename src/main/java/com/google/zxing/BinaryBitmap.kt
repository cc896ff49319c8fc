package com.google.zxing

import android.content.Context
import android.database.Cursor
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.View

import androidx.camera.camera2.internal.Camera2CameraImpl.CameraAvailability
import androidx.camera.camera2.internal.`Camera2DeviceSurfaceManager$$ExternalSyntheticLambda0`
import androidx.camera.camera2.internal.CameraBurstCaptureCallback
import androidx.camera.camera2.internal.CaptureCallbackAdapter
import androidx.camera.camera2.internal.SupportedSurfaceCombination
import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat
import androidx.camera.camera2.internal.compat.CameraDeviceCompat.StateCallbackExecutorWrapper
import androidx.camera.camera2.internal.compat.CameraManagerCompat
import androidx.camera.camera2.internal.compat.CameraManagerCompat.AvailabilityCallbackExecutorWrapper
import androidx.camera.core.AutoValue_SurfaceRequest_Result
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.SurfaceRequest.RequestCancelledException
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.SessionConfig.ValidatingBuilder
import androidx.camera.core.impl.UseCaseAttachState.UseCaseAttachInfo
import androidx.camera.core.impl.utils.executor.SequentialExecutor
import androidx.camera.core.impl.utils.futures.FutureCallback
import androidx.core.util.Consumer
import androidx.core.util.Preconditions
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.DefaultRunnableScheduler
import androidx.work.impl.OperationImpl
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.`WorkTagDao_Impl$1`

import com.google.android.material.internal.ViewUtils
import com.google.zxing.common.BitArray
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.GlobalHistogramBinarizer

import java.util.Collections

/**
 * Holds two values whose roles depend on [classId].
 */
class BinaryBitmap(@JvmField val classId: Int, @JvmField var binarizer: Any?,
    @JvmField var matrix: Any?) : NestedScrollView.OnScrollChangeListener, FutureCallback<Void>,
    Preference.OnPreferenceClickListener, OnApplyWindowInsetsListener {

    /**
     * A null binarizer is rejected here rather than at first use.
     */
    constructor(binarizer: GlobalHistogramBinarizer?) : this(
        0,
        binarizer ?: throw IllegalArgumentException("Binarizer must be non-null."),
        null
    )

    val blackMatrix: BitMatrix?
        /**
         * @return The 2D array of bits for the image, lazily constructing if necessary.
         */
        @Throws(NotFoundException::class)
        get() {
            // The matrix is created on demand the first time it is requested, then cached.
            if (matrix == null) {
                // If the binarizer throws NotFoundException, matrix stays null and the next call
                // tries again.
                matrix = (binarizer as GlobalHistogramBinarizer).blackMatrix
            }
            return matrix as BitMatrix?
        }

    /**
     * Converts one row of luminance data to 1 bit data, sharpening it before comparing it
     * against the estimated black point.
     *
     * @param row A preallocated array. If too small, a new one is created, otherwise it is cleared.
     * Always use the returned object.
     * @param y The row of the image to be fetched, expressed as an index from 0
     * @return The array of bits for this row of the image
     * @throws NotFoundException if row can't be binarized
     */
    @Throws(NotFoundException::class)
    fun getBlackRow(row: BitArray, y: Int): BitArray {
        val histogramBinarizer = binarizer as GlobalHistogramBinarizer
        val source = histogramBinarizer.luminanceSource
        val width = source.width
        var result = row
        if (result.size < width) {
            result = BitArray(width)
        } else {
            // A reused row is zeroed because the loops below only set dark pixels and never clear
            // light ones.
            result.clear()
        }
        // The luminance source hands back a fresh row buffer and the buckets start at zero, so
        // nothing carries over from the previous row.
        val buckets = IntArray(32)
        val rowLuminances = source.getRow(y, null)
        for (x in 0 until width) {
            // Shifting a luminance of 0..255 right by 3 picks one of the 32 buckets. For example,
            // 200 lands in bucket 25.
            buckets[(rowLuminances[x].toInt() and 0xff) shr 3]++
        }
        val blackPoint = estimateBlackPoint(buckets)
        if (width < 3) {
            // Too narrow to sharpen: compare each pixel directly.
            for (x in 0 until width) {
                if ((rowLuminances[x].toInt() and 0xff) < blackPoint) {
                    result.set(x)
                }
            }
        } else {
            var left = rowLuminances[0].toInt() and 0xff
            var center = rowLuminances[1].toInt() and 0xff
            // Only x from 1 to width-2 can be set, so the first and last pixels always stay white.
            // Example: neighbours 120, 40, 120 give (160-240)/2 = -40, which is dark. A flat run
            // of 200 gives (800-400)/2 = 200, the pixel's own value.
            for (x in 1 until width - 1) {
                val right = rowLuminances[x + 1].toInt() and 0xff
                // Sharpen with a -1 4 -1 kernel, halved.
                if (((center shl 2) - left - right) / 2 < blackPoint) {
                    result.set(x)
                }
                left = center
                center = right
            }
        }
        return result
    }

    // What zxing's readers call on a bitmap.
    val width: Int get() = (binarizer as GlobalHistogramBinarizer).width

    val height: Int get() = (binarizer as GlobalHistogramBinarizer).height

    @Throws(NotFoundException::class)
    fun getBlackRow(y: Int, row: BitArray?): BitArray = getBlackRow(row ?: BitArray(width), y)

    val isRotateSupported: Boolean
        get() = (binarizer as GlobalHistogramBinarizer).luminanceSource.isRotateSupported

    fun rotateCounterClockwise(): BinaryBitmap {
        val binarizer = binarizer as GlobalHistogramBinarizer
        return BinaryBitmap(binarizer.createBinarizer(
            binarizer.luminanceSource.rotateCounterClockwise()) as GlobalHistogramBinarizer)
    }

    private companion object {
        /**
         * Picks the valley between the two highest, far-apart peaks of a 32-bucket histogram;
         * peaks closer than 2 buckets mean a flat row, which has no black point.
         */
        @Throws(NotFoundException::class)
        fun estimateBlackPoint(buckets: IntArray): Int {
            var firstPeak = 0
            for (x in buckets.indices) if (buckets[x] > buckets[firstPeak]) firstPeak = x
            val maxBucketCount = buckets[firstPeak]
            var secondPeak = 0
            var secondPeakScore = 0
            for (x in buckets.indices) {
                val distance = x - firstPeak
                val score = buckets[x] * distance * distance
                if (score > secondPeakScore) {
                    secondPeak = x
                    secondPeakScore = score
                }
            }
            if (firstPeak > secondPeak) firstPeak = secondPeak.also { secondPeak = firstPeak }
            if (secondPeak - firstPeak <= buckets.size / 16) throw NotFoundException.getNotFoundInstance()
            var bestValley = secondPeak - 1
            var bestValleyScore = -1
            for (x in secondPeak - 1 downTo firstPeak + 1) {
                val fromFirst = x - firstPeak
                val score = fromFirst * fromFirst * (secondPeak - x) * (maxBucketCount - buckets[x])
                if (score > bestValleyScore) {
                    bestValley = x
                    bestValleyScore = score
                }
            }
            return bestValley shl 3
        }
    }

    constructor(source: Context, matrix: OperationImpl) : this(5,
        source.getSystemService(Context.CAMERA_SERVICE) as CameraManager?, matrix)

    constructor(binarizer: String) : this(7, binarizer, HashMap<String, UseCaseAttachInfo>())

    @Throws(CameraUnavailableException::class)
    constructor(context: Context, cameraManager: Any?, cameraIds: LinkedHashSet<String>) : this(
        3,
        HashMap<String, SupportedSurfaceCombination>(),
        `Camera2DeviceSurfaceManager$$ExternalSyntheticLambda0`(0)
    ) {
        // A manager that is already a compat instance is used as is; otherwise one is built from
        // the context.
        val compat = if (cameraManager is CameraManagerCompat) cameraManager
            else CameraManagerCompat.from(context, Handler(Looper.getMainLooper()))
        for (cameraId in cameraIds) {
            // Builds one surface combination per camera id. If one throws
            // CameraUnavailableException, the whole constructor fails.
            val combination = SupportedSurfaceCombination(context, cameraId, compat,
                matrix as `Camera2DeviceSurfaceManager$$ExternalSyntheticLambda0`)
            @Suppress("UNCHECKED_CAST")
            (binarizer as HashMap<String, SupportedSurfaceCombination>)[cameraId] = combination
        }
    }

    constructor(binarizer: WorkDatabase_Impl) : this(1, binarizer, `WorkTagDao_Impl$1`(binarizer, 1))

    constructor(colors: ArrayList<*>, offsets: ArrayList<*>) : this(9, IntArray(colors.size),
        FloatArray(colors.size)) {
        // offsets needs at least as many entries as colors, and the entries must be Int and Float,
        // or the casts and lookups throw.
        for (i in 0 until colors.size) {
            (binarizer as IntArray)[i] = colors[i] as Int
            (matrix as FloatArray)[i] = offsets[i] as Float
        }
    }

    /**
     * Two colors sit at offsets 0 and 1, and a third goes in the middle at 0.5.
     */
    constructor(start: Int, end: Int) : this(9, intArrayOf(start, end), floatArrayOf(0.0f, 1.0f))

    constructor(start: Int, center: Int, end: Int) : this(9, intArrayOf(start, center, end),
        floatArrayOf(0.0f, 0.5f, 1.0f))

    /**
     * Repeated calls with one id return the same token until that id is removed. The map is
     * guarded by the lock object held in binarizer.
     */
    fun tokenFor(id: WorkGenerationalId): StartStopToken {
        synchronized(binarizer!!) {
            @Suppress("UNCHECKED_CAST")
            val lookup = (matrix as LinkedHashMap<WorkGenerationalId, StartStopToken>)
            var token = lookup[id]
            if (token == null) {
                token = StartStopToken(id)
                lookup[id] = token
            }
            return token
        }
    }

    fun remove(id: WorkGenerationalId): StartStopToken? {
        synchronized(binarizer!!) {
            @Suppress("UNCHECKED_CAST")
            return (matrix as LinkedHashMap<WorkGenerationalId, StartStopToken?>).remove(
                id
            )
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        (binarizer as PreferenceGroup).initialExpandedChildrenCount = Int.MAX_VALUE
        val adapter = matrix as PreferenceGroupAdapter
        // Reschedule the adapter sync so the expanded children are shown.
        // Removing the pending runnable before posting leaves at most one sync queued.
        adapter.onPreferenceHierarchyChange(preference)
        // Returning true marks the click as handled.
        return true
    }

    constructor(adapter: PreferenceGroupAdapter, group: PreferenceGroup) : this(10, group, adapter)

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Nothing to do on scroll.
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // A fresh copy on every call means changes the listener makes never reach the stored
        // padding or later calls.
        val relativePadding = ViewUtils.RelativePadding(0, 0, 0, 0)
        val src = matrix as ViewUtils.RelativePadding
        relativePadding.start = src.start
        relativePadding.top = src.top
        relativePadding.end = src.end
        relativePadding.bottom = src.bottom

        // Hand a copy of the stored padding to the listener.
        return (binarizer as ViewUtils.OnApplyWindowInsetsListener).onApplyWindowInsets(view, insets, relativePadding)
    }

    override fun toString(): String {
        return when (classId) {
            // A binarization failure prints as an empty string instead of throwing.
            0 -> try {
                blackMatrix!!.toString()
            } catch (ignored: NotFoundException) {
                ""
            }
            else -> super.toString()
        }
    }

    /**
     * Reports the surface as used successfully.
     */
    override fun onSuccess(result: Void?) {
        val r = AutoValue_SurfaceRequest_Result(0, matrix as Surface?)
        @Suppress("UNCHECKED_CAST")
        (binarizer as Consumer<AutoValue_SurfaceRequest_Result>).accept(r)
    }

    /**
     * Reports the surface request as cancelled; any other failure is an illegal state.
     */
    override fun onFailure(throwable: Throwable) {
        val isCancellation = throwable is RequestCancelledException
        // checkState throws for anything but a cancellation, so this path reaches the consumer
        // only for cancelled requests.
        Preconditions.checkState(
            isCancellation,
            "Camera surface session should only fail with request "
                + "cancellation. Instead failed due to:\n" + throwable
        )
        val r = AutoValue_SurfaceRequest_Result(1, matrix as Surface?)
        @Suppress("UNCHECKED_CAST")
        (binarizer as Consumer<AutoValue_SurfaceRequest_Result>).accept(r)
    }

    fun unregisterAvailabilityCallback(availabilityCallback: CameraManager.AvailabilityCallback?) {
        // Remove the wrapper registered for this callback.
        var callbackWrapper: AvailabilityCallbackExecutorWrapper? = null
        if (availabilityCallback != null) {
            val operation = (matrix as OperationImpl)
            @Suppress("UNCHECKED_CAST")
            val operationState = (operation.mOperationState as HashMap<Any, Any>?)!!
            // Uses the same lock as registration.
            synchronized(operationState) {
                callbackWrapper = operationState.remove(availabilityCallback) as
                    AvailabilityCallbackExecutorWrapper?
            }
        }

        // Disable the wrapper before unregistering it.
        if (callbackWrapper != null) {
            callbackWrapper!!.setDisabled()
        }
        (binarizer as CameraManager?)!!.unregisterAvailabilityCallback(callbackWrapper)
    }

    @Throws(CameraAccessExceptionCompat::class)
    fun getCameraCharacteristics(cameraId: String): CameraCharacteristics {
        try {
            return (binarizer as CameraManager?)!!.getCameraCharacteristics(cameraId)
        } catch (e: CameraAccessException) {
            // Wrap the platform exception in the compat type.
            throw CameraAccessExceptionCompat(e)
        }
    }

    @Throws(CameraAccessExceptionCompat::class)
    fun openCamera(
        cameraId: String,
        executor: SequentialExecutor,
        callback: CameraDevice.StateCallback
    ) {
        val callbackExecutor =
            StateCallbackExecutorWrapper(executor, callback)
        val operation = matrix as OperationImpl
        try {
            (binarizer as CameraManager?)!!.openCamera(
                cameraId,
                callbackExecutor,
                operation.mOperationFuture as Handler?
            )
        } catch (e: CameraAccessException) {
            // Wrap the platform exception in the compat type.
            throw CameraAccessExceptionCompat(e)
        }
    }

    fun setUseCaseInactive(useCaseConfigId: String) {
        @Suppress("UNCHECKED_CAST")
        val map = this.matrix as HashMap<String, UseCaseAttachInfo>
        // Ids that were never added are ignored.
        if (!map.containsKey(useCaseConfigId)) {
            return
        }
        val attachedAndInactiveUseCaseInfo = map[useCaseConfigId]
        attachedAndInactiveUseCaseInfo!!.mActive = false
        // If set to inactive and the UseCase is detached, remove it from the UseCaseAttachState.
        if (!attachedAndInactiveUseCaseInfo.mAttached) {
            map.remove(useCaseConfigId)
        }
    }

    /**
     * Retrieves the session configs of all attached use cases.
     *
     * @return unmodifiable collection of [SessionConfig] objects of all attached use cases
     */
    fun getAttachedSessionConfigs(): Collection<SessionConfig> {
        val attachedExtensions = ArrayList<SessionConfig>()
        @Suppress("UNCHECKED_CAST")
        val map = matrix as HashMap<String, UseCaseAttachInfo>
        for (entry in map.entries) {
            if (entry.value.mAttached) {
                attachedExtensions.add(entry.value.mSessionConfig)
            }
        }
        // The list is built fresh on each call, and its order follows HashMap iteration, not
        // insertion.
        return Collections.unmodifiableCollection(attachedExtensions)
    }

    fun remove(workSpecId: String): List<Any?> {
        synchronized(binarizer!!) {
            @Suppress("UNCHECKED_CAST")
            val map = (matrix as LinkedHashMap<WorkGenerationalId, Any?>)
            val result = LinkedHashMap<WorkGenerationalId, Any?>()
            // Matches are collected first and removed afterwards, because removing while iterating
            // the entries would throw ConcurrentModificationException. The returned list keeps
            // insertion order.
            for (entry in map.entries) {
                if (entry.key.workSpecId != workSpecId) {
                    continue
                }
                result[entry.key] = entry.value
            }
            for (key in result.keys) {
                map.remove(key)
            }
            return result.values.toList()
        }
    }

    /**
     * Merges the session configs of all attached use cases into one builder.
     *
     * @return a [ValidatingBuilder] holding the attached session configs
     */
    fun getAttachedBuilder(): ValidatingBuilder {
        val mergedBuilder = ValidatingBuilder()
        val activeConfigIds = ArrayList<String>()

        @Suppress("UNCHECKED_CAST")
        val map = matrix as HashMap<String, UseCaseAttachInfo>
        for (entry in map.entries) {
            if (entry.value.mAttached) {
                mergedBuilder.add(entry.value.mSessionConfig)
                activeConfigIds.add(entry.key)
            }
        }
        Log.d(
            "UseCaseAttachState",
            "All use case: " + activeConfigIds + " for camera: "
                + (binarizer as String?), null
        )
        return mergedBuilder
    }

    fun updateUseCase(useCaseConfigId: String, sessionConfig: SessionConfig) {
        @Suppress("UNCHECKED_CAST")
        val map = this.matrix as HashMap<String, UseCaseAttachInfo>
        if (!map.containsKey(useCaseConfigId)) {
            return
        }
        // A fresh info replaces the old one but keeps its attached and active flags.
        val newInfo = UseCaseAttachInfo(sessionConfig)
        val oldInfo = map[useCaseConfigId]
        newInfo.mAttached = oldInfo!!.mAttached
        newInfo.mActive = oldInfo.mActive
        map[useCaseConfigId] = newInfo
    }

    fun registerAvailabilityCallback(
        executor: SequentialExecutor,
        availabilityCallback: CameraAvailability
    ) {
        val operation = (matrix as OperationImpl)
        var callbackWrapper: AvailabilityCallbackExecutorWrapper?

        @Suppress("UNCHECKED_CAST")
        val operationState = (operation.mOperationState as HashMap<Any, Any>)
        // Lookup and insert share the map's lock, so concurrent registrations of one callback end
        // up with a single wrapper, the one unregister later removes. The platform registration
        // runs outside the lock.
        synchronized(operationState) {
            // Reuse the wrapper already registered for this callback, or create one.
            callbackWrapper = operationState.get(availabilityCallback)
                as AvailabilityCallbackExecutorWrapper?
            if (callbackWrapper == null) {
                callbackWrapper = AvailabilityCallbackExecutorWrapper(executor, availabilityCallback)
                operationState.put(availabilityCallback, (callbackWrapper)!!)
            }
        }
        (binarizer as CameraManager?)!!.registerAvailabilityCallback(
            callbackWrapper!!,
            operation.mOperationFuture as Handler?
        )
    }

    operator fun contains(id: WorkGenerationalId?): Boolean {
        synchronized(binarizer!!) {
            @Suppress("UNCHECKED_CAST")
            return (matrix as LinkedHashMap<WorkGenerationalId?, Any?>).containsKey(id)
        }
    }

    fun ensureSize(newSize: Int) {
        var arr = binarizer as IntArray?
        if (arr == null) {
            // The first array has at least 11 slots. Every slot starts at -1, the same value clear
            // and the shifts write into emptied slots.
            arr = IntArray(newSize.coerceAtLeast(10) + 1)
            binarizer = arr
            arr.fill(-1)
        } else if (newSize >= arr.size) {
            var newLength = arr.size
            // Doubles until the length exceeds newSize, so index newSize fits. Example: length 11
            // and newSize 30 grow to 22, then 44.
            while (newLength <= newSize) newLength *= 2
            val old = arr
            binarizer = IntArray(newLength)
            // Copied entries keep their index, and only the new tail is set to -1.
            System.arraycopy(old, 0, binarizer, 0, old.size)
            (binarizer as IntArray?)!!.fill(-1, old.size, (binarizer as IntArray?)!!.size)
        }
    }

    constructor(source: CameraCaptureSession, matrix: DefaultRunnableScheduler) :
        this(4, source, matrix)

    @Throws(CameraAccessException::class)
    fun captureBurstRequests(
        requests: ArrayList<CaptureRequest>?,
        executor: SequentialExecutor,
        listener: CameraBurstCaptureCallback?
    ): Int {
        val callbackExecutor = CameraBurstCaptureCallback(executor, listener)
        // The platform returns the sequence id of the burst.
        return (binarizer as CameraCaptureSession?)!!.captureBurst(
            requests, callbackExecutor,
            (matrix as DefaultRunnableScheduler?)!!.mHandler)
    }

    fun setSingleRepeatingRequest(
        request: CaptureRequest,
        executor: SequentialExecutor?,
        listener: CaptureCallbackAdapter?
    ): Int {
        val callbackExecutor = CameraBurstCaptureCallback(executor, listener)

        // Pass the scheduler's handler explicitly.
        return (binarizer as CameraCaptureSession?)!!.setRepeatingRequest(
            request,
            callbackExecutor, (matrix as DefaultRunnableScheduler?)!!.mHandler
        )
    }

    fun getDependentWorkIds(prerequisiteId: String?): ArrayList<String?> {
        val statement = RoomSQLiteQuery.acquire(
            "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?",
            1
        )
        // A null id binds SQL NULL. Since prerequisite_id = NULL is never true, the result is then
        // empty.
        if (prerequisiteId == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, prerequisiteId)
        }
        val db = binarizer as WorkDatabase_Impl?
        db!!.assertNotSuspendingTransaction()
        val cursor: Cursor = db.query(statement, null)
        try {
            val result = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                // A NULL column stays null in the list.
                result.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            return result
        } finally {
            // The cursor and statement are released even when reading fails.
            cursor.close()
            statement.release()
        }
    }

    fun offsetForAddition(indexStart: Int, itemCount: Int) {
        // Nothing is shifted when no array exists yet or the start lies past its end.
        val arr = binarizer as IntArray?
        if (arr != null && indexStart < arr.size) {
            val indexEnd = indexStart + itemCount
            // Grows the array so indexEnd is a valid index before shifting.
            ensureSize(indexEnd)

            // Moves entries from indexStart onward right by itemCount, and the last itemCount
            // entries fall off the end. Example: indexStart 2, itemCount 3 moves slot 2 to 5, and
            // slots 2..4 become -1.
            System.arraycopy(
                (binarizer as IntArray?)!!, indexStart, (binarizer as IntArray?)!!, indexEnd,
                (binarizer as IntArray?)!!.size - indexStart - itemCount
            )
            val slice = (binarizer as IntArray?)
            slice!!.fill(-1, indexStart, indexEnd)
        }
    }

    fun offsetForRemoval(indexStart: Int, itemCount: Int) {
        val arr = binarizer as IntArray?
        if (arr != null && indexStart < arr.size) {
            val indexEnd = indexStart + itemCount
            ensureSize(indexEnd)

            // Moves later entries left over the removed range. Example: indexStart 2, itemCount 3
            // moves slot 5 to 2, and the last 3 slots are set to -1.
            System.arraycopy(
                (binarizer as IntArray?)!!, indexEnd, (binarizer as IntArray?)!!, indexStart,
                (binarizer as IntArray?)!!.size - indexStart - itemCount
            )
            (binarizer as IntArray?)!!.fill(
                -1,
                (binarizer as IntArray?)!!.size - itemCount,
                (binarizer as IntArray?)!!.size
            )

        }
    }

    fun clear() {
        val arr = binarizer as IntArray?
        arr?.fill(-1)
        // Full-span items are dropped entirely, while the array keeps its size.
        matrix = null
    }

    /**
     * Class 12 gets its own lock object and an insertion-ordered map, which tokenFor, both remove
     * methods and contains rely on.
     */
    constructor(classId: Int) : this(classId, null, null) {
        when (classId) {
            12 -> {
                binarizer = Any()
                matrix = LinkedHashMap<Any, Any?>()
            }
        }
    }
}
