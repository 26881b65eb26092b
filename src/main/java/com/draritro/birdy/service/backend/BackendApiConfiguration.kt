/*
 * Base URLs for backend calls; BACKEND_BASE_URL is the encyclopedia service's default.
 */
package com.draritro.birdy.service.backend

object BackendApiConfiguration {
    const val BACKEND_BASE_URL = "https://api-cn.service.example"

    const val STANDARD_BASE_URL = "https://api.service.example"
}
