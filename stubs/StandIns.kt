/*
 * Starts the stand-ins together on 127.0.0.1: the computer stand-in (ComputerStandIn.kt) and the
 * cloud stand-in (CloudStandIn.kt), whose device list, sessions and connection tickets come from
 * that computer. Prints the pair code and the JVM system properties that point the app's issuer,
 * remote manager and upgrade check at the cloud stand-in. Arguments: --upgrade=none|optional|forced,
 * --apk=<file served as the upgrade download>.
 */
package com.zallaro.remote.stubs

import java.io.File

fun main(args: Array<String>) {
    val options = args.mapNotNull { arg -> arg.removePrefix("--").split("=", limit = 2).takeIf { it.size == 2 } }
        .associate { (name, value) -> name to value }
    val computer = ComputerStandIn().start()
    val cloud = CloudStandIn(
        computer,
        upgradeOffer = UpgradeOffer.valueOf(options["upgrade"]?.uppercase() ?: "NONE"),
        apk = options["apk"]?.let { File(it).readBytes() } ?: "stand-in APK".toByteArray(),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { cloud.stop(); computer.close() })
    println("Computer stand-in: relay ${computer.relayUrl}, host key ${computer.hostPublicKey}")
    println("Cloud stand-in: ${cloud.baseUrl}; pair code ${cloud.pairCode}")
    println("JVM system properties for the app:")
    println("  -Ddimremote.oauth.issuer=${cloud.baseUrl}")
    println("  -Ddimremote.oauth.clientId=${cloud.clientId}")
    println("  -Ddimremote.manager.url=${cloud.baseUrl}")
    println("  -Ddimremote.upgrade.url=${cloud.baseUrl}/upgrade/checkUpdate")
    Thread.sleep(Long.MAX_VALUE)
}
