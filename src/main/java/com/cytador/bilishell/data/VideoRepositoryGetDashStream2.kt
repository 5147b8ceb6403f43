package com.cytador.bilishell.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Lets firstReachableMediaUrl on the given repository be passed where a one-argument function is
 * expected.
 */
internal class VideoRepositoryGetDashStream2(
    receiver: VideoRepository,
) : FunctionReferenceImpl(
    1,
    receiver,
    VideoRepository::class.java,
    "firstReachableMediaUrl",
    "firstReachableMediaUrl(Ljava/util/List;)Ljava/lang/String;",
    0,
), Function1<List<String>, String?> {
    override fun invoke(p1: List<String>): String? {
        return (receiver as VideoRepository).firstReachableMediaUrl(p1)
    }
}
