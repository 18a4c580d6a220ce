package com.obrivex.android

import java.net.URI
import stubs.server.StandInServer

/**
 * The stand-in server of the test run, on the port that the build reserved and passed to the app
 * as obrivex.gateway. Tests touch [server] before they start the app.
 */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer(URI(System.getProperty("obrivex.gateway")).port).start()
    }
}
