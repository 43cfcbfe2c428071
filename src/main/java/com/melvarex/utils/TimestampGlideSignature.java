package com.melvarex.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide cache key part made of an image's server timestamp: a new timestamp gives a new cache entry.
 */
public class TimestampGlideSignature implements Key {

    private final long timestamp;

    public TimestampGlideSignature(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(timestamp).array());
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof TimestampGlideSignature && ((TimestampGlideSignature) object).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timestamp);
    }
}
