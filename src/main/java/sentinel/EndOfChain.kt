package sentinel

/** Marks both ends of a linked chain: no element comes before the first or after the last. */
object EndOfChain
