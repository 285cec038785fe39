/*
 * Makes the turnover.yrpc response type usable under the consume package.
 */
package consume

typealias ConsumeAndUseResponse = turnover.yrpc.message.ConsumeAndUseResponse
