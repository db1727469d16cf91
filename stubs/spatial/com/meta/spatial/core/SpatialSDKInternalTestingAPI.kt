// Stand-in for the Meta Spatial SDK's SpatialSDKInternalTestingAPI annotation
// (com.meta.spatial.core), which the registries here do not serve: a plain marker.
package com.meta.spatial.core

/** Marks an API that is public for the SDK's own tests. */
@Retention(AnnotationRetention.BINARY)
annotation class SpatialSDKInternalTestingAPI
