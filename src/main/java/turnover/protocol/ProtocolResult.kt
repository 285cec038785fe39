/*
 * Names protocolmodel's ProtocolResult and ProtocolError in package turnover.protocol.
 */
package turnover.protocol

typealias ProtocolResult<T> = protocolmodel.ProtocolResult<T>
typealias ProtocolError = protocolmodel.ProtocolError
