package com.seldaro.core.feature.payment.config.event

/**
 * The path ends in a slash. These are const vals, so each use compiles in the literal text, and
 * changing a value means recompiling its users.
 */
object PaymentGatewayConfigEvent {

    /**
     * This is Api for Payment Gateway Config Feature
     * */
    const val api = "/api/payment/gateway/config/"

    /**
    Api Type for Create Payment Gateway Config
     */
    const val CREATE = "CREATE"

    /**
    Api Type for Retrieve Payment Gateway Config
     */
    const val RETRIEVE = "RETRIEVE"


    /**
    Api Type for Update Payment Gateway Config
     */
    const val UPDATE = "UPDATE"


    /**
    Api Type for Delete Payment Gateway Config
     */
    const val DELETE = "DELETE"


    /**
    Api Type for Test Payment Gateway Config
     */
    const val TEST = "TEST"
}
