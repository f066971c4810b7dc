package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var usageInfo: String? = null,
)
