// Stand-in for Flutter's texture registry (the engine is a host, not rebuilt here): it hands out
// real SurfaceTextures, each with its own id, and releases them.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId = 1;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id) {
            this.id = id;
            surfaceTexture = new SurfaceTexture(0);
        }

        public long id() { return id; }

        public SurfaceTexture surfaceTexture() { return surfaceTexture; }

        public void release() { surfaceTexture.release(); }
    }
}
