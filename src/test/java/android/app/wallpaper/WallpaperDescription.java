package android.app.wallpaper;

/**
 * Stand-in for a class of Android 16 that SDK 35 lacks: Robolectric 4.18.1's wallpaper manager
 * shadow names it, and WallpaperManager can't load under SDK 35 without it.
 */
public final class WallpaperDescription {
}
