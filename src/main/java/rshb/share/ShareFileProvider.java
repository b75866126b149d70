/*
 * Extends the AndroidX FileProvider without adding or overriding anything.
 */
package rshb.share;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {}
