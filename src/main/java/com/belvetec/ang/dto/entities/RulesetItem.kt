package com.belvetec.ang.dto.entities

data class RulesetItem(
    val id: String = "",
    val remarks: String = "",
    val ip: List<String>? = null,
    val domain: List<String>? = null,
    val outboundTag: String = "",
    val locked: Boolean = false,
)
