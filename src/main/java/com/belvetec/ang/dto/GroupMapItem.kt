package com.belvetec.ang.dto

import com.belvetec.ang.handler.SubscriptionInfoParser

data class GroupMapItem(val id: String, val remarks: String, val usageInfo: SubscriptionInfoParser.Usage?)
