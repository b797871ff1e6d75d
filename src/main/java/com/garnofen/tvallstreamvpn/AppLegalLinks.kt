/*
 * Holds the terms, privacy, acceptable-use and contact page addresses as compile-time constants
 * that any screen can reference.
 */
package com.garnofen.tvallstreamvpn

/**
 * Legal and contact page URLs.
 */
object AppLegalLinks {
    const val TERMS_OF_SERVICE = "https://vendor.example/terms-of-service-vpn/"
    const val PRIVACY_POLICY = "https://vendor.example/privacy-policy-vpn/"
    const val ACCEPTABLE_USE = "https://vendor.example/acceptable-use-policy-vpn/"
    const val CONTACT_US = "https://vendor.example/contact-vpn/"
}
