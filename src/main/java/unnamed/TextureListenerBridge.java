package unnamed;

import io.flutter.view.TextureRegistry;

/**
 * Listener setters for {@code SurfaceTextureEntry}; both methods are no-ops.
 */
public final class TextureListenerBridge {

  /** Does nothing. */
  public static void setTrimMemoryListener(
      TextureRegistry.SurfaceTextureEntry entry, TextureRegistry.OnTrimMemoryListener listener) {
  }

  /** Does nothing. */
  public static void setFrameConsumedListener(
	      TextureRegistry.SurfaceTextureEntry entry, TextureRegistry.OnFrameConsumedListener listener)
	  {
	  }
}
