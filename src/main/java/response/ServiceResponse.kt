/*
 * Lets response code use model.ServiceResponse under the name ServiceResponse.
 */
package response

typealias ServiceResponse<T> = model.ServiceResponse<T>
