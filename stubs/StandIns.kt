/*
 * Starts the cloud stand-in (CloudStandIn.kt) on 127.0.0.1 and prints the JVM system properties
 * that point the app's issuer, remote manager and upgrade check at it. Arguments:
 * --relay=<ws url> and --host-key=<base64 X25519 public key> of the computer stand-in (a fresh key
 * and no relay when absent), --upgrade=none|optional|forced, --apk=<file served as the download>.
 */
package com.zallaro.remote.stubs

import com.zallaro.remote.rcp.KeyExchange
import java.io.File

fun main(args: Array<String>) {
    val options = args.mapNotNull { arg -> arg.removePrefix("--").split("=", limit = 2).takeIf { it.size == 2 } }
        .associate { (name, value) -> name to value }
    val cloud = CloudStandIn(
        relayUrl = options["relay"] ?: "ws://127.0.0.1:1",
        hostPublicKey = options["host-key"] ?: KeyExchange().generateManagerModeKeyPair().publicKeyB64,
        upgradeOffer = UpgradeOffer.valueOf(options["upgrade"]?.uppercase() ?: "NONE"),
        apk = options["apk"]?.let { File(it).readBytes() } ?: "stand-in APK".toByteArray(),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { cloud.stop() })
    println("Cloud stand-in on ${cloud.baseUrl}; pair code ${cloud.pairCode}")
    println("JVM system properties for the app:")
    println("  -Ddimremote.oauth.issuer=${cloud.baseUrl}")
    println("  -Ddimremote.oauth.clientId=${cloud.clientId}")
    println("  -Ddimremote.manager.url=${cloud.baseUrl}")
    println("  -Ddimremote.upgrade.url=${cloud.baseUrl}/upgrade/checkUpdate")
    Thread.sleep(Long.MAX_VALUE)
}
