/*
 * Shared MIME strings: any image type and a generic byte stream.
 */
package com.galbeto.sample.core.utils.constant;

public interface MimeType {
    String IMAGE_MIME = "image/*";
    String STREAM_MIME = "application/octet-stream";
}
