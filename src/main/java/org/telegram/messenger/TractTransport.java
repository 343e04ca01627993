/*
 * Reads a bundled asset as UTF-8 text, with a size cap.
 */
package org.telegram.messenger;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class TractTransport {
	static String readAsset(Context context, String path, int maxBytes) throws IOException {
		try (InputStream input = context.getAssets().open(path)) {
			// Reading one byte past the cap separates an asset of exactly maxBytes from a longer
			// one: with maxBytes 4, a 5-byte read means the asset is too long.
			byte[] data = input.readNBytes(maxBytes + 1);
			if (data.length > maxBytes) throw new IOException(path + " is too long");
			return new String(data, StandardCharsets.UTF_8);
		}
	}
}
