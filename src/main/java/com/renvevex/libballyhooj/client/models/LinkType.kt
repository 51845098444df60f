/*
 * Three link kinds, each paired with a short lowercase string form.
 */
package com.renvevex.libballyhooj.client.models

enum class LinkType(val linkString: String) {
    OTU("otu"),
    MHS("mhs"),
    TPI("tpi")
}
