// Stand-in for an external mediation plug-in: the backend stand-in's second mediator name, served
// by the same stand-in as "applovin" (see io.cloudx.mediator.applovin.MediatorFactory).
package io.cloudx.mediator.levelplay

import io.cloudx.mediator.applovin.StubMediatorFactory

object MediatorFactory : StubMediatorFactory("levelplay")
