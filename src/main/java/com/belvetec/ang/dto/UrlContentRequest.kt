package com.belvetec.ang.dto

data class UrlContentRequest(val url: String, val timeout: Int = 15_000, val userAgent: String = "")
