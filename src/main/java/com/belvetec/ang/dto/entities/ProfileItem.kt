package com.belvetec.ang.dto.entities

import com.belvetec.ang.dto.EConfigType

data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String = "",
    var serverPort: Int = 0,
    var password: String = "", // uuid for vmess/vless
    var method: String = "",
    var flow: String = "",
    var network: String = "tcp",
    var host: String = "",
    var path: String = "",
    var security: String = "",
    var sni: String = "",
    var fingerprint: String = "",
    var publicKey: String = "",
    var shortId: String = "",
)
