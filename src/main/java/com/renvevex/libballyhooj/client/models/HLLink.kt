/*
 * Holds a URL with its signature; toString prints each on its own line.
 */
package com.renvevex.libballyhooj.client.models

class HLLink(val url: String, val signature: String) {
    override fun toString(): String {
        return "HLLink\nurl: $url\nsignature: $signature"
    }
}
