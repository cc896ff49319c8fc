// Stand-ins for CameraX core internals (androidx.camera:camera-core, not served): SessionConfig with its
// validating builder and UseCaseAttachState's per-use-case info, with the members the app calls.
package androidx.camera.core.impl

import android.view.Surface

/** The surfaces one use case streams to. */
class SessionConfig(val surfaces: List<Surface>) {
    /** Gathers several use cases' configs into one session's surfaces. */
    class ValidatingBuilder {
        private val surfaces = ArrayList<Surface>()

        /**
         * Only gathers surfaces; CameraX's builder also validates configs and tracks isValid.
         */
        fun add(config: SessionConfig) {
            surfaces.addAll(config.surfaces)
        }
    }
}

class UseCaseAttachState {
    class UseCaseAttachInfo(val mSessionConfig: SessionConfig) {
        var mAttached = false
        var mActive = false
    }
}
