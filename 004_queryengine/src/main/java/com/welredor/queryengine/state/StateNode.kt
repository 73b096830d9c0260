package com.welredor.queryengine.state

data class StateNode internal constructor(
  /**
   * The commands represent deferred operations of a query state node, or null if there are none.
   */
  val commands: PrimitiveCommands?,
  val payload: StatePayload,
) {

  /**
   * Only the payload is cleaned. Pending commands are kept as they are.
   */
  fun clean() = copy(payload = payload.clean())

  fun isEmpty() = payload.isEmpty()

  companion object {
    // Lets Java callers build a node through a static apply method, since the constructor is
    // internal.
    @JvmStatic
    @JvmName("apply")
    operator fun invoke(cmds: PrimitiveCommands?, payload: StatePayload): StateNode =
      StateNode(cmds, payload)

    // Parse and the queries name the commands primitive and the payload group; no node carries
    // an association.
    operator fun invoke(primitive: PrimitiveCommands?, group: StatePayload, association: Nothing?): StateNode =
      StateNode(primitive, group)
  }
}
