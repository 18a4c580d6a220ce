package com.obrivex.android.ui

private object QrField {
    val exp = IntArray(512)
    val log = IntArray(256)
    init {
        var v = 1; var i = 0
        while (i < 255) { exp[i] = v; log[v] = i; v = v shl 1; if (v and 0x100 != 0) v = v xor 0x11d; i++ }
        // exp repeats past 255, so exp[log a + log b] (at most 508) needs no modulo.
        for (i in 255 until exp.size) exp[i] = exp[i - 255]
    }
}
