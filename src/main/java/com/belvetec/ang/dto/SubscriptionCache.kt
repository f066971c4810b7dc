package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionItem

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
