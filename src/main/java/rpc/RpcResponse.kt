/*
 * RpcResponse is model.ServiceResponse under another name, type parameter kept.
 */
package rpc

typealias RpcResponse<T> = model.ServiceResponse<T>
