package ufc13

/** One trace of a pay step, as TraceReport reports it: its trace id, step and result code. */
class uf97a_2(val traceId: String, val step: String, val code: Int)
