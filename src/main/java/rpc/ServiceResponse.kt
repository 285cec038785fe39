/*
 * Gives rpc code model.ServiceResponse as ServiceResponse, the same generic class.
 */
package rpc

typealias ServiceResponse<T> = model.ServiceResponse<T>
