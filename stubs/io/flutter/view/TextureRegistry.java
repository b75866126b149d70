// Stand-in for Flutter's io.flutter.view.TextureRegistry: the nested types that the project names.
package io.flutter.view;

public interface TextureRegistry {
  interface SurfaceTextureEntry {}

  interface OnTrimMemoryListener {}

  interface OnFrameConsumedListener {}
}
