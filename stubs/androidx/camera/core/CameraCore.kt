// Stand-ins for CameraX core classes (androidx.camera:camera-core, not served): CameraUnavailableException,
// SurfaceRequest's result and cancellation, SessionConfig, UseCaseAttachState's per-use-case info, the
// sequential executor and FutureCallback, with the members the app calls.
package androidx.camera.core

import android.view.Surface

/**
 * Only a cause; CameraX's version also holds a reason code.
 */
class CameraUnavailableException(cause: Throwable) : Exception(cause)

/** What became of a surface handed to the camera: [resultCode] 0 used, 1 request cancelled. */
data class AutoValue_SurfaceRequest_Result(val resultCode: Int, val surface: Surface?)

class SurfaceRequest {
    class RequestCancelledException(message: String) : RuntimeException(message)
}
