// Stand-in for CameraX's FutureCallback (androidx.camera:camera-core, not served): told how a future ended.
package androidx.camera.core.impl.utils.futures

interface FutureCallback<V> {
    fun onSuccess(result: V?)
    fun onFailure(throwable: Throwable)
}
