package io.cloudx.sdk.internal.initialization

/** A network's adapter init state as [AdapterReadinessRegistry.statusOf] reports it. */
enum class AdapterInitStatus { Ready, Failed, Initializing, NotStarted }
