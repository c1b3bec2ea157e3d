/*
 * Bound function reference to ImageTransferCoordinator.purge. Invoking it casts the bound receiver
 * to the coordinator and passes the purge scope on to it.
 */
package com.zallaro.remote.data

internal class PurgeReference(target: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, target, ImageTransferCoordinator::class.java, "purge", "purge(Lcom/zallaro/remote/data/ImageTransferPurgeScope;)V", 0), Function1<ImageTransferPurgeScope, Unit> {
    override fun invoke(purgeScope: ImageTransferPurgeScope) {
        (this.receiver as ImageTransferCoordinator).purge(purgeScope)
    }
}
