/*
 * Checks whether the routing data files in the app's external assets directory look usable for
 * smart routing. smartReady requires geoip.db to be a file of at least GEOIP_MIN_BYTES, then asks
 * geositeHasCode whether geosite.db lists the code "cn". geositeHasCode walks the geosite index
 * with readUvarint and readExactly, and any malformed or unreadable input yields false instead of
 * an exception.
 */
package com.ixdato.client.route;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.ktx.Logs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.text.Charsets;

public final class GeoAssets {
    public static final GeoAssets INSTANCE = new GeoAssets();
    private static final String GEOIP = "geoip.db";
    private static final String GEOSITE = "geosite.db";
    /**
     * Only the length is compared against this floor; the contents of geoip.db are not inspected.
     */
    private static final long GEOIP_MIN_BYTES = 4096L;

    private GeoAssets() {
    }

    public final boolean smartReady() {
        File assets = SagerNet.Companion.getApplication().getExternalAssets();
        File geoip = new File(assets, GEOIP);
        // The cheap size check runs first, so geosite.db is only opened when geoip.db passes.
        if (!geoip.isFile() || geoip.length() < GEOIP_MIN_BYTES) {
            return false;
        }
        return geositeHasCode(new File(assets, GEOSITE), "cn");
    }

    /** 解析 geosite.db 的 code 列表，确认含指定 code。 */
    private final boolean geositeHasCode(File dat, String code) {
        // Even the smallest usable file needs the leading zero byte plus one byte of entry count.
        if (!dat.isFile() || dat.length() < 2) return false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(dat))) {
            if (in.read() != 0) return false; // 首字节须为 0
            long entryCount = readUvarint(in);
            // The upper bound keeps the cast to int below in range; -1 means readUvarint hit end
            // of stream or an overlong varint.
            if (entryCount < 0 || entryCount > 1_000_000) return false;
            int count = (int) entryCount;
            for (int i = 0; i < count; i++) {
                // An end of stream here comes back as -1, which the next check rejects.
                int keyLen = (int) readUvarint(in);
                if (keyLen < 0 || keyLen > 4096) return false;
                String key = new String(readExactly(in, keyLen), Charsets.UTF_8);
                // 跳过条目后面的两个 uvarint 字段
                readUvarint(in);
                // Both values are discarded but must still be consumed so the stream sits at the
                // next entry's key length.
                readUvarint(in);
                if (key.equals(code)) return true;
            }
            return false;
        } catch (Exception e) {
            // Any I/O or decoding failure is logged and treated the same as a missing code.
            Logs.INSTANCE.w("geosite parse failed", e);
            return false;
        }
    }

    /**
     * Decodes an unsigned little-endian base-128 varint: each byte adds its low 7 bits at the next
     * shift, and a clear high bit ends it. For bytes 0xAC 0x02 this gives 0x2C | (0x02 << 7) = 44
     * + 256 = 300. It returns -1 at end of stream, or when ten bytes pass without a terminating
     * byte.
     */
    private final long readUvarint(InputStream in) throws IOException {
        long result = 0L;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) return -1L;
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        return -1L;
    }

    /**
     * Loops because read may return fewer bytes than asked; if the stream ends early the rest of
     * the buffer stays zero-filled. A length of 0 returns an empty array.
     */
    private final byte[] readExactly(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        int read = 0;
        while (read < len) {
            int n = in.read(buf, read, len - read);
            if (n < 0) break;
            read += n;
        }
        return buf;
    }
}
