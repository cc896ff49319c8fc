package com.google.zxing

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.camera.camera2.internal.Camera2CameraImpl.CameraAvailability
import androidx.camera.core.AutoValue_SurfaceRequest_Result
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.SurfaceRequest.RequestCancelledException
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.UseCaseAttachState.UseCaseAttachInfo
import androidx.camera.core.impl.utils.executor.SequentialExecutor
import androidx.core.util.Consumer
import androidx.core.view.WindowInsetsCompat
import androidx.preference.Preference
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.work.impl.OperationImpl
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkGenerationalId
import com.google.android.material.internal.ViewUtils
import com.google.zxing.common.BitArray
import com.google.zxing.common.GlobalHistogramBinarizer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class BinaryBitmapTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun blackRowMatchesZxingsOwnBinarizerAndCloseGreysHaveNoBlackPoint() {
        val row = ByteArray(40) { (if (it % 7 < 3) 30 + it else 220 - it).toByte() }
        val source = PlanarYUVLuminanceSource(row + ByteArray(40) { (200 + it % 2 * 10).toByte() }, 40, 2, 0, 0, 40, 2, false)
        val expected = GlobalHistogramBinarizer(source).getBlackRow(0, null)
        assertEquals(expected, BinaryBitmap(GlobalHistogramBinarizer(source)).getBlackRow(BitArray(40), 0))
        assertThrows(NotFoundException::class.java) {
            BinaryBitmap(GlobalHistogramBinarizer(source)).getBlackRow(1, null)
        }
    }

    @Test
    fun tokensStayPerIdUntilRemovedAndRemovalBySpecTakesEveryGeneration() {
        val tokens = BinaryBitmap(12)
        val a0 = WorkGenerationalId("a", 0)
        val token = tokens.tokenFor(a0)
        assertSame(token, tokens.tokenFor(WorkGenerationalId("a", 0)))
        val a1 = tokens.tokenFor(WorkGenerationalId("a", 1))
        val b = tokens.tokenFor(WorkGenerationalId("b", 0))
        assertEquals(listOf(token, a1), tokens.remove("a"))
        assertFalse(a0 in tokens)
        assertSame(b, tokens.remove(WorkGenerationalId("b", 0)))
        assertNotSame(token, tokens.tokenFor(a0))
    }

    @Test
    fun spanOffsetsShiftAndFillWithMinusOne() {
        val lookup = BinaryBitmap(0, null, null)
        lookup.ensureSize(3)
        val arr = lookup.binarizer as IntArray
        assertEquals(11, arr.size)
        for (i in arr.indices) arr[i] = i
        lookup.offsetForAddition(2, 3)
        assertArrayEquals(intArrayOf(0, 1, -1, -1, -1, 2, 3, 4, 5, 6, 7), lookup.binarizer as IntArray)
        lookup.offsetForRemoval(0, 2)
        assertArrayEquals(intArrayOf(-1, -1, -1, 2, 3, 4, 5, 6, 7, -1, -1), lookup.binarizer as IntArray)
        lookup.ensureSize(30)
        assertEquals(44, (lookup.binarizer as IntArray).size)
    }

    @Test
    fun colourStopsSpreadOverZeroToOne() {
        val three = BinaryBitmap(1, 2, 3)
        assertArrayEquals(intArrayOf(1, 2, 3), three.binarizer as IntArray)
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f), three.matrix as FloatArray, 0f)
        val listed = BinaryBitmap(arrayListOf(7, 8), arrayListOf(0.25f, 0.75f))
        assertArrayEquals(floatArrayOf(0.25f, 0.75f), listed.matrix as FloatArray, 0f)
    }

    @Test
    fun useCaseStateKeepsFlagsAcrossUpdatesAndDropsDetachedInactiveOnes() {
        val state = BinaryBitmap("0")
        @Suppress("UNCHECKED_CAST")
        val map = state.matrix as HashMap<String, UseCaseAttachInfo>
        map["attached"] = UseCaseAttachInfo(SessionConfig(emptyList())).apply { mAttached = true; mActive = true }
        map["detached"] = UseCaseAttachInfo(SessionConfig(emptyList())).apply { mActive = true }
        val fresh = SessionConfig(emptyList())
        state.updateUseCase("attached", fresh)
        state.updateUseCase("unknown", fresh)
        assertEquals(listOf(fresh), state.getAttachedSessionConfigs().toList())
        assertTrue(map["attached"]!!.mActive)
        state.setUseCaseInactive("detached")
        state.setUseCaseInactive("attached")
        assertEquals(setOf("attached"), map.keys)
        assertFalse(map["attached"]!!.mActive)
    }

    @Test
    fun dependentWorkIdsComeFromTheDependencyTable() {
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).name(null)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE dependency (work_spec_id TEXT, prerequisite_id TEXT)")
                    db.execSQL("INSERT INTO dependency VALUES ('w1', 'p'), ('w2', 'p'), ('w3', 'q')")
                }
                override fun onUpgrade(db: SupportSQLiteDatabase, old: Int, new: Int) {}
            }).build()
        val dao = BinaryBitmap(WorkDatabase_Impl(FrameworkSQLiteOpenHelperFactory().create(config)))
        assertEquals(listOf("w1", "w2"), dao.getDependentWorkIds("p"))
        assertEquals(emptyList<String>(), dao.getDependentWorkIds(null))
    }

    @Test
    fun expandClickShowsEveryChildOfTheGroup() {
        val screen = PreferenceManager(app).createPreferenceScreen(app)
        screen.initialExpandedChildrenCount = 1
        val listener = BinaryBitmap(PreferenceGroupAdapter(screen), screen)
        assertTrue(listener.onPreferenceClick(Preference(app)))
        assertEquals(Int.MAX_VALUE, screen.initialExpandedChildrenCount)
    }

    @Test
    fun insetsListenerGetsACopyOfTheStoredPadding() {
        val stored = ViewUtils.RelativePadding(1, 2, 3, 4)
        var seen: ViewUtils.RelativePadding? = null
        val listener = ViewUtils.OnApplyWindowInsetsListener { _, insets, padding ->
            seen = padding
            padding.start = 99
            insets
        }
        BinaryBitmap(2, listener, stored).onApplyWindowInsets(View(app), WindowInsetsCompat.Builder().build())
        assertEquals(listOf(99, 2, 3, 4), seen!!.run { listOf(start, top, end, bottom) })
        assertEquals(1, stored.start)
    }

    @Test
    fun surfaceFailureReportsCancellationOnlyAndRejectsOtherErrors() {
        val results = ArrayList<AutoValue_SurfaceRequest_Result>()
        val callback = BinaryBitmap(3, Consumer<AutoValue_SurfaceRequest_Result> { results.add(it) }, null)
        callback.onFailure(RequestCancelledException("closed"))
        assertEquals(listOf(AutoValue_SurfaceRequest_Result(1, null)), results)
        assertThrows(IllegalStateException::class.java) { callback.onFailure(RuntimeException("boom")) }
    }

    @Test
    fun surfaceCombinationsAreBuiltPerCameraAndAnUnknownCameraFailsTheWhole() {
        val manager = app.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val ids = linkedSetOf("0")
        @Suppress("UNCHECKED_CAST")
        val combos = BinaryBitmap(app, null, ids).binarizer as HashMap<String, *>
        assertEquals(setOf("0"), combos.keys)
        assertThrows(CameraUnavailableException::class.java) { BinaryBitmap(app, null, linkedSetOf("0", "9")) }
    }

    @Test
    fun oneAvailabilityWrapperPerCallbackUntilUnregistered() {
        val compat = BinaryBitmap(app, OperationImpl(Handler(Looper.getMainLooper())))
        val availability = CameraAvailability("0")
        val executor = SequentialExecutor { it.run() }
        compat.registerAvailabilityCallback(executor, availability)
        compat.registerAvailabilityCallback(executor, availability)
        @Suppress("UNCHECKED_CAST")
        val wrappers = (compat.matrix as OperationImpl).mOperationState as HashMap<Any, Any>
        assertEquals(setOf(availability), wrappers.keys)
        compat.unregisterAvailabilityCallback(availability)
        assertTrue(wrappers.isEmpty())
    }
}
