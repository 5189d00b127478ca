/*
 * Exception whose reason is also passed as its message.
 */
package br.com.calvizo.app

class PaymentFailure(val reason: String) : Exception(reason)
