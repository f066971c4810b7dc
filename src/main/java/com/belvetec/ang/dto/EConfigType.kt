package com.belvetec.ang.dto

enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    SHADOWSOCKS("ss://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    CUSTOM(""),
}
