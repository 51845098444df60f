/*
 * Callback that receives a recommended publish tier together with a debug-stats snapshot.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

interface PublishRecommendationListener {
    fun onPublishRecommendation(publishRecommendation: PublishRecommendation, debugStats: DebugStats)
}
