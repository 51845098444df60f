package com.renvevex.lime.hlsdk.models.renderer;

/**
 * What a raw texture holds: a whole RGB picture, one plane of a YUV picture, or the interleaved
 * VU plane of an NV21 picture.
 */
public enum InternalImageFormat {
    RGB,
    Y,
    U,
    V,
    VU
}
